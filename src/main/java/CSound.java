import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * MIDI players over MMAPI, one per slot. Nothing is loaded or played while m_bSoundEnabled is
 * false.
 */
public class CSound {

    public boolean m_bSoundEnabled = false;

    private Player[] m_Players = new Player[0];

    /**
     * Slots run from 0 to slots - 1. A new call empties every slot without closing the players
     * already in them.
     */
    public void initializeSound(byte slots) {
        m_Players = new Player[slots];
    }

    /**
     * Loading over a filled slot overwrites its player without closing it, so deallocate first. If
     * realize fails, the slot keeps the new unrealized player.
     */
    public void loadMIDI(String recurso, byte slot) {
        if (!m_bSoundEnabled)
            return;
        try {
            InputStream is = getClass().getResourceAsStream(recurso);
            m_Players[slot] = Manager.createPlayer(is, "audio/midi");
            m_Players[slot].realize();
        } catch (IOException e) {
        } catch (MediaException e) {
        }
    }

    /**
     * An empty slot does nothing; a slot past the count given to initializeSound throws.
     */
    public void prefetch(byte slot) {
        try {
            if (m_Players[slot] != null)
                m_Players[slot].prefetch();
        } catch (MediaException e) {
        }
    }

    /**
     * There is no m_bSoundEnabled check here, so a player loaded while sound was on still starts
     * after sound is switched off.
     */
    public void play(byte slot) {
        try {
            if (m_Players[slot] != null)
                m_Players[slot].start();
        } catch (MediaException e) {
        }
    }

    public void stop(byte slot) {
        try {
            if (m_Players[slot] != null)
                m_Players[slot].stop();
        } catch (MediaException e) {
        }
    }

    // Closes the slot's player and empties the slot, so the slot can take a new one.
    public void deallocate(byte slot) {
        if (m_Players[slot] != null) {
            m_Players[slot].close();
            m_Players[slot] = null;
        }
    }

    // Player.STARTED while the slot's player is playing, 0 when nothing plays in the slot.
    public int getPlayerState(byte slot) {
        if (m_Players[slot] == null || m_Players[slot].getState() != Player.STARTED)
            return 0;
        return Player.STARTED;
    }
}
