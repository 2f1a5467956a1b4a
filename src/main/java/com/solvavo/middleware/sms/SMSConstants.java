package com.solvavo.middleware.sms;

/**
 * SMS related Constants
 */
public interface SMSConstants {

	/* Message type Incoming(1)/Outgoing(2) */
	/**
	 * Message type of SMS incoming messages
	 */
	int SMSMESSAGE_TYPE_INCOMING = 1;
	
	/**
	 * Message type of SMS outgoing messages
	 */
	int SMSMESSAGE_TYPE_OUTGOING = 2;
	
	/**
	 * The App Key used to identify the application
	 */
	String SMS_APP_KEY = "appKey";
	
	/**
	 * The special key used to represent space in SMS
	 */
	String SMS_SPACE_KEY = "<SPACE>";
	
	/**
	 * Key for representing Blank Space
	 */
	String SMS_BLANK_KEY = " ";
	
	/**
	 * The character used to separate the Request Keywords
	 */
	String COLON = ":";
	
	/**
	 * Double colon ::
	 */
	String DOUBLE_COLON = "::";
	
	/**
	 * Character to represent new line in the SMS message 
	 */
	String NEW_LINE = "\n";
	
	/**
	 * Special character for Web to give line breaks
	 */
	String WEB_NEW_LINE = "<br/>";
	
	/**
	 * HTML escaped form of the SPACE key
	 */
	String SMS_WEB_SPACE_KEY = "&lt;SPACE&gt;";
	
	/** 
	 * Max Size of SMS Message
	 */
	int SMS_MESSAGE_SIZE = 140;
}
