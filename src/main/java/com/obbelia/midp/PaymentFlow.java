/*
 * Runs a one-time payment that is confirmed by SMS, on a MIDP phone, and reports each stage to an
 * optional MPaymentObserver through numeric status codes. A start method checks the parameters and
 * then hands work to a background thread (run), which builds an MPayment once. That thread then
 * sends the SMS, shows a confirmation alert or shows a country selection form, depending on the
 * stored action. The outcome of the SMS send arrives in onSmsResult. When flags are nonzero, a
 * Timer then drives processStep, which either polls the payment status or asks the user for the
 * received code. The screens, timer, payment and country code are fields shared between the UI
 * callbacks and the worker threads.
 */
package com.obbelia.midp;

import com.renvinor.fortumopay.ConfirmData;
import com.renvinor.fortumopay.MPayment;
import com.renvinor.fortumopay.PayCountry;
import com.renvinor.fpay.utils.MD5;
import com.renvinor.fpay.utils.Utils;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class PaymentFlow implements Runnable, CommandListener, ItemCommandListener, ItemStateListener {
	/**
	 * Texts are looked up by fixed index through getText, and the observer sees that same index,
	 * so entries must keep their positions. A null entry yields null unless the observer supplies
	 * a text. Only the first "%1" in an entry is replaced, for example index 9 with an amount and
	 * a currency.
	 */
	private static String[] messages = {
			/* 0 */ null, /* form title */
			/* 1 */ null, /* confirmation alert title */
			/* 2 */ "SMS sending failed",
			/* 3 */ null,
			/* 4 */ "Ok", /* accept button */
			/* 5 */ "Change country",
			/* 6 */ "Cancel",
			/* 7 */ "Service not available for the country (%1).", /* "%1" = name
			 * of country */
			/* 8 */ "Processing the payment",
			/* 9 */ "Make a payment of %1?", /* "%1" = amount and currency */
			/* 10 */ "Mobile payments by",
			/* 11 */ "More Info", /* text under the link */
			/* 12 */ "More Info",
			/* 13 */ "Back",
			/* 14 */ "Works in every mobile phone. No registration required.\r"
					+ "\u2022 Choose the amount you would you like to purchase\r"
					+ "\u2022 Enter your mobile number\r"
					+ "\u2022 Confirm purchase by sending SMS-message\r\r"
					+ "Purchase amount is added to your mobile "
					+ "phone bill or deducted from pre-paid account." + " Msg & Data Rates May Apply.\r\r"
					+ "This is one-time purchase and NOT a recurring "
					+ "subscription or membership. More information at ",
			/* 15 */ "Payment verified",
			/* 16 */ "Payment failed. Perhaps not enough prepaid credit?",
			/* 17 */ "Technical error in payment",
			/* 18 */ "Payment done, but could not be verified yet.",
			/* 19 */ "Country could not be detected automatically",
			/* 20 */ "Enter code that was received from SMS",
			/* 21 */ "Ok",
			/* 22 */ "Wrong code. Try again.",
			/* 23 */ "Wrong code given %1 times. You need to do a new payment." /* "%1" = number of tries */
	};

	private Display display;
	/**
	 * Screen that was current when startWithDisplay ran. Alerts return to it, and the back command
	 * clears it, after which showAlert displays nothing.
	 */
	private Displayable returnScreen;

	private Form mainForm;
	private Form codeForm;
	private StringItem amountItem;
	private ChoiceGroup countryChoice;
	/**
	 * Non-null only when the chosen country code has no pricing entry. That code is then prepended
	 * to the country list, which moves every priced country down by one index.
	 */
	private String detectedCountry;
	private TextField codeField;

	private Command payCommand;
	private Command backCommand;
	private Command okCommand;
	private Command changeCountryCommand;
	private Command submitCodeCommand;
	private Command moreInfoCommand;
	private Command linkCommand;
	private Command closeCommand;

	private Alert processingAlert;
	private Alert confirmAlert;
	/**
	 * Set only by a confirmed status. A billing failure or a reset clears it again.
	 */
	private boolean paymentConfirmed;
	/**
	 * Set only when the SMS is reported as sent. isDone stays false until then.
	 */
	private boolean paymentStarted;

	private MPaymentObserver observer;
	private Timer timer;

	private SmsSendHandler eventHandler;
	private MPayment payment;
	/**
	 * Returned by doPayment and passed to every confirmPayment call so that the status check
	 * matches this payment.
	 */
	private String transactionId;

	private String deviceId;
	private String countryCode;
	private String reference;
	private String serviceId;
	private String secret;
	private String productName;
	private boolean handlerEnabled;
	/**
	 * Zero means a sent SMS completes the payment. Bit 1 selects status polling and bit 2 selects
	 * manual code entry, both handled in processStep.
	 */
	private int flags;

	private MPaymentDetails paymentDetails;
	/**
	 * Read by run on the worker thread: 0 sends at once, 1 shows the confirmation alert, 2 builds
	 * the country form.
	 */
	private int action;

	/**
	 * Counts failed manual code checks. The count is not cleared by reset.
	 */
	private int wrongCodeCount = 0;
	private MD5 hasher;

	public PaymentFlow(MPaymentObserver observer) {
		this.observer = observer;
		// The handler holds the sender that cancelPending stops. The same handler also receives
		// the payment's callbacks in run.
		this.eventHandler = new SmsSendHandler(this);
		flags = 0;
		productName = "product";
		paymentDetails = new MPaymentDetails();
		hasher = new SecureHash();
	}

	public final void setServiceParams(String reference, String serviceId, String secret,
			int flags) {
		this.reference = reference;
		this.serviceId = serviceId;
		this.secret = secret;
		this.flags = flags;
	}

	public final void setProductName(String productName) {
		this.productName = productName;
	}

	public final void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public final void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Computed once and cached, so later calls return the same id. Vendor IMEI properties are
	 * tried in a fixed order and the first non-null value wins. If that value is not longer than
	 * 10 characters, IMSI properties are tried instead, and if those also fail a random number is
	 * used.
	 */
	final String getDeviceId() {
		if (deviceId == null) {
			String devId = null;
			String imei = null;
			imei = System.getProperty("com.nokia.IMEI");
			if (imei == null)
				imei = System.getProperty("com.nokia.mid.imei");
			if (imei == null)
				imei = System.getProperty("phone.imei");
			if (imei == null)
				imei = System.getProperty("com.sonyericsson.imei");
			if (imei == null)
				imei = System.getProperty("IMEI");
			if (imei == null)
				imei = System.getProperty("com.lge.imei");
			if (imei == null)
				imei = System.getProperty("com.motorola.IMEI");
			if (imei == null)
				imei = System.getProperty("com.samsung.imei");
			if (imei == null)
				imei = System.getProperty("com.siemens.IMEI");
			// A value of exactly 10 characters is rejected here. A 15-character value becomes
			// "imei" followed by those 15 characters.
			if (imei != null && imei.length() > 10) { // only accept a plausibly
				// complete id
				devId = "imei" + imei;
			} else {
				imei = System.getProperty("com.nokia.mid.imsi");
				if (imei == null)
					imei = System.getProperty("IMSI");
				if (imei != null && imei.length() > 10) {
					devId = "imsi" + imei;
				} else {
					Random rand = new Random();
					rand.setSeed(System.currentTimeMillis());
					// The random id is seeded from the clock and is kept only in memory. A new
					// instance therefore gets a different id unless setDeviceId is called.
					long val = Math.abs(rand.nextLong());
					devId = "r" + val;
				}
			}
			deviceId = devId;
		}
		return deviceId;
	}

	/**
	 * Looked up from Utils only while no code has been set, so a value given to setCountryCode
	 * always takes precedence.
	 */
	final String getCountryCode() {
		if (countryCode == null) {
			countryCode = Utils.getCountryCode();
		}
		return countryCode;
	}

	public final void setHandlerEnabled(boolean v) {
		this.handlerEnabled = v;
	}

	/**
	 * With flags set to 0 a sent SMS counts as done. With any flag set, the payment must also be
	 * confirmed.
	 */
	public final boolean isDone() {
		if (!paymentStarted) {
			return false;
		} else if (paymentConfirmed) {
			return true;
		} else if (flags == 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The observer may replace any message by index. If the observer returns null, the built-in
	 * text is kept.
	 */
	private String getText(int i) {
		String msgText = messages[i];
		String callbackText = null;
		if (observer != null) {
			callbackText = observer.getPaymentText(i, msgText);
		}
		if (callbackText == null) {
			callbackText = msgText;
		}
		return callbackText;
	}

	/**
	 * The raw status is always stored. The phone number and confirmation code are overwritten only
	 * when they are present, so values from an earlier poll survive a later empty reply.
	 */
	public final void handleStatus(String status, String msisdn, String code) {
		paymentDetails.httpStatus = status;
		if (msisdn != null)
			paymentDetails.msisdn = msisdn;
		if (code != null)
			paymentDetails.confirmationCode = code;

		if (status.compareTo(MPayment.STATUS_CONFIRMED) == 0) {
			// This guard makes repeated confirmed polls report status 6 and show the alert only
			// once.
			if (!paymentConfirmed) {
				paymentConfirmed = true;
				notifyStatus(6, "Verified");
				showAlert(getText(15), AlertType.INFO);
			}
		} else if (status.compareTo(MPayment.STATUS_BILLFAIL) == 0) {
			paymentConfirmed = false;
			notifyStatus(100, status);
			showAlert(getText(16), AlertType.ERROR);
		} else if (status.compareTo(MPayment.STATUS_TIMEOUT) == 0) {
			// A timeout does not notify the observer and does not stop the timer, so polling
			// continues. Statuses that match none of these branches are only recorded.
			showAlert(getText(18), AlertType.WARNING);
		} else if (status.compareTo(MPayment.STATUS_SECERR) == 0
				|| status.compareTo(MPayment.STATUS_NOREQID) == 0) {
			notifyStatus(100, status);
			showAlert(getText(17), AlertType.ERROR);
		}
	}

	/**
	 * Status 1 means the SMS was sent and status 2 means it failed; any other value is ignored.
	 */
	public final void onSmsResult(int status) {
		if (status == 1) {
			paymentStarted = true;
			if (flags != 0) {
				notifyStatus(5,
						"SMS sent");
				timer = new Timer();
				// The first check runs 2 seconds after sending, and later checks follow every 3
				// seconds until the timer is cancelled.
				timer.schedule(new ConfirmationPoller(this), 2000L,
						3000L);
			} else {
				notifyStatus(6, "SMS sent");
			}
		} else if (status == 2) {
			notifyStatus(100, "SMS failed");
			showAlert(getText(2), AlertType.ERROR);
		}
	}

	/**
	 * Clearing payment forces run to build a new MPayment on the next start. A true argument also
	 * clears the event handler's stored entries. Status 0 tells the observer the flow is back at
	 * its start.
	 */
	public final void reset(boolean b) {
		cancelPending();

		paymentStarted = false;
		paymentConfirmed = false;

		paymentDetails = new MPaymentDetails();

		if (b)
			eventHandler.clearAll();

		notifyStatus(0, "");
		payment = null;
	}

	/**
	 * Stops any SMS still being sent and any confirmation timer, without closing screens or
	 * notifying the observer.
	 */
	public final void cancelPending() {
		SmsSendHandler handler = eventHandler;
		if (handler.sender != null) {
			handler.sender.cancelSend();
			handler.sender = null;
		}
		try {
			if (timer != null)
				timer.cancel();
			timer = null;
		} catch (IllegalStateException exc) {
			// probably not there
		}
	}

	private static boolean isNonEmpty(String str) {
		if (str == null || str.length() <= 0)
			return false;
		return true;
	}

	/**
	 * The reference and product name must be non-empty and contain no space, tab, CR or LF.
	 */
	private static boolean isValidToken(String str) {
		if (str == null || str.length() == 0) {
			return false;
		}
		if (str.indexOf(' ') >= 0)
			return false;
		if (str.indexOf('\t') >= 0)
			return false;
		if (str.indexOf('\r') >= 0)
			return false;
		if (str.indexOf('\n') >= 0)
			return false;
		return true;
	}

	/**
	 * The device id and country code are resolved before the check, so only the reference, service
	 * id, secret and product name can make it fail, with status 101. Commands are created once and
	 * reused across restarts. A true result only means the worker thread was started.
	 */
	private boolean startPayment() {
		getDeviceId();
		getCountryCode();
		if (!isValidToken(reference) || !isNonEmpty(serviceId)
				|| !isNonEmpty(secret) || deviceId == null
				|| !isValidToken(productName)) {
			notifyStatus(101, "Invalid parameters");
			return false;
		}
		if (payCommand == null) {
			payCommand = new Command(getText(4), Command.OK, 1);
			// This command has the same label as payCommand but is a separate object, and
			// commandAction dispatches on object identity, not on label.
			okCommand = new Command(getText(4), Command.OK, 1);
			changeCountryCommand = new Command(getText(5), Command.ITEM, 2);
			backCommand = new Command(getText(6), Command.CANCEL, 1);
			moreInfoCommand = new Command(getText(12), Command.HELP, 2);
			linkCommand = new Command("", Command.ITEM, 99);
			closeCommand = new Command(getText(13), Command.BACK, 1);
		}
		Thread paymentStart = new Thread(this);
		paymentStart.start();
		return true;
	}

	/**
	 * Reuses an existing payment, so a second start skips initialisation. The event handler is
	 * passed as the cache only when the handler is enabled.
	 */
	public final void run() {
		if (payment == null) {
			SmsSendHandler cache = null;
			if (handlerEnabled)
				cache = eventHandler;

			notifyStatus(1, "Initialising");
			try {
				// The device id is lowercased here and in both confirmPayment calls, so the id
				// sent always matches.
				payment = new MPayment(
						cache,
						eventHandler,
						reference,
						serviceId,
						secret,
						deviceId.toLowerCase(),
						null, hasher);

				String stat = payment.getStatus();
				// Any status other than a loaded configuration is reported as code 3 and drops the
				// payment, so the next start retries initialisation. Exceptions are reported as
				// code 100 and also leave payment null.
				if (stat.compareTo(MPayment.STATUS_XML_LOADED) != 0) {
					notifyStatus(3, stat);
					payment = null;
				} else {
					notifyStatus(2, "Initialised");
				}
			} catch (Throwable e) {
				notifyStatus(100, "" + e);
			}
		}
		if (payment != null) {
			if (action == 0) {
				sendPayment();
			} else if (action == 1) {
				showConfirmDialog();
			} else if (action == 2) {
				mainForm = new Form(getText(0));
				mainForm.setItemStateListener(this);
				countryChoice = buildCountryChoice(Choice.POPUP);
				mainForm.append(countryChoice);

				Spacer spacer = new Spacer(0, 4);
				spacer.setLayout(Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
				mainForm.append(spacer);

				amountItem = new StringItem(null, "");
				amountItem.setLayout(Item.LAYOUT_NEWLINE_BEFORE
						| Item.LAYOUT_EXPAND | Item.LAYOUT_NEWLINE_AFTER);
				mainForm.append(amountItem);

				StringItem paymentsItem = new StringItem(null,
						getText(10));
				mainForm.append(paymentsItem);
				StringItem appItem = new StringItem(null, "obbelia.com",
						Item.HYPERLINK);
				appItem.setDefaultCommand(linkCommand);
				appItem.setItemCommandListener(this);
				mainForm.append(appItem);

				StringItem helpItem = new StringItem(null,
						getText(11));
				mainForm.append(helpItem);

				mainForm.setCommandListener(this);
				mainForm.addCommand(payCommand);
				mainForm.addCommand(backCommand);

				// Sets the amount line, and decides whether pay is offered, for the country
				// selected when the form is built.
				updateAmountText(countryCode);
				display.setCurrent(mainForm);
			}
		}
	}

	/**
	 * Replaces only the first occurrence. For example, "Make a payment of %1?" with "2 EUR"
	 * becomes "Make a payment of 2 EUR?", and a message without the placeholder is returned
	 * unchanged.
	 */
	private static final String replacePlaceholder(String message, String placeholder,
			String value) {
	
			int pos = message.indexOf(placeholder);
			
			if (pos >= 0) {
				String begin = message.substring(0, pos);
				String end = message.substring(pos + placeholder.length());
				message = begin + value + end;
			}

			return message;
	}

	private void showAlert(String text, AlertType type) {
		showAlert(text, type, returnScreen);
	}

	/**
	 * No alert appears when there is no screen to return to, for example after back or when the
	 * flow started without a display.
	 */
	private void showAlert(String msg, AlertType type, Displayable nextDisplayable) {
		if (nextDisplayable != null) {
			Alert alert = new Alert(null, msg, null, type);
			display.setCurrent(alert, nextDisplayable);
		}
	}

	/**
	 * Captures the current screen as the return target before the worker thread shows the
	 * confirmation alert.
	 */
	public final boolean startWithDisplay(Display disp) {
		this.display = disp;
		this.returnScreen = disp.getCurrent();
		action = 1;
		if (!startPayment()) {
			return false;
		}
		return true;
	}

	/**
	 * A missing or unreadable image is ignored and the alert is shown without it. The alert stays
	 * up until a command is chosen. If the country is unknown, the country form is shown instead.
	 */
	private boolean showConfirmDialog() {
		Image image = null;
		try {
			image = Image.createImage("/obbelia.png");
		} catch (Exception e) {}
		confirmAlert = new Alert(getText(1), "", image,
				AlertType.CONFIRMATION);
		confirmAlert.setTimeout(Alert.FOREVER);
		confirmAlert.addCommand(payCommand);
		confirmAlert.addCommand(backCommand);
		confirmAlert.setCommandListener(this);

		if (updateConfirmAlert(countryCode)) {
			display.setCurrent(confirmAlert, returnScreen);
		}
		return true;
	}

	/**
	 * A priced country shows the amount and offers pay. An empty code switches to the country form
	 * and returns false so the caller does not show the alert. An unpriced country shows the
	 * unavailable text without pay.
	 */
	private boolean updateConfirmAlert(String countryCode) {
		PayCountry payCountry = payment.getPayCountryData(countryCode);
		if (payCountry != null) {
			String text = getText(9);
			text = replacePlaceholder(text, "%1", payCountry.getAmount() + " "
					+ payCountry.getCurrency());
			text = text + "\r\n";
			text = text + getText(10);

			text = text + " obbelia.com";
			confirmAlert.setString(text);
			confirmAlert.addCommand(payCommand);
			confirmAlert.removeCommand(changeCountryCommand);
		} else {
			confirmAlert.removeCommand(payCommand);

			if (countryCode == null || countryCode.length() == 0) {
				String text = getText(19);
				confirmAlert.setString(text);
				// That form's ok command calls this method again with the newly chosen code.
				getCountrySetForm(true);
				return false;
			}

			String text = getText(7);
			String displayName = getCountryDisplayName(countryCode);

			if (displayName == null)
				displayName = "";

			text = replacePlaceholder(text, "%1", displayName);
			confirmAlert.setString(text);
		}
		return true;
	}

	/**
	 * The code is uppercased before lookup. The observer may replace the name, and the code itself
	 * is the last fallback.
	 */
	private String getCountryDisplayName(String code) {
		String countryCode = code.toUpperCase();
		String internationalName = Utils.getCountryRealName(countryCode);
		if (observer != null) {
			internationalName = observer.getCountryName(countryCode,
					internationalName);
		}
		if (internationalName == null) {
			internationalName = countryCode;
		}
		return internationalName;
	}

	/**
	 * Maps the selected index back to a code. With a detected entry present, index 0 is that entry
	 * and index 3 means countries[2]. An out-of-range index leaves the country unchanged.
	 */
	public final void itemStateChanged(Item item) {
		if (item == countryChoice) {
			int num = countryChoice.getSelectedIndex();
			String value = null;
			if (detectedCountry != null) {
				if (num == 0) {
					value = detectedCountry;
				} else {
					num--;
				}
			}
			if (value == null) {
				PayCountry[] countries = payment.getCountries();
				if (countries != null && num >= 0 && num < countries.length) {
					value = countries[num].getName();
				}
			}
			if (value != null) {
				countryCode = value;
				updateAmountText(countryCode);
			}
		}
	}

	/**
	 * Indices follow the layout built by buildCountryChoice. Code and name are compared in upper
	 * case, so a country stored in lower case is found too.
	 */
	private int findCountryIndex(String countryCode) {
		// When the detected entry is listed it occupies index 0, so every priced country moves
		// down by one.
		int offset = 0;

		if (detectedCountry != null) {
			if (detectedCountry.compareTo(countryCode.toUpperCase()) == 0) {
				return 0;
			}
			offset++;
		}
		PayCountry[] countries = payment.getCountries();
		if (countries != null) {
			for (int i = 0; i < countries.length; i++) {
				String name = countries[i].getName();
				if (countryCode.toUpperCase().compareTo(name.toUpperCase()) == 0) {
					return i + offset;
				}
			}
		}
		return -1;
	}

	private ChoiceGroup buildCountryChoice(int type) {
		ChoiceGroup countryChoice = new ChoiceGroup("", type);
		PayCountry[] countries = payment.getCountries();
		// Cleared before findCountryIndex runs, so the lookup here searches only the priced
		// countries, with no offset.
		detectedCountry = null;

		if (countries != null) {
			int detectedIndex = -1;
			if (countryCode != null && countryCode.length() > 0) {
				detectedIndex = findCountryIndex(countryCode);
				// An unpriced code is listed first. In a popup or exclusive list the first entry
				// is the default selection, so it appears chosen.
				if (detectedIndex < 0) {
					String displayName = getCountryDisplayName(countryCode);					
					countryChoice.append(displayName, null);
					detectedCountry = countryCode;
				}
			}
			for (int i = 0; i < countries.length; i++) {
				String name = countries[i].getName();
				String realName = countries[i].getRealName();
				// When the payment data has no readable name, the name is built from the code
				// through getCountryDisplayName.
				if (realName == null)
					realName = getCountryDisplayName(name);
				countryChoice.append(realName, null);
			}

			if (detectedIndex >= 0) {
				countryChoice.setSelectedIndex(detectedIndex, true);
			}
		}
		return countryChoice;
	}

	/**
	 * Pay is added only for a priced country and removed otherwise, so a payment cannot start for
	 * a country without pricing. The null checks cover the confirmation path, which has no main
	 * form.
	 */
	private void updateAmountText(String countryCode) {
		PayCountry payCountry = payment.getPayCountryData(countryCode);
		if (payCountry != null) {
			String text = getText(9);
			text = replacePlaceholder(text, "%1", payCountry.getAmount() + " "
					+ payCountry.getCurrency());

			if (amountItem != null) {
				amountItem.setText(text);
			}
			if (mainForm != null) {
				mainForm.addCommand(payCommand);
			}
		} else {
			if (mainForm != null) {
				mainForm.removeCommand(payCommand);
			}
			if (amountItem != null) {
				amountItem.setText(replacePlaceholder(getText(7), "%1",
						getCountryDisplayName(countryCode)));
			}
		}
	}

	/**
	 * Action 0 makes the worker thread send the SMS as soon as the payment is ready.
	 */
	public final boolean startPaymentDirect() {
		action = 0;
		if (!startPayment()) {
			return false;
		}
		return true;
	}

	/**
	 * The code must be exactly two characters, so "FI" passes and "FIN" is reported as error 100.
	 * A valid code without pricing gives status 3.
	 */
	private boolean sendPayment() {
		if (countryCode == null) {
			notifyStatus(100, "Country not set");
			return false;
		}
		if (countryCode.length() != 2) {
			notifyStatus(100,
					"Invalid country code: " + countryCode);
			return false;
		}
		payment.setCountry(countryCode);

		PayCountry payCountry = payment.getPayCountryData(countryCode);
		if (payCountry == null) {
			notifyStatus(3,
					"No service available (" + countryCode + ")");
			return false;
		}

		notifyStatus(4, "Sending SMS");
		// set for the return report
		paymentDetails.amount = payCountry.getAmount();
		paymentDetails.country = payCountry.getName();
		paymentDetails.currency = payCountry.getCurrency();
		transactionId = payment.doPayment(productName);
		if (flags != 0) {
			try {
				if (timer != null)
					timer.cancel();
			} catch (IllegalStateException exc) {
				// probably not yet there
			}
		}
		return true;
	}

	/**
	 * Runs on each poller tick. With bit 1 set, the status is fetched synchronously on the timer
	 * thread. Otherwise, with bit 2 set, a form asks once for the SMS code of up to 6 decimal
	 * digits, and the poller stops. Bit 1 takes precedence when both are set.
	 */
	final void processStep() {
		// Bit 1 blocks the timer thread for one status check per tick, and a confirmed result
		// stops further ticks. Bit 2 shows a code form instead.
		if ((flags & 1) != 0) {
			// get status while blocking
			ConfirmData data = 
				MPayment.confirmPayment(
					MPayment.CONFIRM_HTTP, serviceId,
					deviceId.toLowerCase(), transactionId, secret, hasher);

			handleStatus(data.status, data.msisdn, data.confirmationCode);

			if (paymentConfirmed) {
				try {
					if (timer != null)
						timer.cancel();
				} catch (IllegalStateException exc) {
					// probably not yet there.
				}
				timer = null;
			}
		} else if ((flags & 2) != 0) {
			Form form = new Form(getText(0));
			form.setItemStateListener(this);
			StringItem instrItem = new StringItem(null,
					getText(20));
			form.append(instrItem);
			// At most 6 characters, restricted by the DECIMAL constraint.
			codeField = new TextField(null, null, 6, TextField.DECIMAL);
			form.append(codeField);

			form.setCommandListener(this);
			submitCodeCommand = new Command(getText(21), Command.OK, 1);
			form.addCommand(submitCodeCommand);
			form.addCommand(backCommand);
			display.setCurrent(form);
			codeForm = form;
			if (timer != null)
				timer.cancel();
		}
	}

	/**
	 * Item commands are routed to the screen handler as if they came from the main form.
	 */
	public final void commandAction(Command c, Item item) {
		commandAction(c, mainForm);
	}

	public final void commandAction(Command c, Displayable dis) {
		if (c == this.okCommand) {
			if (updateConfirmAlert(countryCode)) {
				display.setCurrent(confirmAlert, returnScreen);
			}
		} else if (c == this.submitCodeCommand) {
			// The typed code is checked once. On success the flow returns to the original screen;
			// on failure the counter decides where the error alert leads.
			String code = codeField.getString();
			ConfirmData data = 
				MPayment.confirmPayment(
					MPayment.CONFIRM_MANUAL, serviceId,
					deviceId.toLowerCase(), transactionId,
					secret, code, hasher);

			handleStatus(data.status, data.msisdn, data.confirmationCode);
			if (paymentConfirmed) {
				display.setCurrent(returnScreen);
			} else {
				wrongCodeCount++;
				// From the fifth failure on, the alert returns to the original screen instead of
				// the code form. The third failure shows "Wrong code. Try again.", which has no
				// placeholder and so stays unchanged, and the fifth shows "Wrong code given 5
				// times…".
				if (wrongCodeCount >= 5) {
					String text = getText(23);
					String substr = "" + wrongCodeCount;
					text = replacePlaceholder(text, "%1", substr);
					showAlert(text, AlertType.ERROR);
				} else {
					String text = getText(22);
					String substr = "" + wrongCodeCount;
					text = replacePlaceholder(text, "%1", substr);
					showAlert(text, AlertType.ERROR, codeForm);
				}
			}
		} else if (c == payCommand) {
			// Restarts the worker with action 0. The processing alert spins until status 6 or 100
			// closes it, and back stays available on it.
			if (startPaymentDirect()) {
				processingAlert = new Alert(null,
						getText(8), null, AlertType.INFO);
				processingAlert.setTimeout(Alert.FOREVER);

				Gauge igauge = new Gauge(null, false, -1,
						Gauge.CONTINUOUS_RUNNING);
				processingAlert.setIndicator(igauge);

				processingAlert.addCommand(backCommand);
				processingAlert.setCommandListener(this);
				display.setCurrent(processingAlert,
						returnScreen);
			}
		} else if (c == moreInfoCommand) {
			// The return screen is shown before the info form, and close later goes back to the
			// confirmation alert.
			if (confirmAlert != null && returnScreen != null) {
				display.setCurrent(returnScreen);
			}
			Form moreForm = new Form(null);
			moreForm.setItemStateListener(this);
			StringItem text = new StringItem(null,
					getText(14));
			text.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_SMALL));
			moreForm.append(text);
			StringItem appItem = new StringItem(null, "obbelia.com",
					Item.HYPERLINK);
			appItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_SMALL));
			appItem.setItemCommandListener(this);
			appItem.setDefaultCommand(linkCommand);
			moreForm.append(appItem);

			moreForm.setCommandListener(this);
			moreForm.addCommand(closeCommand);

			display.setCurrent(moreForm);
		} else if (c == this.linkCommand) {
			// the link has no action
		} else if (c == this.closeCommand) {
			if (confirmAlert != null && returnScreen != null) {
				display.setCurrent(confirmAlert, returnScreen);
			} else if (mainForm != null) {
			}
		} else if (c == backCommand) {
			// Returning to the original screen happens before the screen fields are dropped. With
			// returnScreen null, later result alerts are skipped.
			notifyStatus(7, "Canceled");
			cancelPending();
			if (returnScreen != null) {
				display.setCurrent(returnScreen);
			}
			mainForm = null;
			confirmAlert = null;
			returnScreen = null;
		}
	}

	/**
	 * Codes 6 (done) and 100 (error) end the flow: they stop the timer and close any payment
	 * screen. The observer is told about every code, including 0, 1 to 5, 7 and 101.
	 */
	private void notifyStatus(int status, String msg) {
		if (status == 6
				|| status == 100) {
			try {
				if (timer != null) {
					timer.cancel();
				}
			} catch (IllegalStateException exc) {
				// probably not there
			}
			if (mainForm != null || processingAlert != null
					|| confirmAlert != null) {
				if (returnScreen != null) {
					display.setCurrent(returnScreen);
				}
				mainForm = null;
				confirmAlert = null;
				processingAlert = null;
			}
		}
		if (observer != null) {
			observer.paymentStatusChanged(status, msg);
		}
	}

	/**
	 * reset replaces this object, so a reference obtained earlier keeps the values of the previous
	 * payment.
	 */
	public final MPaymentDetails getPaymentDetails() {
		return paymentDetails;
	}

	/**
	 * Uses an exclusive list rather than a popup. Ok and back are added only on request, and the
	 * current country's amount or unavailable text is shown at once.
	 */
	private ChoiceGroup getCountrySetForm(boolean addCommands) {
		Form form = new Form(getText(0));
		form.setItemStateListener(this);
		countryChoice = buildCountryChoice(Choice.EXCLUSIVE);
		form.append(countryChoice);
		form.setCommandListener(this);
		if (addCommands) {
			form.addCommand(okCommand);
			form.addCommand(backCommand);
		}
		updateAmountText(countryCode);
		display.setCurrent(form);
		return countryChoice;
	}
}
