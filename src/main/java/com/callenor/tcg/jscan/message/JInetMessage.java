/*
 * Resolves message codes to text, falling back to the given default; the three-argument form
 * appends the option in brackets, e.g. "Failed [x]".
 */
package com.callenor.tcg.jscan.message;

import java.util.Properties;

public class JInetMessage {

	private Properties MessageProperties = new Properties();

	public static String message(String code, String defValue) {
		return new JInetMessage().MessageProperties.getProperty(code, defValue);
	}

	public static String message(String code, String defValue, String option) {
		return new JInetMessage().MessageProperties.getProperty(code, defValue) + " [" + option + "]";
	}
}
