/*
 * Starts one payment with fixed service parameters each time Pay is chosen, and appends every
 * status the flow reports to the form. The MIDlet registers itself as the flow's observer. It
 * keeps the flow's default texts and the English country names.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

import com.obbelia.midp.MPaymentObserver;
import com.obbelia.midp.PaymentFlow;

/**
 * Example: one payment through PaymentFlow, every status it reports listed on the screen. The
 * service parameters are those the README gives the payment server stand-in.
 */
public class PaymentExample extends MIDlet implements CommandListener, MPaymentObserver {
	private final Form form = new Form("Payment example");
	private final Command pay = new Command("Pay", Command.SCREEN, 1);
	private final Command exit = new Command("Exit", Command.EXIT, 1);

	protected void startApp() {
		form.addCommand(pay);
		form.addCommand(exit);
		form.setCommandListener(this);
		Display.getDisplay(this).setCurrent(form);
	}

	public void commandAction(Command c, Displayable d) {
		if (c == pay) {
			// A new flow is built on every press of Pay, and this MIDlet becomes its observer, so
			// a second press starts a second payment.
			PaymentFlow flow = new PaymentFlow(this);
			flow.setServiceParams("example", "svc1", "5ecre7", 1);
			flow.setProductName("coins");
			flow.startWithDisplay(Display.getDisplay(this));
		} else if (c == exit) {
			notifyDestroyed();
		}
	}

	public void paymentStatusChanged(int status, String message) {
		// The status is one of the codes listed in MPaymentObserver, for example 5 while the
		// confirmation is awaited, followed by the flow's message.
		form.append(status + " " + message + "\n");
	}

	public String getPaymentText(int id, String defaultText) {
		// Null keeps defaultText for every message id.
		return null;
	}

	public String getCountryName(String countryCode, String defaultName) {
		// Where the code is not known, defaultName is null and the code itself is shown.
		return defaultName;
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}
}
