package harness;

import java.io.File;
import java.util.Vector;

import com.obbelia.midp.MPaymentObserver;

import stub.PaymentServer;

/**
 * The payment server stand-in for service "svc1" (secret "5ecre7") with the country list in
 * stubs/, reached as the library reaches it: through the JVM's HTTP proxy settings.
 */
public final class Servidor {
	public static final String SERVICIO = "svc1", SECRETO = "5ecre7";
	private static PaymentServer servidor;

	/**
	 * Runs once per JVM. Port 0 takes a free port, and the proxy settings send the library's fixed
	 * http URLs to it.
	 */
	public static synchronized PaymentServer iniciar() throws Exception {
		if (servidor == null) {
			servidor = PaymentServer.start(0, SERVICIO, SECRETO, new File("stubs/countries.xml"));
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(servidor.port()));
		}
		return servidor;
	}

	/** An observer that keeps every status it is told of and every text it is asked for. */
	public static final class Observador implements MPaymentObserver {
		/**
		 * Vector's methods are synchronized, and statuses may arrive on threads other than the
		 * test's.
		 */
		public final Vector estados = new Vector();
		public final Vector textos = new Vector();

		public void paymentStatusChanged(int status, String message) {
			estados.addElement(Integer.valueOf(status));
		}

		public String getPaymentText(int id, String defaultText) {
			// Recorded so a test can check for a text even when its screen is replaced at once.
			textos.addElement(defaultText);
			return null;
		}

		public String getCountryName(String countryCode, String defaultName) {
			return defaultName;
		}

		public boolean vio(int estado) {
			return estados.contains(Integer.valueOf(estado));
		}
	}
}
