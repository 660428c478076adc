/*
 * Obtains RFC 3161 time-stamp tokens for xades4j over HTTP. getTimeStampToken hashes the input
 * with the requested digest and builds a request with a nonce and a certificate request. It POSTs
 * that request through getResponse, checks the status and that the response matches the request,
 * and returns the encoded token with its generation time. getHttpConnection opens the connection
 * directly or through an HTTP proxy, installing proxy credentials when they are given. Connection
 * settings come from a JInetHttpAuthenticationData, which is either injected or built from a bare
 * URL.
 */
package com.callenor.tcg.clsign.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import com.google.inject.Inject;

import org.apache.xml.security.algorithms.MessageDigestAlgorithm;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import scc.tcg.eas.log.InetLogger;

import xades4j.UnsupportedAlgorithmException;
import xades4j.providers.MessageDigestEngineProvider;
import xades4j.providers.TimeStampTokenGenerationException;
import xades4j.providers.TimeStampTokenProvider;

public class JInetTimeStampTokenProvider implements TimeStampTokenProvider {

    InetLogger SLog = InetLogger.create(JInetTimeStampTokenProvider.class.getSimpleName());
    /**
     * Maps xades4j digest URIs to the OIDs that BouncyCastle puts in the request; a URI not listed
     * here gives a null OID.
     */
    private final static Map<String, ASN1ObjectIdentifier> DigestUriToOidMappings = new HashMap<>(6);
    private MessageDigestEngineProvider MessageDigestProvider;
    private JInetHttpAuthenticationData AuthenticationData;
    private TimeStampRequestGenerator RequestGenerator;

    static{
        DigestUriToOidMappings.put(MessageDigestAlgorithm.ALGO_ID_DIGEST_NOT_RECOMMENDED_MD5, TSPAlgorithms.MD5);
        DigestUriToOidMappings.put(MessageDigestAlgorithm.ALGO_ID_DIGEST_RIPEMD160, TSPAlgorithms.RIPEMD160);
        DigestUriToOidMappings.put(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA1, TSPAlgorithms.SHA1);
        DigestUriToOidMappings.put(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA256, TSPAlgorithms.SHA256);
        DigestUriToOidMappings.put(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA384, TSPAlgorithms.SHA384);
        DigestUriToOidMappings.put(MessageDigestAlgorithm.ALGO_ID_DIGEST_SHA512, TSPAlgorithms.SHA512);
    }
    
    /**
     * Used by dependency injection when the signer is configured with this class and a bound
     * JInetHttpAuthenticationData.
     */
    @Inject
    public JInetTimeStampTokenProvider(MessageDigestEngineProvider messageDigestProvider, JInetHttpAuthenticationData httpAuthenticationData) {
        MessageDigestProvider = messageDigestProvider;
        AuthenticationData = httpAuthenticationData;
        RequestGenerator = new TimeStampRequestGenerator();
        // Asks the TSA to include its signing certificate in the token.
        RequestGenerator.setCertReq(true);
    }
    
    public JInetTimeStampTokenProvider(MessageDigestEngineProvider messageDigestProvider, String tsaUrl) {
        MessageDigestProvider = messageDigestProvider;
        // Direct connection to the TSA, without credentials or proxy
        AuthenticationData = new JInetHttpAuthenticationData(tsaUrl, null, null, null, null, null, null);
        RequestGenerator = new TimeStampRequestGenerator();
        RequestGenerator.setCertReq(true);
    }
    
