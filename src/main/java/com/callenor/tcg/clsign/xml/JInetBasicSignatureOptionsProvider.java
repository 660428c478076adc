/*
 * Fixed xades4j options: the signer always embeds the signing certificate and public key in
 * KeyInfo and covers that certificate with the signature.
 */
package com.callenor.tcg.clsign.xml;

import xades4j.providers.BasicSignatureOptionsProvider;

public class JInetBasicSignatureOptionsProvider implements BasicSignatureOptionsProvider {

    @Override
    public boolean includeSigningCertificate() {
       return true;
    }

    @Override
    public boolean includePublicKey() {
       return true;
    }

    @Override
    public boolean signSigningCertificate() {
        return true;
    }

}
