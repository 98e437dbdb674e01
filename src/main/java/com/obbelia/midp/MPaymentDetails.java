package com.obbelia.midp;

/**
 * What is known of a payment: the price sent for and what the server answered.
 */
public class MPaymentDetails {
	/**
	 * Every value, the HTTP status too, is a string and stays null until set.
	 */
	public String amount;
	public String currency;
	public String country;
	public String httpStatus;
	public String msisdn;
	public String confirmationCode;
}
