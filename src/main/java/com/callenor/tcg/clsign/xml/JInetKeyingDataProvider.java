/*
 * Hands xades4j the private key and certificate chain to sign with, both given through
 * initialSigningStore; until that call both getters return null.
 */
package com.callenor.tcg.clsign.xml;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import xades4j.providers.KeyingDataProvider;
import xades4j.providers.SigningCertChainException;
import xades4j.providers.SigningKeyException;
import xades4j.verification.UnexpectedJCAException;

public class JInetKeyingDataProvider implements KeyingDataProvider {

    private PrivateKey SigningKey;
    private List<X509Certificate> CertificateChain;
    private String AliasName = "le-0a1c5b03-65c8-4076-a9e5-31e4d5eb15bc";
    private String KeyStorePassword = "password";
    private KeyStore KeystoreData;

    public static void main(String[] args) throws Exception{
        JInetKeyingDataProvider jkey = new JInetKeyingDataProvider();
        List<X509Certificate> certs = jkey.getSigningCertificateChain();
        certs.stream().forEach(cert -> System.out.println(cert.getSubjectDN().getName()));
        System.out.println(jkey.getSigningKey(null));
    }
    
    /**
     * Stores the references as passed; JInetXMLSignDocument passes a one-element chain holding
     * only the signing certificate.
     */
    public void initialSigningStore(PrivateKey privateKey, List<X509Certificate> certificateChain) {
        SigningKey = privateKey;
        CertificateChain = certificateChain;
    }
    
    @Override
    public List<X509Certificate> getSigningCertificateChain() throws SigningCertChainException, UnexpectedJCAException {
        return CertificateChain;
    }

    /**
     * The certificate argument is ignored: the same stored key is returned for any certificate,
     * including the null that main passes.
     */
    @Override
    public PrivateKey getSigningKey(X509Certificate xc) throws SigningKeyException, UnexpectedJCAException {
        return SigningKey;
    }
    
}
