package com.obbelia.midp;

import java.util.TimerTask;

/**
 * Timer task that runs one confirmation step of a payment on each tick.
 */
final class ConfirmationPoller extends TimerTask {
	private final PaymentFlow flow;

	ConfirmationPoller(PaymentFlow flow) {
		this.flow = flow;
	}

	/**
	 * Runs on the Timer's thread, not the display's event thread.
	 */
	public void run() {
		flow.processStep();
	}
}
