/*
 * Checks the JSON form of requests and responses. Requests are built from text, from a map or from
 * a process name, and read back through typed property getters that fall back to a given default.
 * Responses are built as success or fail, written with toJSONString and parsed again with
 * fromString, so several assertions see the parsed object rather than the one that was built.
 */
package com.callenor.tcg.jscan.message;

import static org.junit.jupiter.api.Assertions.*;

import com.callenor.tcg.jscan.process.JInetException;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

// Request and response JSON: JInetRequest and JInetResponse
class JInetMessageJsonTest {

    @Test
    void requestFromTextReadsTypedPropertiesWithDefaults() throws Exception {
        // Page 7 fits an int, but size 6000000000 is above Integer.MAX_VALUE (2147483647) and can
        // only be read with propertyLong; flag holds the string "true", not a JSON boolean.
        JInetRequest req = JInetRequest.createRequest(
                "{\"name\":\"scanner\",\"subname\":\"scanadd\",\"wcid\":\"W1\",\"page\":7,\"size\":6000000000,\"duplex\":true,\"flag\":\"true\"}");
        assertEquals("scanner", req.process());
        assertEquals("scanadd", req.subProcess());
        assertEquals("W1", req.property("wcid", "x"));
        assertEquals("x", req.property("none", "x"));
        assertNull(req.property("none"));
        assertEquals(7, req.propertyInt("page", 0));
        assertEquals(3, req.propertyInt("none", 3));
        assertEquals(6000000000L, req.propertyLong("size", 0));
        assertEquals(9L, req.propertyLong("none", 9));
        assertTrue(req.propertyBoolean("duplex", false));
        assertFalse(req.propertyBoolean("flag", false), "a string is not a boolean");
        assertTrue(req.propertyBoolean("none", true));
    }

    @Test
    void requestFromMapOrNamesAndBadText() throws Exception {
        HashMap<String, Object> map = new HashMap<>();
        map.put("name", "printer");
        map.put("subname", "printdocument");
        JInetRequest fromMap = JInetRequest.createRequest(map);
        assertEquals("printer", fromMap.process());
        assertEquals("printdocument", fromMap.subProcess());

        // The name-only request is written with toJSONString and parsed again, so page 2 must
        // survive as a JSON number for propertyInt to read it back.
        JInetRequest named = JInetRequest.createRequest("upload", null);
        named.addProperty("page", 2);
        JInetRequest back = JInetRequest.createRequest(named.toJSONString());
        assertEquals("upload", back.process());
        assertEquals("", back.subProcess(), "missing subname reads empty");
        assertEquals(2, back.propertyInt("page", 0));

        // Truncated text is expected to raise the checked JInetException.
        assertThrows(JInetException.class, () -> JInetRequest.createRequest("{\"name\":"));
    }

    @Test
    void responseSuccessAndFailRoundTrip() throws Exception {
        // A success response keeps name and subname through the round trip and carries no error
        // code.
        JInetResponse ok = JInetResponse.fromString(JInetResponse.createSuccess("scanner", "scanadd").toJSONString());
        assertTrue(ok.isSuccess());
        assertEquals("scanner", ok.get("name"));
        assertEquals("scanadd", ok.get("subname"));
        assertNull(ok.errorCode());

        JInetResponse fail = JInetResponse.fromString(
                JInetResponse.createFail("scanner", "scanadd", "E1", "Timeout", "COM1").toJSONString());
        assertFalse(fail.isSuccess());
        assertEquals("E1", fail.errorCode());
        // A fourth detail argument is appended to the message in square brackets, so "Timeout" and
        // "COM1" give "Timeout [COM1]".
        assertEquals("Timeout [COM1]", fail.errorMessage());

        assertEquals("Timeout", JInetResponse.createFail("p", "s", "E1", "Timeout").errorMessage());
        // A null message becomes the fixed text "Error Unknow". A null error code leaves both
        // errorCode and errorMessage null and drops the given message, but the response is still
        // marked failed.
        assertEquals("Error Unknow", JInetResponse.createFail("p", "s", "E2", null).errorMessage());
        JInetResponse bare = JInetResponse.createFail("p", "s", null, "ignored");
        assertFalse(bare.isSuccess());
        assertNull(bare.errorCode());
        assertNull(bare.errorMessage());
    }

    @Test
    void errorTurnsSuccessIntoFail() throws Exception {
        JInetResponse res = JInetResponse.createSuccess("scanner", "scanadd");
        // Calling error on a success response turns its status to fail and stores the code and
        // message, and both survive the round trip.
        res.error("E9", "broken");
        JInetResponse back = JInetResponse.fromString(res.toJSONString());
        assertFalse(back.isSuccess());
        assertEquals("E9", back.errorCode());
        assertEquals("broken", back.errorMessage());
    }
}
