/*
 * Checked exception that carries a numeric error code alongside its message. Codes from 200 to 503
 * match HTTP status numbers, while the 900s mark local failures such as bad XML or JSON, encoding
 * problems, no connection, or missing stored credentials.
 */
package com.alrefen.imcreader.util;

public class DSBException extends Exception
{
	public static final int UNAUTHORISED = 401;
	public static final int EXPIRED_TOKEN = 401;
	public static final int UNAUTHORISED_NO_SUCH_USER = 404;
	public static final int CONNECTION_ERROR = 500;
	public static final int SERVER_ERROR = 503;
	public static final int OK = 200;
	public static final int UNKNOWN_ERROR = 999;
	public static final int MALFORMED_XML_ERROR = 901;
	public static final int ENCODING_ERROR = 902;
	public static final int NO_CONNECTION = 903;
	public static final int NO_STORED_USERNAME = 904;
	public static final int NO_STORED_TOKEN = 905;
	public static final int MALFORMED_JSON_ERROR = 906;
	
	private int errorCode = 0;

	/**
	 * Any int is accepted; the code is stored as given, not checked against the constants above.
	 */
	public DSBException(String message, int code)
	{
		super(message);
		errorCode = code;
	}
	
	public int GetErrorCode()
	{
		return errorCode;
	}
}
