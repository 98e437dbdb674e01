import java.util.Vector;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Strings kept in an RMS record store, one record each. The store is opened for each call and
 * closed again.
 */
public class Persister {

    // Number of records that the last registro() found.
    public int numRegistros = 0;

    private String nombre;

    public Persister(String nombre) {
        this.nombre = nombre;
    }

    /**
     * The stored strings in the order they were added; numRegistros is set to their number.
     */
    public String[] registro() {
        Vector datos = new Vector();
        try {
            // The store is opened with create, so a missing store reads as no strings.
            RecordStore rs = RecordStore.openRecordStore(nombre, true);
            try {
                // Ids start at 1 and grow with each add, which gives the order added. Ids of
                // deleted records throw and are skipped.
                for (int id = 1; id < rs.getNextRecordID(); id++) {
                    try {
                        // Decoded with the platform's default encoding, the one base() encodes
                        // with.
                        datos.addElement(new String(rs.getRecord(id)));
                    } catch (InvalidRecordIDException e) {
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
        String[] cad = new String[datos.size()];
        datos.copyInto(cad);
        numRegistros = cad.length;
        return cad;
    }

    /**
     * Always adds a record, so a string stored twice is kept twice.
     */
    public void base(String dato) {
        try {
            RecordStore rs = RecordStore.openRecordStore(nombre, true);
            try {
                byte[] bytes = dato.getBytes();
                rs.addRecord(bytes, 0, bytes.length);
            } finally {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }

    /**
     * A missing store is no error.
     */
    public void borrartodo() {
        try {
            RecordStore.deleteRecordStore(nombre);
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreException e) {
        }
    }
}
