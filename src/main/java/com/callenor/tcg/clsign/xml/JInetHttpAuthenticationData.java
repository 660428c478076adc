/*
 * Holds a TSA URL with its user and password, plus optional HTTP proxy host, port and credentials;
 * there are no setters, so the values are fixed at construction.
 */
package com.callenor.tcg.clsign.xml;

public class JInetHttpAuthenticationData {

    private String Url;
    private String User;
    private String Password;
    private String ProxyAddress;
    private String ProxyUser;
    private String ProxyPassword;
    private String ProxyPort;
    
    /**
     * The argument order puts proxyPort before proxyUser. Any value may be null; the time-stamp
     * provider ignores the proxy when the address or port is null or blank.
     */
    public JInetHttpAuthenticationData(String url, String user, String password, String proxyAddress, String proxyPort, String proxyUser, String proxyPassword) {
        Url = url;
        User = user;
        Password = password;
        ProxyAddress = proxyAddress;
        ProxyPort = proxyPort;
        ProxyUser = proxyUser;
        ProxyPassword = proxyPassword;
    }
    
    public String getUrl() {
        return Url;
    }

    public String getUser() {
        return User;
    }

    public String getPassword() {
        return Password;
    }

    public String getProxyAddress() {
        return ProxyAddress;
    }

    public String getProxyUser() {
        return ProxyUser;
    }

    public String getProxyPassword() {
        return ProxyPassword;
    }

    public String getProxyPort() {
        return ProxyPort;
    }
    
}