    @Override
    public TimeStampTokenProvider.TimeStampTokenRes getTimeStampToken(byte[] tsDigestInput, String digestAlgUri) throws TimeStampTokenGenerationException {
        // The MessageImprint structure is defined like this:
        //    MessageImprint ::= SEQUENCE  {
        //        hashAlgorithm                AlgorithmIdentifier,
        //        hashedMessage                OCTET STRING  }
        try {        
            // The digest is computed here, so the TSA receives only the hash, never the signed
            // content.
            MessageDigest messageDigest = MessageDigestProvider.getEngine(digestAlgUri);
            byte[] digest = messageDigest.digest(tsDigestInput);
            // System.nanoTime supplies the nonce; the TSA echoes it and validate checks it.
            TimeStampRequest tsRequest = RequestGenerator.generate(DigestUriToOidMappings.get(digestAlgUri), digest, BigInteger.valueOf(System.nanoTime()));
            InputStream responseStream = getResponse(tsRequest.getEncoded());
            TimeStampResponse tsResponse = new TimeStampResponse(responseStream);
            // Only GRANTED and GRANTED_WITH_MODS pass; any other status aborts with the TSA's
            // status text.
            if(!(tsResponse.getStatus() == PKIStatus.GRANTED || tsResponse.getStatus() == PKIStatus.GRANTED_WITH_MODS))
                throw new TimeStampTokenGenerationException("Time stamp token not granted. " + tsResponse.getStatusString());
            // Throws TSPException when the token doesn't answer this request, for instance when it
            // has a different message imprint or nonce.
            tsResponse.validate(tsRequest);
            TimeStampToken tsToken = tsResponse.getTimeStampToken();
            
            return new TimeStampTokenProvider.TimeStampTokenRes(tsToken.getEncoded(), tsToken.getTimeStampInfo().getGenTime());
        } catch (UnsupportedAlgorithmException | IOException | TSPException ex) {
            throw new TimeStampTokenGenerationException(ex.getMessage());
        }      
    }
    
    /**
     * Request properties and setDoOutput must be set before getOutputStream, which connects; after
     * that they can no longer be changed.
     */
    private InputStream getResponse(byte[] encodedRequest) throws TimeStampTokenGenerationException {
        try {
            HttpURLConnection connection = getHttpConnection();
            // These three headers ask caches along the way not to store or reuse the response.
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Expires", "0");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "application/timestamp-query");
            connection.setRequestProperty("Content-length", String.valueOf(encodedRequest.length));

            OutputStream out = connection.getOutputStream();
            out.write(encodedRequest);
            out.flush();

            // getResponseCode sends the request and reads the status line; any non-200 code fails
            // before the body is parsed.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                throw new TimeStampTokenGenerationException(String.format("TSA returned HTTP %d %s",
                        connection.getResponseCode(),
                        connection.getResponseMessage()));
            }
            // The caller parses this stream as a DER TimeStampResp.
            return connection.getInputStream();
        } catch (IOException ex) {
            throw new TimeStampTokenGenerationException("Error when connecting to the TSA", ex);
        }
    }
    
    /**
     * A proxy is used only when both address and port are non-null and not blank; otherwise the
     * connection is direct.
     */
    private HttpURLConnection getHttpConnection() throws IOException {
        SLog.devdebug("getHttpConnection(...)", "TSA Url: " + AuthenticationData.getUrl());
        URL url = new URL(AuthenticationData.getUrl());
        String proxyServer = AuthenticationData.getProxyAddress();
        String proxyPort = AuthenticationData.getProxyPort();
        
        HttpURLConnection conn;
        
        if (proxyServer != null && !proxyServer.trim().equals("") && proxyPort != null && !proxyPort.trim().equals("")) {          
            SLog.devdebug("run()", "User Proxy: " + proxyServer + " port: " + proxyPort);
            // A non-numeric port throws NumberFormatException, which neither this method nor its
            // callers catch.
            Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyServer, Integer.parseInt(proxyPort)));
            
            final String proxyUser = AuthenticationData.getProxyUser();
            final String proxyPassword = AuthenticationData.getProxyPassword();
            // Credentials are installed only when both are non-null; empty strings still count.
            if (proxyUser != null && proxyPassword != null) {
                SLog.devdebug("run()", "Authen Proxy with user and password.");
                // setDefault replaces the authenticator for the whole JVM, so every later
                // connection that needs credentials gets this proxy user and password.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        SLog.info("run()", "Request User/Password Authentication.");
                        return new PasswordAuthentication(proxyUser, proxyPassword.toCharArray());
                    }
                });
            }
            conn = (HttpURLConnection) url.openConnection(proxy);
        } else {
            conn = (HttpURLConnection) url.openConnection();
        }        
        return conn;
    }
    
}
