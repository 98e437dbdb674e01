package harness;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletEntry;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.device.ui.CommandUI;

/**
 * MicroEmulator without a window, at 240 x 320, with RMS in memory; its launcher lists the game.
 * Everything the tests send goes through the host's own display access, on its event thread.
 */
public final class Emulador {
	/**
	 * Set once per JVM: every test shares one emulator, and so one display.
	 */
	private static boolean iniciado;

	public static synchronized void iniciar() throws Exception {
		if (!iniciado) {
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320" });
			Launcher.addMIDletEntry(new MIDletEntry("CheatTester", Class.forName("Main")));
			// Starts the launcher, then waits for its first screen.
			MIDletBridge.getMIDletAccess().startApp();
			esperar(() -> display().getCurrent() != null, 5000);
			iniciado = true;
		}
	}

	/** Starts the game from the launcher and returns its MIDlet. */
	public static MIDlet arrancarJuego() throws Exception {
		iniciar();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		return MIDletBridge.getCurrentMIDlet();
	}

	public static DisplayAccess pantalla() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	public static Display display() {
		// Follows the current MIDlet, so it changes once the game is started.
		return Display.getDisplay(MIDletBridge.getCurrentMIDlet());
	}

	/** Runs r on the event thread, after every event sent before, and waits for it. */
	public static void enCola(final Runnable r) throws InterruptedException {
		final CountDownLatch hecho = new CountDownLatch(1);
		display().callSerially(() -> {
			try {
				r.run();
			} finally {
				// Counted down in finally, so an exception in r still releases the wait.
				hecho.countDown();
			}
		});
		// After 10 s the event thread is taken to be blocked, and the test fails instead of
		// hanging.
		if (!hecho.await(10, TimeUnit.SECONDS))
			throw new AssertionError("event thread stuck");
	}

	/**
	 * Polls every 20 ms. The condition is checked before the deadline, so one that is already true
	 * returns at once.
	 */
	public static void esperar(BooleanSupplier condicion, long milisegundos) throws InterruptedException {
		long fin = System.currentTimeMillis() + milisegundos;
		while (!condicion.getAsBoolean()) {
			if (System.currentTimeMillis() > fin)
				throw new AssertionError("condition not met in " + milisegundos + " ms");
			Thread.sleep(20);
		}
	}

	/** The command with this label on the current screen, or null. */
	public static Command comando(String etiqueta) {
		java.util.Vector comandos = pantalla().getCurrentUI().getCommandsUI();
		for (int i = 0; i < comandos.size(); i++) {
			Command c = ((CommandUI) comandos.elementAt(i)).getCommand();
			if (c.getLabel().equals(etiqueta))
				return c;
		}
		return null;
	}

	/**
	 * Gives the command to the current screen, as the host's soft key does; like the host, it
	 * prints what the command throws (MicroEmulator 2.0.4 refuses any Gauge as an Alert indicator).
	 */
	public static void pulsar(String etiqueta) throws InterruptedException {
		// Screen and command are taken now, so the command goes to the screen shown at the call,
		// even if the screen changes before the event thread runs.
		final Displayable actual = pantalla().getCurrent();
		final Command comando = comando(etiqueta);
		enCola(() -> {
			try {
				pantalla().commandAction(comando, actual);
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		});
	}
}
