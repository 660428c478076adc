/*
 * Wraps a json-simple JSONObject as a request whose process and subprocess are stored under "name"
 * and "subname". A request is built from those two names, parsed from JSON text, or copied from a
 * Map. It is then read through typed getters with defaults and extended with addProperty before
 * toJSONString serializes it.
 */
package com.callenor.tcg.jscan.message;

import com.callenor.tcg.jscan.process.JInetException;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JInetRequest implements WSMessageInterface {

	private JSONObject JSRequest;

	public static JInetRequest createRequest(String process, String subProcess) throws JInetException {
		JInetRequest jreq = new JInetRequest();
		jreq.JSRequest = new JSONObject();
		if (process != null) {
			jreq.JSRequest.put("name", process);
		}
		if (subProcess != null) {
			jreq.JSRequest.put("subname", subProcess);
		}
		return jreq;
	}

	public static JInetRequest createRequest(String request) throws JInetException {
		JInetRequest jreq = new JInetRequest();
		JSONParser jsparser = new JSONParser();
		try {
			// Top-level JSON that is not an object fails the cast with ClassCastException; only
			// syntax errors become JInetException.
			jreq.JSRequest = (JSONObject) jsparser.parse(request);
		} catch (ParseException ex) {
			throw new JInetException(ex);
		}
		return jreq;
	}

	public static JInetRequest createRequest(Map request) throws JInetException {
		JInetRequest jreq = new JInetRequest();
		jreq.JSRequest = new JSONObject(request);
		return jreq;
	}

	public String process() {
		return property("name", "");
	}

	public String subProcess() {
		return property("subname", "");
	}

	public String property(String key) {
		// Throws ClassCastException if the stored value is not a String.
		return (String) JSRequest.get(key);
	}

	public String property(String key, String defValue) {
		String value = (String) JSRequest.get(key);
		return value == null ? defValue : value;
	}

	public int propertyInt(String key, int defValue) {
		Object objValue = JSRequest.get(key);
		// json-simple parses integral numbers as Long, hence the unboxing to long before
		// narrowing; e.g. 4294967297 becomes 1.
		return objValue == null ? defValue : (int) (long) objValue;
	}

	public long propertyLong(String key, long defValue) {
		Object objValue = JSRequest.get(key);
		return objValue == null ? defValue : (long) objValue;
	}

	public boolean propertyBoolean(String key, boolean defValue) {
		Object objValue = JSRequest.get(key);
		// Non-Boolean values, including the string "true", give the default.
		return objValue instanceof Boolean ? (boolean) objValue : defValue;
	}

	public Object propertyObject(String key) {
		return JSRequest.get(key);
	}

	public void addProperty(String key, String value) {
		JSRequest.put(key, value);
	}

	public void addProperty(String key, int value) {
		JSRequest.put(key, value);
	}

	public void addProperty(String key, Object value) {
		JSRequest.put(key, value);
	}

	@Override
	public String toJSONString() {
		return JSRequest.toJSONString();
	}
}
