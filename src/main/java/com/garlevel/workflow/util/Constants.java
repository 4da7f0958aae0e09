package com.garlevel.workflow.util;

/**
 * Constants class holds all constants used in this project
 */
public class Constants {
	
	
	private Constants() {
		
	}

	/**
	 * The constant FILE_SEPARATOR
	 */
	public static final String FILE_SEPARATOR = System.getProperty("file.separator");
	
	/**
	 * The constant Soket Server Port
	 */
	public static final String SOCKET_SERVER_PORT = System.getenv("SOCKET_SERVER_PORT");	

	public static final String LOGGER_FILE_PATH ="log4j.properties";
	
	public static final String EMPTY_STRING = "";
	public static final String EXCEPTION_MSG ="";
	/**
	 * Returned in place of a reply when a call fails.
	 */
	public static final String FAILURE_CASE ="FAIL";
	/**
	 * Flags are matched against this ignoring case.
	 */
	public static final String TRUE = "true";
	/**
	 * A soapVersion of this value selects SOAP 1.2.
	 */
	public static final String TWO = "2";
	public static final String SUCCESS ="SUCCESS";
	
	
}
