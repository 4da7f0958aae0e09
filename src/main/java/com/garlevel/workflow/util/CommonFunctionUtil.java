package com.garlevel.workflow.util;

/**
 * CommonFunctionUtil class holds the helper functions shared in this project
 */
public class CommonFunctionUtil {

	/**
	 * Only static helpers live here; the private constructor blocks instances.
	 */
	private CommonFunctionUtil() {

	}

	/**
	 * Returns true for a string that is not null and not blank
	 */
	public static boolean isValidStr(String str) {
		return str != null && !str.isBlank();
	}
}
