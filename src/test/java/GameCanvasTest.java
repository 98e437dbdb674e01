/*
 * Plays Main through the emulator harness and checks the screens through Game_Canvas's fields and
 * Constants. arrancar resets the stored language and the static state, then waits until run() has
 * produced the first screen. frame() zeroes the screen timers and paints into an off-screen 240 x
 * 320 image, so each call advances one step whatever time has passed. tecla and toque press and
 * release, then queue an empty task so the event is handled before the next assertion. After each
 * test, salir asks the game to exit and waits for the MIDlet to end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Emulador;

/**
 * The game as the player meets it: Main started by MicroEmulator, keys and touches sent through the
 * host, and the screens painted on the host's event thread, which is what drives their timers.
 */
public class GameCanvasTest {
	/**
	 * Key codes as keyPressed receives them: negative values for the game keys and soft keys.
	 */
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Name of the record store that holds the chosen language as a resource path, for example
	 * "/unicode_cz.txt".
	 */
	static final String IDIOMAS = "Bd_IdiomsCheatTester";

	Game_Canvas juego;
	/**
	 * The frames paint into this image, and pixel() reads it back.
	 */
	Image pantalla;

	/** Starts the game with the given language stored, or none. */
	void arrancar(String idiomaGuardado) throws Exception {
		Emulador.iniciar();
		pantalla = Image.createImage(240, 320);
		// Deleting the store first keeps a language chosen in one test from leaking into the next;
		// a given language is stored as its only record.
		new Persister(IDIOMAS).borrartodo();
		if (idiomaGuardado != null)
			new Persister(IDIOMAS).base(idiomaGuardado);
		Constants.State_Game = -1; // as in a new VM: the statics outlive a MIDlet here
		Main main = (Main) Emulador.arrancarJuego();
		// Waits up to 5000 ms for the game's canvas to become current.
		Emulador.esperar(() -> Emulador.display().getCurrent() instanceof Game_Canvas, 5000);
		juego = (Game_Canvas) Emulador.display().getCurrent();
		Emulador.esperar(() -> juego.Time_Prev != 0, 5000); // run() has loaded the first screen
		assertTrue(MIDletBridge.getCurrentMIDlet() == main);
	}

