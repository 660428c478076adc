/*
 * Builds and reads JSON responses held in a json-simple JSONObject with "status" set to "success"
 * or "fail", optional "name" and "subname", and on failure "errcode" and "errmessage". Factories
 * create success or failure responses, fromString parses received text, and put adds payload
 * before toJSONString serializes it.
 */
package com.callenor.tcg.jscan.message;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JInetResponse implements WSMessageInterface {

	private JSONObject JSResponse;

	public static JInetResponse fromString(String responseString) throws ParseException {
		JSONParser parser = new JSONParser();
		JInetResponse jres = new JInetResponse();
		// Parse errors propagate as ParseException, and non-object JSON fails the cast.
		jres.JSResponse = (JSONObject) parser.parse(responseString);
		return jres;
	}

	public static JInetResponse createSuccess(String process, String subProcess) {
		return createResponse(process, subProcess, true);
	}

	public static JInetResponse createFail(String process, String subProcess, String code, String defMessage) {
		return createFail(process, subProcess, code, defMessage, null);
	}

	public static JInetResponse createFail(String process, String subProcess, String code, String defMessage, String option) {
		JInetResponse jres = createResponse(process, subProcess, false);
		// Without a code the response is marked fail but carries no error fields. The text comes
		// from JInetMessage with defMessage as default, and a null result becomes the fixed
		// unknown-error text; e.g. code E1, default "Timeout" and option "srv" give errmessage
		// "Timeout [srv]".
		if (code != null) {
			String message = JInetMessage.message(code, defMessage);
			message = message == null ? "Error Unknow" : message;
			if(option != null){
				message = message + " [" + option + "]";
			}
			jres.error(code, message);
		}
		return jres;
	}

	public static JInetResponse createResponse(String process, String subProcess, boolean success) {
		JInetResponse jres = new JInetResponse();
		jres.JSResponse = new JSONObject();
		jres.JSResponse.put("status", success ? "success" : "fail");
		if (process != null) {
			jres.JSResponse.put("name", process);
		}
		if (subProcess != null) {
			jres.JSResponse.put("subname", subProcess);
		}
		return jres;
	}

	public static JInetResponse createResponse(String process, String subProcess) {
		return createResponse(process, subProcess, true);
	}

	public boolean isSuccess() {
		// Needs a status entry; a parsed response without one throws NullPointerException.
		return JSResponse.get("status").equals("success");
	}

	public String errorCode() {
		return (String) JSResponse.get("errcode");
	}

	public String errorMessage() {
		return (String) JSResponse.get("errmessage");
	}

	public Object get(String key) {
		return JSResponse.get(key);
	}

	public void error(String code, String message) {
		JSResponse.put("errcode", code);
		JSResponse.put("errmessage", message);
		// Setting an error always flips status to fail, even on a response created as success.
		JSResponse.put("status", "fail");
	}

	public void put(String key, String value) {
		JSResponse.put(key, value);
	}

	public void put(String key, int value) {
		JSResponse.put(key, value);
	}

	public void put(String key, Object value) {
		JSResponse.put(key, value);
	}

	@Override
	public String toJSONString() {
		return JSResponse.toJSONString();
	}
}
