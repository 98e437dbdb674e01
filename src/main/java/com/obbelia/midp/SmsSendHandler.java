package com.obbelia.midp;

import com.renvinor.fortumopay.ApiCallbackReceiver;
import com.renvinor.fortumopay.Cache;
import com.renvinor.fortumopay.MPayment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * The phone's side of a payment: sends the SMS for PaymentFlow, hands status back to it, and keeps
 * downloaded data in an RMS record store.
 */
class SmsSendHandler implements ApiCallbackReceiver, Cache {
	private static final String STORE = "paymentcache";

	private final PaymentFlow flow;
	/** The last send started, until PaymentFlow.cancelPending drops it. */
	Sender sender;

	SmsSendHandler(PaymentFlow flow) {
		this.flow = flow;
	}

	/**
	 * Sends a text SMS on a thread of its own and returns at once; the result comes to
	 * PaymentFlow.onSmsResult: 1 sent, 2 failed.
	 */
	public void sendSMS(String shortCode, String message) {
		// A second call before the first send ends replaces sender, so only the newest send can be
		// canceled through it.
		sender = new Sender(shortCode, message);
		sender.start();
	}

	public void setPaymentStatus(String status, String confirmationCode, String userPhoneNumber) {
		// handleStatus takes the phone number before the confirmation code, the reverse of this
		// callback's order.
		flow.handleStatus(status, userPhoneNumber, confirmationCode);
	}

	public Object getMe() {
		return this;
	}

	/** The handler is not told the request id. */
	public String getRequestId() {
		return null;
	}

	/** The handler is not given the payment. */
	public MPayment getPayment() {
		return null;
	}

	public String get(String id) {
		byte[] record = find(id);
		if (record == null)
			return null;
		try {
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
			in.readUTF();
			// A record cut short fails readFully, and null is returned.
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			return new String(data, "UTF-8");
		} catch (IOException e) {
			return null;
		}
	}

	public boolean exists(String key) {
		return find(key) != null;
	}

	/** Stores data under key, in place of what was stored under it. */
	public void put(String key, String data) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Record layout: the key as writeUTF, then the data's UTF-8 length as an int, then the
			// data bytes. A key over 65535 encoded bytes fails writeUTF, and nothing is stored.
			out.writeUTF(key);
			byte[] text = data.getBytes("UTF-8");
			out.writeInt(text.length);
			out.write(text);
			byte[] record = bytes.toByteArray();

			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			try {
				// Writing over the matching record keeps one record per key.
				int id = findId(rs, key);
				if (id > 0)
					rs.setRecord(id, record, 0, record.length);
				else
					rs.addRecord(record, 0, record.length);
			} finally {
				rs.closeRecordStore();
			}
		} catch (IOException e) {
		} catch (RecordStoreException e) {
		}
	}

	public void clearAll() {
		try {
			RecordStore.deleteRecordStore(STORE);
		} catch (RecordStoreException e) {
			// nothing stored
		}
	}

	private byte[] find(String key) {
		try {
			// Opened with create, so a lookup with no store makes an empty one.
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			try {
				int id = findId(rs, key);
				return id > 0 ? rs.getRecord(id) : null;
			} finally {
				rs.closeRecordStore();
			}
		} catch (RecordStoreException e) {
			return null;
		}
	}

	/** The id of the record stored under key, or 0. */
	private static int findId(RecordStore rs, String key) throws RecordStoreException {
		// Every call scans from id 1. Deleted ids and records without a readable key are skipped,
		// and the first match wins.
		for (int id = 1; id < rs.getNextRecordID(); id++) {
			try {
				byte[] record = rs.getRecord(id);
				if (key.equals(new DataInputStream(new ByteArrayInputStream(record)).readUTF()))
					return id;
			} catch (IOException e) {
			} catch (InvalidRecordIDException e) {
			}
		}
		return 0;
	}

	/** Sends one SMS; once canceled it sends and reports nothing more. */
	final class Sender extends Thread {
		private final String shortCode;
		private final String message;
		/**
		 * Set by the caller's thread and read by the sender's.
		 */
		private volatile boolean canceled;

		Sender(String shortCode, String message) {
			this.shortCode = shortCode;
			this.message = message;
		}

		void cancelSend() {
			canceled = true;
		}

		public void run() {
			int result = 1;
			try {
				MessageConnection conn = (MessageConnection) Connector.open("sms://" + shortCode);
				try {
					TextMessage sms = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
					sms.setPayloadText(message);
					// Cancel is checked last here. Once send begins the SMS goes out, but its
					// result is not reported.
					if (!canceled)
						conn.send(sms);
				} finally {
					conn.close();
				}
			} catch (Exception e) {
				// Any failure, including a wrong message type, reports 2.
				result = 2;
			}
			// A canceled send reports nothing, failure included.
			if (!canceled)
				flow.onSmsResult(result);
		}
	}
}
