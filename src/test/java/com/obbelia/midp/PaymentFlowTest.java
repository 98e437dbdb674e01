/*
 * Drives PaymentFlow through the emulator's display. Before each test it waits out any startup
 * Alert, records the screen then shown, and sets default service parameters. After each test it
 * cancels pending work and restores that screen. Screens are found by polling
 * display.getCurrent(), and commands go through Emulador.pulsar on the event thread. Statuses and
 * requested texts are read from the observer.
 */
package com.obbelia.midp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import harness.Emulador;
import harness.Servidor;
import stub.PaymentServer;

/**
 * PaymentFlow on the emulator's display, commands given as the host's soft keys give them.
 */
public class PaymentFlowTest {
	PaymentServer servidor;
	Display display;
	Displayable inicio;
	final Servidor.Observador observador = new Servidor.Observador();
	final PaymentFlow flow = new PaymentFlow(observador);

	@Before
	public void iniciar() throws Exception {
		Emulador.iniciar();
		servidor = Servidor.iniciar();
		display = Emulador.display();
		// The start screen recorded here must be the real one, not a passing Alert.
		Emulador.esperar(() -> !(display.getCurrent() instanceof Alert), 8000);
		inicio = display.getCurrent();
		// Tests that need other parameters set them again after this.
		flow.setServiceParams("app", Servidor.SERVICIO, Servidor.SECRETO, 1);
	}

	@After
	public void terminar() throws Exception {
		// Stops the flow's pending work so it cannot change the display during the next test.
		flow.cancelPending();
		display.setCurrent(inicio);
		Emulador.esperar(() -> display.getCurrent() == inicio, 5000);
	}

	/**
	 * Waits up to 8 s for an Alert whose text begins with the given prefix.
	 */
	Alert alerta(String comienzo) throws Exception {
		Emulador.esperar(() -> display.getCurrent() instanceof Alert
				&& ((Alert) display.getCurrent()).getString().startsWith(comienzo), 8000);
		return (Alert) display.getCurrent();
	}

	Form formulario() throws Exception {
		Emulador.esperar(() -> display.getCurrent() instanceof Form, 8000);
		return (Form) display.getCurrent();
	}

	@Test
	public void badParametersGive101AndStartNothing() throws Exception {
		// A name with a space, then an empty secret: each start is refused with status 101. The
		// pause gives late reports time to arrive before checking there were exactly two.
		flow.setServiceParams("my app", Servidor.SERVICIO, Servidor.SECRETO, 1);
		assertFalse(flow.startWithDisplay(display));
		flow.setServiceParams("app", Servidor.SERVICIO, "", 1);
		assertFalse(flow.startPaymentDirect());
		Thread.sleep(300);
		assertEquals("[101, 101]", observador.estados.toString());
	}

	@Test
	public void payThenThePollerConfirmsOncePaid() throws Exception {
		flow.setCountryCode("FI");
		assertTrue(flow.startWithDisplay(display));
		alerta("Make a payment of 2.00 EUR?");
		assertNotNull(Emulador.comando("Cancel"));

		Vector enviados = Connection.sent();
		int antes = enviados.size();
		// Ok sends the payment SMS. Statuses 4 and 5 are reported before the server knows of any
		// payment, so the flow is not done.
		Emulador.pulsar("Ok");
		Emulador.esperar(() -> enviados.size() > antes && observador.vio(5), 5000);
		assertTrue(observador.vio(4));
		// The request id is the last space-separated word of the SMS text. Marking it paid lets
		// the poller's next confirmation succeed.
		String sms = ((String[]) enviados.lastElement())[1];
		assertFalse(flow.isDone());

		// The alert that says so is made and shown; MicroEmulator replaces it at once with the
		// return screen that was asked for just before (its setCurrent(Displayable) is queued).
		servidor.markPaid(sms.substring(sms.lastIndexOf(' ') + 1), "358401234567");
		Emulador.esperar(() -> observador.vio(6) && observador.textos.contains("Payment verified"), 8000);
		assertTrue(flow.isDone());
		assertEquals("358401234567", flow.getPaymentDetails().msisdn);
		assertEquals("2.00", flow.getPaymentDetails().amount);
	}

	@Test
	public void unservedCountryAndCancel() throws Exception {
		flow.setCountryCode("SE");
		flow.startWithDisplay(display);
		// Sweden is absent from the list, so the alert names it and offers no Ok command.
		alerta("Service not available for the country (Sweden).");
		assertNull("no pay command", Emulador.comando("Ok"));
		Emulador.pulsar("Cancel");
		// Cancel is expected to report status 7 and return to the start screen.
		Emulador.esperar(() -> observador.vio(7) && display.getCurrent() == inicio, 5000);
	}

	@Test
	public void undetectedCountryShowsTheCountryForm() throws Exception {
		// With no locale the country cannot be detected, so the flow shows a form whose choice
		// lists the three countries.
		System.getProperties().remove("microedition.locale");
		flow.startWithDisplay(display);
		Form form = formulario();
		ChoiceGroup paises = (ChoiceGroup) form.get(0);
		assertEquals(3, paises.size());
		assertEquals("Estonia", paises.getString(1));
		paises.setSelectedIndex(2, true);
		// In MIDP, setting a selection in code does not notify the listener, so it is called
		// directly.
		flow.itemStateChanged(paises);
		Emulador.pulsar("Ok");
		alerta("Make a payment of 6.15 PLN?");

		// A country stored in lower case is found, not listed a second time.
		flow.setCountryCode("EE");
		// buildCountryChoice is private and is reached through reflection.
		Method lista = PaymentFlow.class.getDeclaredMethod("buildCountryChoice", int.class);
		lista.setAccessible(true);
		ChoiceGroup conEe = (ChoiceGroup) lista.invoke(flow, Choice.EXCLUSIVE);
		assertEquals(3, conEe.size());
		assertEquals(1, conEe.getSelectedIndex());
	}

	@Test
	public void codeFormIsShownOnceAndConfirms() throws Exception {
		// With the last parameter 2, pressing Ok leads to a form whose second item is the code
		// field.
		flow.setServiceParams("app", Servidor.SERVICIO, Servidor.SECRETO, 2);
		flow.setCountryCode("FI");
		flow.startWithDisplay(display);
		alerta("Make a payment of 2.00 EUR?");
		Emulador.pulsar("Ok");
		Form form = formulario();
		TextField codigo = (TextField) form.get(1);
		codigo.setString("123456");
		// Waits long enough for the poller to run again while the code form is shown.
		Thread.sleep(3500);
		assertSame("the poller's next tick keeps the form", form, display.getCurrent());
		assertEquals("123456", codigo.getString());

		// Submitting the form confirms; the stored HTTP status is expected to be CONFIRMED.
		Emulador.pulsar("Ok");
		Emulador.esperar(() -> observador.vio(6), 5000);
		assertEquals("CONFIRMED", flow.getPaymentDetails().httpStatus);
	}
}
