/*
 * Client contract for a WebSocket connection configured through setters. These cover the endpoint
 * (uuid, protocol, server, port, credentials), an optional proxy with its own credentials, SSL,
 * and a ping check with an interval. refreshConnection and connectionValid take a JWS, and
 * connectionValid also takes a StringBuilder and returns a boolean. close may throw IOException.
 */
package com.callenor.tcg.jscan.process;

import com.callenor.tcg.jscan.JWS;

import java.io.IOException;

public interface WebSocketInterface {

    public void setWSuuid(String uuid);

    public void setWSProtocol(String protocol);

    public void setWSServer(String host);

    public void setWSPort(int port);

    public void setWSUser(String user);

    public void setWSPassword(String password);

    public void setProxyUse(boolean use);

    public void setProxyServer(String host);

    public void setProxyPort(int port);

    public void setProxyUser(String user);

    public void setProxyPassword(String password);

    public void setSSLEnable(boolean sslEnable);

    public void refreshConnection(JWS jws);

    public void close() throws IOException;

    public boolean connectionValid(JWS jws, StringBuilder rBuffer);

    public void setEnable(boolean enable);

    public void setChkPing(boolean chkPing);

    public void setPingInterval(long pingInterval);

    public boolean isOpen();

    public void sendMessage(String message);
}
