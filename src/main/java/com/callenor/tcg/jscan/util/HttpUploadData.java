package com.callenor.tcg.jscan.util;

import com.callenor.tcg.jscan.JWS;
import com.callenor.tcg.jscan.message.JInetResponse;

import java.io.IOException;

import org.json.simple.parser.ParseException;

import scc.tcg.eas.log.InetLogger;

/**
 * Uploads files to one server's upload URL (built by JInetUtility.send from the JWS).
 */
public class HttpUploadData {

    private InetLogger ILog = InetLogger.create("HttpUploadData");
    private JWS JWSProp;

    public HttpUploadData(JWS jws) {
        JWSProp = jws;
    }

    /**
     * One send, with retry=false as no further attempt follows. An HTTP status other than 200
     * throws from send; a "fail" answer throws here with the server's errmessage.
     */
    public void sendImage(byte[] data, String name, String contentType, String process) throws IOException {
        try {
            JInetResponse jRes = JInetUtility.send(JWSProp, data, name, contentType, process, false, 0);
            if (!jRes.isSuccess()) {
                throw new IOException(jRes.errorMessage());
            }
            ILog.devdebug("sendImage(...)", name + " uploaded");
        } catch (ParseException ex) {
            ILog.exception("sendImage(...)", ex);
            // json-simple's ParseException has no message of its own; toString describes it.
            throw new IOException(ex.toString());
        }
    }
}
