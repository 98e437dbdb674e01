/*
 * Checks the payment class wired the way PaymentFlow wires it. One SmsSendHandler is both the
 * country-list cache and the SMS receiver, SecureHash supplies MD5, sent SMS are read back from
 * the recording Connection, and the HTTP payment server is reached through the JVM's proxy port.
 * The emulator and server start once for the class. After each test the proxy port points back at
 * the shared server and the cache is cleared, so a test that breaks the proxy or fills the cache
 * leaves nothing behind. Sends and status reports can land after a call returns, so tests poll the
 * SMS list or the observer.
 */
package com.obbelia.midp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.security.MessageDigest;
import java.util.Vector;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

import com.renvinor.fortumopay.ConfirmData;
import com.renvinor.fortumopay.MPayment;
import com.renvinor.fortumopay.PayCountry;
import com.renvinor.fortumopay.SaxPayCountryParser;

import harness.Emulador;
import harness.Servidor;
import stub.PaymentServer;

/**
 * MPayment as PaymentFlow joins it: SmsSendHandler as receiver and cache, SecureHash as MD5, and
 * the stand-ins for the phone's SMS and the payment server.
 */
public class MPaymentTest {
	/**
	 * Static because it is started once in the class setup; its paid requests stay marked for the
	 * rest of the class.
	 */
	static PaymentServer servidor;
	final SecureHash md5 = new SecureHash();
	final Servidor.Observador observador = new Servidor.Observador();
	final PaymentFlow flow = new PaymentFlow(observador);
	final SmsSendHandler handler = new SmsSendHandler(flow);

	@BeforeClass
	public static void iniciar() throws Exception {
		Emulador.iniciar();
		servidor = Servidor.iniciar();
	}

	@After
	public void proxyDeVuelta() {
		// Some tests point the proxy at a closed or different port, and later tests would fail
		// without this reset. Clearing the handler stops a cached list from one test being served
		// to the next.
		System.setProperty("http.proxyPort", String.valueOf(servidor.port()));
		handler.clearAll();
	}

	/**
	 * A null cache means the list must come from the server. The handler is always passed as the
	 * receiver. The test that checks the sent SMS expects "User1" to appear in it as "user1".
	 */
	MPayment cargar(SmsSendHandler cache) {
		return new MPayment(cache, handler, "app", Servidor.SERVICIO, Servidor.SECRETO, "User1", null, md5);
	}

	static void proxy(int puerto) {
		System.setProperty("http.proxyPort", String.valueOf(puerto));
	}

	/**
	 * Binding to port 0 picks a free port, and closing the socket leaves nothing listening there,
	 * so HTTP calls through it are refused.
	 */
	static int puertoCerrado() throws Exception {
		ServerSocket s = new ServerSocket(0);
		s.close();
		return s.getLocalPort();
	}

	/**
	 * Waits up to 5 s for the recorded list to grow past antes, then returns its newest { number,
	 * text } pair. Antes must be read before the call that sends.
	 */
	static String[] ultimoSms(int antes) throws Exception {
		Vector enviados = Connection.sent();
		Emulador.esperar(() -> enviados.size() > antes, 5000);
		return (String[]) enviados.lastElement();
	}

	@Test
	public void countryListLoadsAndComesFromTheCacheWhenTheHandlerIsEnabled() throws Exception {
		MPayment pago = cargar(null);
		assertEquals(MPayment.STATUS_XML_LOADED, pago.getStatus());
		assertEquals(3, pago.getCountries().length);
		PayCountry fi = pago.getPayCountryData("fi");
		assertEquals("17163", fi.getShortCode());
		assertEquals("PAY", fi.getKeyWord());
		assertEquals("2.00", fi.getAmount());
		assertEquals("EUR", fi.getCurrency());
		assertEquals("Y", fi.getDoubleConfirm("17163").text);
		assertEquals("Y", fi.copy().getDoubleConfirm("17163").text);
		assertEquals("Maksa tekstiviestillä 2,00 €.", fi.getLocalPromotional());
		assertEquals("Pay 2.00 EUR by SMS.", fi.getEnglishPromotional());

		// With the handler as cache, a successful load also stores the list in it.
		assertEquals(MPayment.STATUS_XML_LOADED, cargar(handler).getStatus());
		proxy(puertoCerrado());
		// Server unreachable and no cache, so no countries.
		assertEquals(MPayment.STATUS_NO_COUNTRIES, cargar(null).getStatus());
		// Parsing with no cache and no server gives an empty array rather than an error.
		assertEquals(0, new SaxPayCountryParser(null, "http://api.obbelia.com/api/services/x.xml").parse().length);
		// The list stored by the earlier cached load is served while the server is unreachable.
		// Lookups are expected to accept "fi" and "EE" in either case.
		MPayment cacheado = cargar(handler);
		assertEquals(MPayment.STATUS_XML_LOADED, cacheado.getStatus());
		assertEquals("1311", cacheado.getPayCountryData("EE").getShortCode());
		handler.clearAll();
		// With the cache emptied and the server still unreachable, nothing is left to load from.
		assertEquals(MPayment.STATUS_NO_COUNTRIES, cargar(handler).getStatus());
	}

