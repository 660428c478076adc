/*
 * Holds a keystore alias together with its X.509 certificate in public fields set by the
 * constructor.
 */
package com.callenor.tcg.clsign;

import java.security.cert.X509Certificate;

public class X509Result  {
    public X509Result(String alias, X509Certificate certificate){
        this.Alias = alias;
        this.Certificate = certificate;
    }
    public String Alias;
    public X509Certificate Certificate;
}
