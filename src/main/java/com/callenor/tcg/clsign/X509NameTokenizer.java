package com.callenor.tcg.clsign;

/**
 * Walks the parts of a distinguished name, e.g. "CN=Ann, O=X" gives "CN=Ann" then "O=X". The
 * splitting (quotes, backslash escapes) is BouncyCastle's; each part comes back trimmed.
 */
public class X509NameTokenizer extends org.bouncycastle.asn1.x509.X509NameTokenizer {

    public X509NameTokenizer(String dn) {
        super(dn);
    }

    /**
     * BouncyCastle keeps the blank after the comma (" O=X"); callers compare from the first
     * character, so it is trimmed here.
     */
    @Override
    public String nextToken() {
        String token = super.nextToken();
        return token == null ? null : token.trim();
    }
}
