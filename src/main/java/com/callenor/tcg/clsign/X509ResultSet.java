/*
 * Has the same shape as X509Result: a public alias and certificate pair filled by the constructor.
 */
package com.callenor.tcg.clsign;

import java.security.cert.X509Certificate;

public class X509ResultSet {
    public X509ResultSet(String alias, X509Certificate certificate){
        this.Alias = alias;
        this.Certificate = certificate;
    }
    public String Alias;
    public X509Certificate Certificate;
}
