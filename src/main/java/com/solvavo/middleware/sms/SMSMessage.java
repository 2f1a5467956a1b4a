package com.solvavo.middleware.sms;

import java.io.Serializable;

/**
 * <p>Object representation of a SMS message.
 */
public class SMSMessage implements Serializable {
	
	/**
	 * Plain value holder with no validation. Any field may be null, and SMSHelper expects a
	 * message text to be set before validateMessage is called.
	 */
	private String fromPhoneNo;
	private String toPhoneNo;
	private String phoneModel;
	/**
	 * SMSHelper reads only this text: the first word is the app id, the second the sms code, and
	 * the rest are parameter values, all separated by single spaces.
	 */
	private String messageText;
	private String appURL;
	/**
	 * Stays 0 until setMessageType is called.
	 */
	private int messageType;
	private String smsMessageChannel;
	
	/**
	 * Gets the message text.
	 * @return 
	 */
	public String getMessageText() {
		return messageText;
	}

	/**
	 * Sets the message text.
	 * @param messageText Text message of the SMS.
	 */
	public void setMessageText(String messageText) {
		this.messageText = messageText;
	}

	/**
	 * Gets the phone model.
	 * @return 
	 */
	public String getPhoneModel() {
		return phoneModel;
	}

	/**
	 * Sets the phone model.
	 * @param phoneModel Phone model of the SMS
	 */
	public void setPhoneModel(String phoneModel) {
		this.phoneModel = phoneModel;
	}

	/**
	 * Gets who is the source of the message.
	 * @return phone no or the name of the person giving the data.
	 */
	public String getFromPhoneNo() {
		return fromPhoneNo;
	}

	/**
	 * Sets the from phone no.
	 * @param fromPhoneNo
	 */
	public void setFromPhoneNo(String fromPhoneNo) {
		this.fromPhoneNo = fromPhoneNo;
	}

	/**
	 * Gets the To Mobile Number
	 * @return
	 */
	public String getToPhoneNo() {
		return toPhoneNo;
	}

	/**
	 * Sets the To Mobile Number
	 * @param toPhoneNo
	 */
	public void setToPhoneNo(String toPhoneNo) {
		this.toPhoneNo = toPhoneNo;
	}

	/**
	 * Gets the App URL, which actually identifies a particular app.
	 * @return
	 */
	public String getAppURL() {
		return appURL;
	}

	/**
	 * Sets the app URL.
	 * @param appURL
	 */
	public void setAppURL(String appURL) {
		this.appURL = appURL;
	}

	/**
	 * Gets the message type.
	 * @return
	 */
	public int getMessageType() {
		return messageType;
	}

	/**
	 * Sets the message type.
	 * @param messageType
	 */
	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}
	
	/**
	 * Gets the sms message channel
	 * 
	 * @return sms message channel
	 */
	public String getSMSMessageChannel() {
		return smsMessageChannel;
	}

	/**
	 * Sets the sms message channel
	 * 
	 * @param smsMessageChannel sms message channel
	 */
	public void setSMSMessageChannel(String smsMessageChannel) {
		this.smsMessageChannel = smsMessageChannel;
	}
	
}
