/*
 * Listener contract for a WebSocket link, with open, close, text message and error callbacks, plus
 * resetJWS, which receives a JWS.
 */
package com.callenor.tcg.jscan.process;

import com.callenor.tcg.jscan.JWS;

import javax.websocket.CloseReason;
import javax.websocket.Session;

public interface WSLInterface {

    public void resetJWS(JWS jws);

    public void onOpen(Session session);

    public void onClose(Session session, CloseReason closeReason);

    public void onMessage(String message);

    public void onError(String message);

}