	@After
	public void salir() throws Exception {
		// The game is only asked to exit while its thread still runs; exitEndsTheMidlet has ended
		// it already.
		if (juego != null && juego.m_thread != null) {
			juego.Exit_Game = true;
			Emulador.esperar(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main), 5000);
		}
	}

	/** One frame: every timer of the screen is due, then the screen paints. */
	void frame() throws InterruptedException {
		Emulador.enCola(() -> {
			// With every timer at zero, each time check on this paint is due.
			juego.Time_Prev = juego.Time_Question = juego.Time_Pulso = juego.Time_Corazon = juego.Time_Flecha = 0;
			juego.paint(pantalla.getGraphics());
		});
	}

	void framesHasta(BooleanSupplier condicion) throws InterruptedException {
		// Stops after 2000 frames at most, so a screen that never gets there fails with "never
		// reached" instead of hanging.
		for (int i = 0; i < 2000 && !condicion.getAsBoolean(); i++)
			frame();
		assertTrue("never reached", condicion.getAsBoolean());
	}

	void tecla(int codigo) throws InterruptedException {
		Emulador.pantalla().keyPressed(codigo);
		Emulador.pantalla().keyReleased(codigo);
		// An empty task queued behind the events, so the test continues only once they have been
		// handled.
		Emulador.enCola(() -> {});
	}

	void toque(int x, int y) throws InterruptedException {
		Emulador.pantalla().pointerPressed(x, y);
		Emulador.pantalla().pointerReleased(x, y);
		Emulador.enCola(() -> {});
	}

	int pixel(int x, int y) {
		int[] rgb = new int[1];
		pantalla.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is masked off, so comparisons use 0xRRGGBB.
		return rgb[0] & 0xFFFFFF;
	}

	/** Past the logos and the cover, to the menu (a language stored) or the language screen. */
	void hastaMenuOIdioma() throws InterruptedException {
		// State 2 is the menu and state 7 the language screen; the next frame paints the screen
		// that was reached.
		framesHasta(() -> Constants.State_Game == 2 || Constants.State_Game == 7);
		frame();
	}

	void arrancarEnMenu() throws Exception {
		arrancar("/unicode_en.txt");
		hastaMenuOIdioma();
		assertEquals(2, Constants.State_Game);
	}

	void elegirDelMenu(int item) throws InterruptedException {
		// The selection does not wrap, so single steps from either side reach the item.
		while (juego.Indice_Menu > item)
			tecla(UP);
		while (juego.Indice_Menu < item)
			tecla(DOWN);
		tecla(FIRE);
	}

	@Test
	public void firstStartChoosesTheLanguageAndStoresIt() throws Exception {
		arrancar(null);
		// Waits for the second logo, then for state 1, before going on to the language screen.
		framesHasta(() -> juego.Index_Logo == 1);
		framesHasta(() -> Constants.State_Game == 1);
		hastaMenuOIdioma();
		assertEquals(7, Constants.State_Game);
		// commingMenu is false on a first start, which is why the left soft key below does not
		// leave the screen.
		assertFalse(juego.commingMenu);

		int antes = Constants.Index_Flags;
		tecla(RIGHT);
		// RIGHT advances the flag modulo 8 and restarts the slide at X -135. The slide settles at
		// 60 once Press_Der clears.
		assertEquals((antes + 1) % 8, Constants.Index_Flags);
		assertEquals(-135, Constants.Aux_Deslizante_X);
		framesHasta(() -> !Constants.Press_Der);
		assertEquals(60, Constants.Aux_Deslizante_X);
		// KEY_NUM4 and a touch at x 25 act as LEFT, and a touch at x 200 as RIGHT, so right, left,
		// right, left ends on the starting flag.
		tecla(Canvas.KEY_NUM4);
		framesHasta(() -> !Constants.Press_Izq);
		toque(200, 195);
		framesHasta(() -> !Constants.Press_Der);
		toque(25, 195);
		framesHasta(() -> !Constants.Press_Izq);
		assertEquals(antes, Constants.Index_Flags);

		// Czech, the eighth flag, is reached by wrapping left from the first.
		while (Constants.Index_Flags != 0) {
			tecla(Canvas.KEY_NUM6);
			framesHasta(() -> !Constants.Press_Der);
		}
		tecla(LEFT);
		// LEFT wraps from flag 0 to flag 7.
		assertEquals(7, Constants.Index_Flags);
		framesHasta(() -> !Constants.Press_Izq);
		tecla(SOFT_LEFT);
		assertEquals("the left soft key does not leave a first choice", 7, Constants.State_Game);

		// FIRE confirms: the texts switch to the new table at once, and exactly one record holds
		// its path.
		tecla(FIRE);
		assertEquals(2, Constants.State_Game);
		assertEquals("Začít", juego.Texto.getText(juego.Items_Menu[0]));
		Persister guardado = new Persister(IDIOMAS);
		assertEquals("/unicode_cz.txt", guardado.registro()[0]);
		assertEquals(1, guardado.numRegistros);
	}

	@Test
	public void laterStartGoesToTheMenuInTheStoredLanguage() throws Exception {
		arrancar("/unicode_fr.txt");
		hastaMenuOIdioma();
		assertEquals(2, Constants.State_Game);
		// Items_Menu maps menu entries to text lines; entries 0 and 4 are the first and last.
		assertEquals("Jouer", juego.Texto.getText(juego.Items_Menu[0]));
		assertEquals("Quitter", juego.Texto.getText(juego.Items_Menu[4]));
	}

	@Test
	public void menuMovesAndReachesTheLanguageScreenAndBack() throws Exception {
		arrancarEnMenu();
		// Set directly so that the moves below start from the top.
		juego.Indice_Menu = 0;
		tecla(UP);
		assertEquals(0, juego.Indice_Menu);
		// DOWN and KEY_NUM8 each move down one, and KEY_NUM2 moves up one: 0, 1, 2, then back to
		// 1.
		tecla(DOWN);
		tecla(Canvas.KEY_NUM8);
		assertEquals(2, juego.Indice_Menu);
		tecla(Canvas.KEY_NUM2);
		assertEquals(1, juego.Indice_Menu);
		for (int i = 0; i < 5; i++)
			tecla(DOWN);
		assertEquals("the selection does not wrap", 4, juego.Indice_Menu);

		elegirDelMenu(1);
		assertEquals(7, Constants.State_Game);
		// Opened from the menu, so the left soft key goes back to it.
		assertTrue(juego.commingMenu);
		tecla(SOFT_LEFT);
		assertEquals(2, Constants.State_Game);
		// A touch on the language button (second button, y 130..162), then on the back corner.
		toque(120, 140);
		assertEquals(7, Constants.State_Game);
		// A touch in the bottom-left corner also goes back.
		toque(10, 310);
		assertEquals(2, Constants.State_Game);
	}

	@Test
	public void languageScreenAcceptsEveryWayOfChoosing() throws Exception {
		arrancarEnMenu();
		Runnable[] formas = {
			() -> Emulador.pantalla().keyPressed(FIRE),
			() -> Emulador.pantalla().keyPressed(Canvas.KEY_NUM5),
			() -> Emulador.pantalla().keyPressed(SOFT_RIGHT),
			() -> Emulador.pantalla().pointerPressed(120, 200), // the flag
			() -> Emulador.pantalla().pointerPressed(230, 310), // the OK corner
		};
		for (int i = 0; i < formas.length; i++) {
			elegirDelMenu(1);
			assertEquals(7, Constants.State_Game);
			Constants.Index_Flags = 4;
			// Only the press is sent, with no release; the frame that follows lets it take effect.
			formas[i].run();
			frame();
			assertEquals("way " + i, 2, Constants.State_Game);
			assertEquals("Start", juego.Texto.getText(1));
		}
	}

	@Test
	public void helpScrollsWithinItsLinesAndAboutCloses() throws Exception {
		arrancarEnMenu();
		elegirDelMenu(2);
		// Menu item 2 opens state 6, whose scroll is checked below.
		assertEquals(6, Constants.State_Game);
		frame();
		tecla(UP);
		assertEquals(0, Constants.gscroll);
		// gscroll stays within 0..lineas - Lineas_State_Help. With 20 lines, for example, eight
		// presses of DOWN stop at 5.
		int ultima = juego.lineas - Constants.Lineas_State_Help;
		assertTrue(ultima > 0);
		for (int i = 0; i < ultima + 3; i++)
			tecla(DOWN);
		assertEquals(ultima, Constants.gscroll);
		tecla(Canvas.KEY_NUM2);
		assertEquals(ultima - 1, Constants.gscroll);
		tecla(FIRE);
		assertEquals(2, Constants.State_Game);

		elegirDelMenu(3);
		assertEquals(5, Constants.State_Game);
		frame();
		// State 5, reached from item 3, closes on a touch at the bottom-right corner.
		toque(230, 310);
		assertEquals(2, Constants.State_Game);
	}

	@Test
	public void measurementStopsWhenReleasedAndEndsInTheAnalysisAndResult() throws Exception {
		arrancarEnMenu();
		elegirDelMenu(0);
		// Item 0 opens state 10; nothing is measured until a finger is down.
		assertEquals(10, Constants.State_Game);
		frame();
		assertFalse(juego.starProcess);

		Emulador.pantalla().pointerPressed(120, 300);
		frame();
		assertTrue(juego.fingerPress && juego.starProcess);
		frame();
		frame();
		// Lifting the finger after two frames sets errorProcess; FIRE then still leads on to state
		// 8.
		Emulador.pantalla().pointerReleased(120, 300);
		frame();
		assertTrue(juego.errorProcess);
		assertFalse(juego.fingerPress);
		int pregunta = juego.questionNumber;

		Emulador.pantalla().keyPressed(FIRE);
		framesHasta(() -> Constants.State_Game == 8);
		assertTrue(pregunta >= 1);

		// The analysis bar: at its last step before the result it is seen all but full.
		framesHasta(() -> juego.auxAnimationBarX >= 112);
		frame();
		assertEquals(0x3CC83C, pixel(60 + 112, 128 + 36 + 6));
		framesHasta(() -> Constants.State_Game == 12);
	}

	@Test
	public void resultCountsUpThenShowsTheVerdictAndOnlyThenReturns() throws Exception {
		arrancarEnMenu();
		elegirDelMenu(0);
		// FIRE alone, without a finger down, still reaches the result, state 12, with
		// beginAnimation at 2.
		Emulador.pantalla().keyPressed(FIRE);
		framesHasta(() -> Constants.State_Game == 12);
		assertEquals(2, juego.beginAnimation);

		frame();
		tecla(FIRE);
		// FIRE is ignored until beginAnimation reaches 8.
		assertEquals("FIRE waits for the verdict", 12, Constants.State_Game);
		framesHasta(() -> juego.beginAnimation == 8);
		// By then each shown Aux_ value has counted up to its final value.
		assertEquals(juego.voiceAnalisisProbabilty, juego.Aux_voiceAnalisisProbabilty);
		assertEquals(juego.temperatureProbalility, juego.Aux_temperatureProbalility);
		assertEquals(juego.pusloResultProbalility, juego.Aux_pusloResultProbalility);
		assertEquals(juego.TotalResult, juego.Aux_TotalResult);
		// Integer mean: for example 70, 40 and 61 give 171 / 3 = 57, so the verdict is true;
		// exactly 50 gives false.
		assertEquals((juego.voiceAnalisisProbabilty + juego.temperatureProbalility + juego.pusloResultProbalility) / 3,
				juego.TotalResult);
		assertEquals(juego.TotalResult > 50, juego.resultTrue);

		frame();
		assertEquals(juego.resultTrue ? 0x28AA28 : 0xBE2828, pixel(35, 260));
		// Once the verdict is shown, any touch returns to the menu.
		toque(100, 100);
		assertEquals(2, Constants.State_Game);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		arrancarEnMenu();
		elegirDelMenu(4);
		Emulador.esperar(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Main), 5000);
		// Ending the game also clears m_thread, which salir checks.
		Emulador.esperar(() -> juego.m_thread == null, 5000);
	}

	@Test
	public void divideCadenaWrapsAtSpacesAndCountsLines() throws Exception {
		arrancar("/unicode_en.txt");
		// Width 10: "hello world again" splits at its spaces into three lines, and parts may keep
		// spaces, hence trim().
		String[] partes = juego.DivideCadena(new String[] { "hello world again" }, 10, 1);
		assertEquals(3, juego.lineas);
		assertEquals("hello|world|again", partes[0].trim() + "|" + partes[1].trim() + "|" + partes[2].trim());
		partes = juego.DivideCadena(new String[] { "abcdefghi jklmnopqr" }, 10, 1);
		assertEquals(2, juego.lineas);
		// Two 9-letter words give two lines, the second exactly "jklmnopqr".
		assertEquals("jklmnopqr", partes[1]);
		juego.DivideCadena(new String[] { "short" }, 10, 1);
		assertEquals(1, juego.lineas);
	}

	@Test
	public void randomStaysWithinItsBoundsAndReachesBoth() throws Exception {
		arrancar("/unicode_en.txt");
		// random is private, so it is called by reflection; both bounds are inclusive.
		java.lang.reflect.Method random = Game_Canvas.class.getDeclaredMethod("random", int.class, int.class);
		random.setAccessible(true);
		boolean minimo = false, maximo = false;
		for (int i = 0; i < 3000; i++) {
			int t = (Integer) random.invoke(juego, 33, 38);
			assertTrue(t >= 33 && t <= 38);
			minimo |= t == 33;
			maximo |= t == 38;
		}
		assertTrue(minimo && maximo);
	}

	@Test
	public void softKeyCodes() {
		assertTrue(Game_Canvas.isLeftSoftkeyPressed(-6, 0));
		assertTrue(Game_Canvas.isLeftSoftkeyPressed(-21, 0));
		// -1 and -4 come with the game actions UP and RIGHT here, so they are not taken as soft
		// keys; -6 is only the left one.
		assertFalse("UP is -1 on many phones", Game_Canvas.isLeftSoftkeyPressed(-1, Canvas.UP));
		assertTrue(Game_Canvas.isRightSoftkeyPressed(-7, 0));
		assertTrue(Game_Canvas.isRightSoftkeyPressed(-22, 0));
		assertFalse("RIGHT is -4 on many phones", Game_Canvas.isRightSoftkeyPressed(-4, Canvas.RIGHT));
		assertFalse(Game_Canvas.isRightSoftkeyPressed(-6, 0));
	}

	/** Every language table holds the lines the screens read, drawable with the alphabet. */
	@Test
	public void textTablesFitTheScreensAndTheAlphabet() throws Exception {
		arrancar("/unicode_en.txt");
		String[] idiomas = { "es", "it", "al", "fr", "en", "ru", "pl", "cz" };
		StringBuffer todos = new StringBuffer();
		for (int i = 0; i < Constants.aboutInfo.length; i++)
			todos.append(Constants.aboutInfo[i]);
		for (int i = 0; i < idiomas.length; i++) {
			CTextBuffer texto = new CTextBuffer();
			texto.initialize(null, getClass().getResourceAsStream("/unicode_" + idiomas[i] + ".txt"), 6653, 110);
			for (int n = 1; n <= 50; n++) {
				assertNotNull(idiomas[i] + " line " + n, texto.getText(n));
				todos.append(texto.getText(n));
			}
			assertNull(texto.getText(51));
			juego.DivideCadena(new String[] { texto.getText(8) }, 30, 1);
			assertTrue(idiomas[i] + " help too short", juego.lineas > Constants.Lineas_State_Help);
		}
		for (int i = 0; i < todos.length(); i++) {
			char c = todos.charAt(i);
			boolean esta = false;
			// Util_2.drawString skips any character missing from the 10 x 26 map, so every
			// character of every table and of aboutInfo must be in it.
			for (int f = 0; f < 10; f++)
				for (int k = 0; k < 26; k++)
					esta |= Constants.fontMapChars[f][k] == c;
			assertTrue("not in the alphabet: " + c, esta);
		}
	}
}
