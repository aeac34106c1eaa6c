/*
 * Stand-in for the phone's SMS radio: the text and binary messages that SmsConnection carries.
 */
package smsradio;

import java.util.Date;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.TextMessage;

abstract class SmsMessage implements Message {
	private String address;
	private Date timestamp;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Date getTimestamp() {
		return timestamp;
	}

	/** The message as it arrives: same payload, the given address, stamped now. */
	abstract SmsMessage copy(String address);

	final SmsMessage arrived(String address) {
		this.address = address;
		this.timestamp = new Date();
		return this;
	}

	static final class Text extends SmsMessage implements TextMessage {
		private String text;

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}

		SmsMessage copy(String address) {
			Text message = new Text();
			message.text = text;
			return message.arrived(address);
		}
	}

	static final class Binary extends SmsMessage implements BinaryMessage {
		private byte[] data;

		public byte[] getPayloadData() {
			return data;
		}

		public void setPayloadData(byte[] data) {
			this.data = data;
		}

		SmsMessage copy(String address) {
			Binary message = new Binary();
			message.data = data == null ? null : (byte[]) data.clone();
			return message.arrived(address);
		}
	}
}