	@Test
	public void anEmptyCountryListGivesNoCountries() throws Exception {
		java.io.File vacia = java.io.File.createTempFile("countries", ".xml");
		vacia.deleteOnExit();
		// A well-formed list with no country entries, served by a second server on a free port.
		java.nio.file.Files.write(vacia.toPath(), "<?xml version=\"1.0\"?>\n<countries>\n</countries>\n".getBytes());
		PaymentServer otro = PaymentServer.start(0, Servidor.SERVICIO, Servidor.SECRETO, vacia);
		try {
			proxy(otro.port());
			assertEquals(MPayment.STATUS_NO_COUNTRIES, cargar(null).getStatus());
		} finally {
			otro.stop();
		}
	}

	@Test
	public void doPaymentSendsThePaymentSmsToTheShortCode() throws Exception {
		MPayment pago = cargar(null);
		pago.setCountry("FI");
		int antes = Connection.sent().size();
		// The text is expected to be keyword, service, user, app and product, followed by the
		// request id that doPayment returns.
		String id = pago.doPayment("coins");
		assertArrayEquals(new String[] { "17163", "PAY svc1 user1 app coins " + id }, ultimoSms(antes));
		Emulador.esperar(() -> observador.vio(6), 5000);
		assertTrue(flow.isDone());

		// The recording Connection throws IOException for a number that is not all digits; the
		// flow is expected to report status 100 for it.
		handler.sendSMS("not a number", "PAY");
		Emulador.esperar(() -> observador.vio(100), 5000);
	}

	@Test
	public void confirmPaymentOverHttpAndItsErrors() throws Exception {
		String id = MPayment.generateRequestId();
		// The server answers NOTCONFIRMED for any request id it has not been told is paid.
		ConfirmData datos = MPayment.confirmPayment(MPayment.CONFIRM_HTTP, "svc1", "user1", id, "5ecre7", md5);
		assertEquals(MPayment.STATUS_NOTCONFIRMED, datos.status);

		// markPaid returns a random six-digit code, from 100000 to 999999, which the confirmation
		// must carry back along with the phone.
		String codigo = servidor.markPaid(id, "358401234567");
		datos = MPayment.confirmPayment(MPayment.CONFIRM_HTTP, "svc1", "user1", id, "5ecre7", md5);
		assertEquals(MPayment.STATUS_CONFIRMED, datos.status);
		assertEquals("358401234567", datos.msisdn);
		assertEquals(codigo, datos.confirmationCode);

		assertEquals(MPayment.STATUS_NOREQID,
				MPayment.confirmPayment(MPayment.CONFIRM_HTTP, "svc1", "user1", null, "5ecre7", md5).status);
		// The MT-SMS and manual modes both expect a pay code; without one, each gives
		// STATUS_NOPAYCODE.
		assertEquals(MPayment.STATUS_NOPAYCODE,
				MPayment.confirmPayment(MPayment.CONFIRM_MTSMS, "svc1", "user1", id, "5ecre7", md5).status);
		assertEquals(MPayment.STATUS_NOPAYCODE,
				MPayment.confirmPayment(MPayment.CONFIRM_MANUAL, "svc1", "user1", id, "5ecre7", md5).status);
	}

	@Test
	public void processMtSmsAnswersTheDoubleConfirmationElseConfirms() throws Exception {
		final MPayment pago = cargar(null);
		pago.setCountry("FI");
		final String id = MPayment.generateRequestId() + "mt";
		// processMtSms reads the payment and request id from the receiver, so this subclass fixes
		// both.
		SmsSendHandler receptor = new SmsSendHandler(flow) {
			public MPayment getPayment() {
				return pago;
			}

			public String getRequestId() {
				return id;
			}
		};

		int antes = Connection.sent().size();
		// A message with a quoted word is expected to be answered by an SMS of that word to the
		// sender's number.
		assertTrue(MPayment.processMtSms("Reply \"Y\" to confirm your purchase of 2.00 EUR", "17163", receptor,
				MPayment.CONFIRM_HTTP, "svc1", "user1", "5ecre7"));
		assertArrayEquals(new String[] { "17163", "Y" }, ultimoSms(antes));

		servidor.markPaid(id, "358401234567");
		// With no quoted word and the id now paid, the message leads to an HTTP confirmation
		// stored in the flow.
		assertTrue(MPayment.processMtSms("Thank you for your purchase", "17163", receptor, MPayment.CONFIRM_HTTP,
				"svc1", "user1", "5ecre7"));
		assertEquals("CONFIRMED", flow.getPaymentDetails().httpStatus);
		assertEquals("358401234567", flow.getPaymentDetails().msisdn);
		assertTrue(observador.vio(6));
	}

	@Test
	public void secureHashIsMd5() throws Exception {
		// The well-known MD5 of this sentence.
		assertEquals("9e107d9d372bb6826bd81d3542a419d6",
				md5.generateMd5Hash("The quick brown fox jumps over the lazy dog"));
		StringBuffer texto = new StringBuffer();
		// Lengths 0 to 129 cross the 64-byte block size twice, including 56 to 63, where padding
		// and the length field need an extra block. Each digest is compared with the JDK's.
		for (int n = 0; n < 130; n++) {
			byte[] esperado = MessageDigest.getInstance("MD5").digest(texto.toString().getBytes());
			assertArrayEquals("length " + n, esperado, SecureHash.digest(texto.toString().getBytes()));
			texto.append((char) ('a' + n % 26));
		}
	}
}
