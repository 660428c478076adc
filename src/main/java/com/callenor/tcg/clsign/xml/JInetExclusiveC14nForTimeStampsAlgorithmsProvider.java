/*
 * Supplies xades4j with a SHA-1, SHA-256 or SHA-512 digest URI chosen from a JCA digest name, plus
 * exclusive canonicalization for the signature and the time-stamp properties. The constructor
 * fixes the digest once. Each getSignatureAlgorithm call then recomputes the signature method URI
 * from that digest and the key algorithm, so the instance holds mutable state shared between those
 * calls.
 */
package com.callenor.tcg.clsign.xml;

import org.w3c.dom.Node;

import xades4j.algorithms.Algorithm;
import xades4j.algorithms.ExclusiveCanonicalXMLWithoutComments;
import xades4j.algorithms.GenericAlgorithm;
import xades4j.providers.impl.DefaultAlgorithmsProviderEx;

public class JInetExclusiveC14nForTimeStampsAlgorithmsProvider extends DefaultAlgorithmsProviderEx {

    /**
     * These are the defaults kept when the constructor receives a name it doesn't match: the
     * digest stays SHA-256 and the signature stays RSA-SHA256.
     */
    private String DigestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";
    private String SignAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";

    /**
     * The digest name must not be null, since switching on a null string throws
     * NullPointerException.
     */
    public JInetExclusiveC14nForTimeStampsAlgorithmsProvider(String digestAlgorithm) {
        setDigestAlgorithm(digestAlgorithm);
    }
    
    @Override
    public Algorithm getCanonicalizationAlgorithmForTimeStampProperties() {
        // Lists ds and xades as inclusive namespace prefixes, so those declarations stay in the
        // canonical form of time-stamped properties even where they are not visibly used.
        return new ExclusiveCanonicalXMLWithoutComments(new String[]{"ds", "xades"});
    }
    
    @Override
    public Algorithm getCanonicalizationAlgorithmForSignature() {
        return new ExclusiveCanonicalXMLWithoutComments(new String[0]);
    }
    
    @Override
    public String getDigestAlgorithmForTimeStampProperties() {
        return DigestAlgorithm;
    }
    
    @Override
    public String getDigestAlgorithmForReferenceProperties() {
        return DigestAlgorithm;
    }
    
    @Override
    public String getDigestAlgorithmForDataObjsReferences() {
        return DigestAlgorithm;
    }
    
    @Override
    public Algorithm getSignatureAlgorithm(String keyAlgorithmName) {
        // Rewrites SignAlgorithm before building the result; for example, a SHA-512 instance asked
        // for DSA returns the dsa-sha512 URI.
        signAlgorithm(keyAlgorithmName); 
        return new GenericAlgorithm(SignAlgorithm, new Node[0]);
    }
    
    private void signAlgorithm(String keyAlgorithmName) {
        // SHA-1, SHA-256 and SHA-512 are paired with RSA or DSA here. For another key type,
        // SignAlgorithm keeps its earlier value, e.g. SHA-1 keeps rsa-sha1.
        if(DigestAlgorithm.equals("http://www.w3.org/2001/04/xmlenc#sha256") ) {
            switch (keyAlgorithmName) {
                case "RSA":
                    SignAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
                    break;
                case "DSA":
                    SignAlgorithm = "http://www.w3.org/2009/xmldsig11#dsa-sha256";
                    break;
            }
        } else if(DigestAlgorithm.equals("http://www.w3.org/2001/04/xmlenc#sha512") ) {
            switch (keyAlgorithmName) {
                case "RSA":
                    SignAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
                    break;
                case "DSA":
                    SignAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#dsa-sha512";
                    break;
            }
        } else if(DigestAlgorithm.equals("http://www.w3.org/2000/09/xmldsig#sha1") ) {
            switch (keyAlgorithmName) {
                case "RSA":
                    SignAlgorithm = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
                    break;
                case "DSA":
                    SignAlgorithm = "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
                    break;
            }
        }

    }
    
    /**
     * SHA-512 sets only the digest, leaving SignAlgorithm at rsa-sha256 until
     * getSignatureAlgorithm maps it; an unmatched name changes nothing.
     */
    private void setDigestAlgorithm(String algorithm) {
        switch (algorithm) {
            case "SHA-1":
                DigestAlgorithm = "http://www.w3.org/2000/09/xmldsig#sha1";
                SignAlgorithm = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
                break;
            case "SHA-256":
                DigestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha256";
                SignAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
                break;
            case "SHA-512":
                DigestAlgorithm = "http://www.w3.org/2001/04/xmlenc#sha512";
                break;
        }
    }
    
}
