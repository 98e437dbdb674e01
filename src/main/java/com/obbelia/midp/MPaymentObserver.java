package com.obbelia.midp;

/**
 * Implemented by the program that makes a payment, to follow it and to word its screens.
 */
public interface MPaymentObserver {
	/**
	 * Called on each step: 0 reset, 1 initialising, 2 initialised, 3 no service, 4 sending SMS,
	 * 5 SMS sent and waiting for confirmation, 6 done, 7 canceled, 100 failed, 101 invalid
	 * parameters.
	 */
	void paymentStatusChanged(int status, String message);

	/**
	 * The text to show for message number id, or null to keep defaultText.
	 */
	String getPaymentText(int id, String defaultText);

	/**
	 * The name to show for a country code, or null to show the code; defaultName is the English
	 * name, or null when the code is not known.
	 */
	String getCountryName(String countryCode, String defaultName);
}
