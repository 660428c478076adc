/*
 * Signs document parts with a certificate from the Windows-MY key store (SunMSCAPI provider) and
 * exchanges data with a server through multipart HTTP posts. A JSON query, set by
 * setQueryCertificate or signProcess, selects certificates, and querySignCertificates must find
 * exactly one and load its private key before signDoc runs. signDoc then asks the server for
 * per-part digests and fetches the signer's chain as PKCS#7. It builds an XML signature that
 * carries those digests and a XAdES QualifyingProperties object, and posts it back to be merged.
 * The steps share state through instance fields, and signDoc clears the certificate, key, digest
 * algorithm and blob selection when it ends.
 */
package com.callenor.tcg.clsign;

import com.callenor.tcg.jscan.JWS;
import com.callenor.tcg.jscan.message.JInetRequest;
import com.callenor.tcg.jscan.util.JInetUtility;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.bind.DatatypeConverter;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scc.tcg.eas.log.InetLogger;

import sun.security.pkcs.PKCS7;

public class CLSignDocument {  

    private InetLogger ILog = InetLogger.create("CLSignDocument");
    /**
     * JSR 105 provider class name, read from the jsr105Provider system property; createSignature
     * instantiates it by reflection, so it must name a Provider subclass with a public no-argument
     * constructor.
     */
    public static String PROVIDER_NAME = System.getProperty("jsr105Provider", "org.jcp.xml.dsig.internal.dom.XMLDSigRI");
    public static final String VERSION = "2.50.10 R1 build #2736075265777";
    
    /**
     * Key store type and provider used by openKeyStore; together they open the Windows
     * current-user personal store through SunMSCAPI.
     */
    private String KEY_STORE_TYPE = "Windows-MY"; 
    private String PROVIDER = "SunMSCAPI";    
    private KeyStore AppKeyStore;
    /**
     * Issuer CNs accepted by certificateValid; an empty list accepts any issuer. A non-empty query
     * replaces it with its Trusts array.
     */
    private ArrayList<String> TrustedProvider = new ArrayList();
    /**
     * When true, certificateValid rejects certificates outside their notBefore to notAfter window.
     */
    private boolean ValidDate = true;
    private X509Certificate CertificateUse = null;  
    private String DNPart = "CN";
    private String CertificateAlias;
    /**
     * BlobId and Parts reach the server only when BlobId is non-null and Parts is above zero, as
     * checked in createURLParameter.
     */
    private String BlobId;
    private int Parts; 
    private String Password = null;
    private PrivateKey PrivateKeyUse = null;
    /**
     * Form fields for the XMLRefer request; addMetadata stores every key with a metadata. prefix
     * and a string value.
     */
    private HashMap Metadata; 
    /**
     * Sent as archivetype in mergeSignature when an archive name is set.
     */
    private String SignatureArchiveType = "FCS";
    /**
     * Java digest name such as SHA-256, chosen by algorithmFromCertificate; while it is non-null
     * that method does nothing, which is why signDoc resets it to null.
     */
    private String DigestAlgorithm;
    /**
     * XMLDSig signature method URI; starts as RSA-SHA1 and algorithmFromCertificate overwrites it
     * for recognised certificate algorithms.
     */
    private String SignatureAlgorithm = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    private String SignaturePool = null;
    private String PostUrl;
    /**
     * Charset used to turn request strings into bytes and passed to MultipartUtility.
     */
    private String URLEncode = "UTF-8";
    private String XMLContent;
    /**
     * Qualifying properties written into the XAdES object; createSignature rebuilds it on each
     * call with only SigningTime.
     */
    private HashMap<String, String> SignProperties;
    private String SignatureId;
    /**
     * Document id taken from the docx-refid header of the XMLRefer response; it forms the
     * signature ids and is sent in the merge request.
     */
    private String DocxRefID;
    /**
     * Element name used in the metadata reference XPath; createXmlDocument overwrites it from the
     * metadata-name response header.
     */
    private String MetadataName = "METADATA";
    private String ArchiveName = null;
    /**
     * Parsed certificate query, read by queryCertificates and the output helpers.
     */
    private JSONObject JSONQuery = null;

    /**
     * Creates the map lazily, and a repeated key overwrites the earlier value. Example:
     * addMetadata("title", "Report") stores metadata.title=Report, which createURLParameter posts
     * as a form field of that name.
     */
    public void addMetadata(String key, String value) {
        ILog.devdebug("addMetadata(...)", key + " : " + value);
        if (Metadata == null) {
            Metadata = new HashMap();
        }
        Metadata.put("metadata." + key, value);

    }

    public void setArchiveName(String archName) {
        ArchiveName = archName;
    }

    public void setPostUrl(String url) {
        PostUrl = url;
    }

    /**
     * The long is cast to int, so only values within int range are kept as given.
     */
    public void setParts(long parts) {
        Parts = (int) parts;
    }

    public void setSignaturePool(String pool) {
        SignaturePool = pool;
    }
    
    /**
     * Only the querycertificate mode has an effect, and any other mode is ignored. It takes the
     * request's parameters object as the query directly, without updating TrustedProvider or
     * ValidDate as setQueryCertificate does.
     */
    public void signProcess(JWS jws, JInetRequest jrequest,String mode) {
        switch(mode){
            case "querycertificate":
                 JSONQuery = (JSONObject) jrequest.propertyObject("parameters");
                break;
        }
    }
    
    /**
     * Requires the query to select exactly one certificate; on success it stores that certificate
     * and its private key for signDoc. The key is fetched with a null password, so key access is
     * left to the store provider. Every failure, including the not-found and ambiguous cases
     * thrown here, is rewrapped in a new SignDocumentException.
     */
    public void querySignCertificates() throws SignDocumentException {
        try {
            ArrayList<X509Result> certResult = queryCertificates();
            if (certResult.isEmpty()) {
                // queryCertificates has already thrown if Criteria were absent, so Criteria is
                // non-null here.
                String criteria = ((JSONObject)JSONQuery.get("Criteria")).toJSONString();
                throw new SignDocumentException("Signer certificate not found. [" + criteria + "]");
            }
            if (certResult.size() > 1) {
                String criteria = ((JSONObject)JSONQuery.get("Criteria")).toJSONString();
                throw new SignDocumentException("Signer certificate more than one. [" + criteria + "]");
            }
            CertificateUse = certResult.get(0).Certificate;
            PrivateKeyUse = (PrivateKey) AppKeyStore.getKey(certResult.get(0).Alias, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | SignDocumentException | UnrecoverableKeyException ex) {
            throw new SignDocumentException(ex);
        }
    }
    
    /**
     * Returns the matching certificates, without aliases, in the order the store enumerates
     * aliases.
     */
    public ArrayList<X509Certificate> queryX509Certificates() throws SignDocumentException {
        ArrayList<X509Certificate> certificates = new ArrayList();
        ArrayList<X509Result> results = queryCertificates();
        results.forEach((result) -> {
            certificates.add(result.Certificate);
        });
        return certificates;
    }    
    
    /**
     * Formats the matches through CertificateParser. OutputDate, with Format and Locale keys, sets
     * date formatting when present, and OutputFields selects which fields appear.
     */
    public String queryCertificatesToJSon() throws SignDocumentException{
        CertificateParser certParser = new CertificateParser();
        ArrayList<X509Result> certificates = queryCertificates();
        HashMap<String, String> outputDate = (HashMap) JSONQuery.get("OutputDate");
        if (outputDate != null) {
            certParser.dateOutputFormat(outputDate.get("Format"), outputDate.get("Locale"));
        }
        certParser.setOutputFields((List) JSONQuery.get("OutputFields"));
        return certParser.toJSONString(certificates.toArray(new X509Result[certificates.size()]));
    }
    
    /**
     * Selects and formats as queryCertificatesToJSon does, but returns one map per certificate
     * instead of a JSON string.
     */
    public ArrayList<HashMap> queryCertificatesToListHashMap() throws SignDocumentException{
        CertificateParser certParser = new CertificateParser();
        ArrayList<X509Result> certificates = queryCertificates();
        HashMap<String, String> outputDate = (HashMap) JSONQuery.get("OutputDate");
        if (outputDate != null) {
            certParser.dateOutputFormat(outputDate.get("Format"), outputDate.get("Locale"));
        }
        certParser.setOutputFields((List) JSONQuery.get("OutputFields"));
        return certParser.toListHashMap(certificates.toArray(new X509Result[certificates.size()]));
    }    
    
    /**
     * Parses the query JSON and treats null as {}. An empty query clears the chosen alias and
     * certificate; a non-empty one also sets Trusts (default empty, meaning any issuer) and
     * ValidDate (default true). Example:
     * {"Criteria":{"CN":"Test"},"Operator":"And","SignCertificate":true}. Trusts and ValidDate
     * keep their earlier values after an empty query.
     */
    public void setQueryCertificate(String jsonQuery) throws ParseException {
        if (jsonQuery == null) {
            jsonQuery = "{}";
        }
        JSONParser jsonParser = new JSONParser();
        JSONQuery = (JSONObject) jsonParser.parse(jsonQuery);
        if (JSONQuery.isEmpty()) {
            CertificateAlias = null;
            CertificateUse = null;
        } else {
            // json-simple parses arrays as JSONArray, which extends ArrayList, so a Trusts array
            // of strings fits this cast.
            TrustedProvider = (ArrayList<String>) JSONQuery.getOrDefault("Trusts", new ArrayList());
            ValidDate = (boolean) JSONQuery.getOrDefault("ValidDate", true);
        }
    }

    /**
     * Walks every alias in the store and keeps certificates that pass certificateValid and match
     * the Criteria under Operator. Criteria keys are compared with the subject DN fields from
     * CertificateParser plus Thumbprint, THP and Alias. Example: Criteria {"CN":"Test","O":"Org"}
     * with And keeps only a certificate whose CN is Test and whose O is Org; with Or either match
     * is enough. Store errors are logged, and the matches collected so far are returned.
     */
    private ArrayList<X509Result> queryCertificates() throws SignDocumentException {
        boolean signCertificate = false;
        boolean isMatch = true;
        String operator = "Or";
        JSONObject criteria = new JSONObject();
        String[] keys = null;
        // A query must be set first, by setQueryCertificate or signProcess, and an empty query is
        // rejected.
        if (JSONQuery == null ||  JSONQuery.isEmpty()) {
            throw new SignDocumentException("Certificate query string is null");
        } else {
                // SignCertificate set to true limits results to aliases that hold a private key.
                signCertificate = (boolean) JSONQuery.getOrDefault("SignCertificate",false);
                operator = (String)JSONQuery.getOrDefault("Operator", "Or");  
                criteria = (JSONObject)JSONQuery.get("Criteria");
                if (criteria == null ) {
                    throw new SignDocumentException("Certificate criteria is null");
                } else {
                    Set<String> keySet = criteria.keySet();
                    keys = keySet.toArray(new String[keySet.size()]);
                }
        }
        ArrayList<X509Result> resultCerts = new ArrayList();
        CertificateParser certPar = new CertificateParser();
        try {
            
            ILog.info("queryCertificates()", null);
            if (AppKeyStore == null) {
                openKeyStore();
            }
            
            // Loads the store on every query so the entries reflect its current contents;
            // fixAliases runs after the load so it sees the loaded entries.
            AppKeyStore.load(null, null);
            fixAliases(AppKeyStore);
            Enumeration aliases = AppKeyStore.aliases();
            String name;
            while (aliases.hasMoreElements()) {
                name = (String) aliases.nextElement();
                if (signCertificate  && AppKeyStore.isKeyEntry(name) == false) {
                    continue;
                }
                X509Certificate x509Cert = (X509Certificate) AppKeyStore.getCertificate(name);    
                if (certificateValid(x509Cert) == false) {
                    continue;
                }
                if (keys != null) {
                   HashMap<String,String> certificate = certPar.principaltoHashMap(x509Cert.getSubjectDN());
                   // Thumbprint and THP hold the same value, so either key can be used in
                   // Criteria.
                   String thumbprint = certPar.thumbprint(x509Cert.getEncoded());
                   certificate.put("Thumbprint", thumbprint);
                   certificate.put("THP", thumbprint);
                   certificate.put("Alias", name);
                   for(String key : keys){
                        if (operator.equalsIgnoreCase("Or")) {
                            isMatch = false;
                            // Each criterion is compared with equals, so matching is exact and
                            // case-sensitive, and a field the certificate lacks never matches.
                            if (criteria.getOrDefault(key, "").equals(certificate.get(key))) {
                                isMatch = true;
                                break;
                            }
                        } else if (operator.equalsIgnoreCase("And")) {
                            isMatch = true;
                            if (criteria.getOrDefault(key, "").equals(certificate.get(key)) == false) {
                                isMatch = false;
                                break;
                            }                           
                        }
                   }
                }
                if (isMatch) {
                    resultCerts.add(new X509Result(name, x509Cert));
                }
            }  
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | NoSuchProviderException ex) {
            ILog.exception("queryCertificates()", ex);
        } finally {
            // Clears the alias and DN part selectors whether or not the walk succeeded.
            CertificateAlias = null;
            DNPart = null;
        }
        return resultCerts;
    }

    /**
     * signDoc runs the signing steps in order, each depending on the previous one. The
     * certificate's algorithm fixes the digest, createXmlDocument gets the part digests and
     * DocxRefID from the server, signReferenceHash builds the signature with the fetched chain,
     * and mergeSignature posts it back. Returns {DocId, BlobId, Parts, Size}, with Size staying
     * "0" when the server omits it. The finally block clears the certificate, key, digest
     * algorithm and blob selection, so querySignCertificates must run again before the next call.
     */
    @SuppressWarnings("unused")
	public String[] signDoc() throws SignDocumentException {
        String refId = null;
        String[] params = new String[]{"", "", "", "0"};
        try {

            // Only querySignCertificates sets CertificateUse.
            if (CertificateUse == null) {
                throw new SignDocumentException("Sign Certificate not found");
            }
            algorithmFromCertificate(CertificateUse.getSigAlgName());
            String multiHashString = createXmlDocument();
            ByteArrayOutputStream signatureOut = new ByteArrayOutputStream();
            signReferenceHash(multiHashString, signatureOut);
            HashMap<String, String> resSignature = mergeSignature(signatureOut.toString());
            refId = resSignature.get("DocId");
            params[0] = refId;
            params[1] = resSignature.get("BlobId");
            params[2] = resSignature.get("Parts");
            if (resSignature.get("Size") != null) {
                params[3] = resSignature.get("Size");
            }
            return params;
        } finally {
            ILog.devdebug("signDoc()", "RefId: " + refId);
            CertificateUse = null;
            PrivateKeyUse = null;
            DigestAlgorithm = null;
            setDocument(null, 0);

        }
    }

    /**
     * Selects the stored blob whose parts are referenced; createURLParameter sends it only when
     * blobid is non-null and parts is above zero. signDoc calls it with (null, 0) to clear the
     * selection.
     */
    public void setDocument(String blobid, long parts) {
        ILog.devdebug("setDocument(...)", blobid +"/" + parts );
        BlobId = blobid;
        Parts = (int)parts;
    }

    /**
     * Posts the finished signature as MERGESign together with the server's document id. When an
     * archive name is set it adds archive flags, the archive type and an optional pool; otherwise
     * archivestore is false. An HTTP 200 body goes to parseResponse, and any other status is
     * logged and thrown. The connection is closed in every outcome.
     */
    private HashMap mergeSignature(String signature) throws SignDocumentException {
        MultipartUtility multipart =null;
        try {
            multipart = new MultipartUtility(PostUrl, URLEncode);
            multipart.openConnection();
            multipart.addFormField("signProcess", "MERGESign");
            multipart.addFormField("docid", DocxRefID);
            if (ArchiveName !=null) {
                multipart.addFormField("archiveName", ArchiveName);
                multipart.addFormField("archivestore", "true");
                multipart.addFormField("archivetype", getSignatureArchiveType());
                if (getSignaturePool() != null) {
                    multipart.addFormField("archivepool", getSignaturePool());
                }
            } else {
                multipart.addFormField("archivestore", "false");
            }
            // A random UUID file name gives each upload a distinct name.
            multipart.addFilePart("signature", new ByteArrayInputStream(signature.getBytes(URLEncode)), UUID.randomUUID().toString() + ".xml", "application/xml");
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int httpStatus = multipart.finish(output);
            if (httpStatus == HttpURLConnection.HTTP_OK) {
                return parseResponse(output.toString());
            } else {
                ILog.error("mergeSignature(...)", output.toString()); 
                throw new SignDocumentException("HTTP "+httpStatus+" Merge signature fail");
            }
        } catch (IOException ex) {
            throw new SignDocumentException(ex);
        } finally {
            if (multipart != null){
                multipart.disConnection();
            }
        }
    }
    /**
     * Reads a flat key:value list separated by commas. Example: DocId:d1,BlobId:b2,Parts:3 gives
     * {DocId=d1, BlobId=b2, Parts=3}. Items with no colon or with more than one colon, such as a
     * value that contains a colon, are dropped, and a repeated key keeps its last value.
     */
    private HashMap<String, String> parseResponse(String responseMessage) {
        ILog.devdebug("parseResponse(...)", responseMessage);
        HashMap<String, String> response = new HashMap();
        String[] res = responseMessage.split(",");
        int size = res.length;
        String[] data;
        for (int i = 0; i < size; i++) {
            data = res[i].split(":");
            if (data.length == 2) {
                response.put(data[0], data[1]);
            }
        }
        return response;
    }

    public String getSignaturePool() {
        return SignaturePool;
    }

    public String getSignatureArchiveType() {
        return SignatureArchiveType;
    }

    /**
     * Maps the certificate's Java signature algorithm name to a Java digest name and the matching
     * XMLDSig signature URI. Example: SHA256withECDSA gives SHA-256 and the ecdsa-sha256 URI. It
     * returns at once while DigestAlgorithm is set, and an unlisted name leaves both fields
     * unchanged.
     */
    public void algorithmFromCertificate(String algorithm) {
        if (DigestAlgorithm != null ) {
            return;
        }
        switch (algorithm) {
            case "SHA256withRSA":
                DigestAlgorithm = "SHA-256";
                SignatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
                break;
            case "SHA1withRSA":
                DigestAlgorithm = "SHA-1";
                SignatureAlgorithm = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
                break;
            case "SHA512withRSA":
                DigestAlgorithm = "SHA-512";
                SignatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
                break;
            case "SHA384withRSA":
                DigestAlgorithm = "SHA-384";
                SignatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
                break;
            case "SHA256withECDSA":
                DigestAlgorithm = "SHA-256";
                SignatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
                break;
            case "SHA384withECDSA":
                DigestAlgorithm = "SHA-384";
                SignatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha384";
                break;
            case "SHA512withECDSA":
                DigestAlgorithm = "SHA-512";
                SignatureAlgorithm = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512";
                break;
        }
    }

    public void setXMLContent(String xmlContent) {
        XMLContent = xmlContent;
    }

    /**
     * Requires the key loaded by querySignCertificates. Fetches the signer's chain from the server
     * as PKCS#7; its certificates, any CRLs and the string content of its ContentInfo, used as the
     * signing time, all go into the signature.
     */
    private void signReferenceHash(String multiHashString, ByteArrayOutputStream signatureOut) throws SignDocumentException {
        List<X509CRL> crlList = null;
        try {
            PrivateKey privateKey = PrivateKeyUse;
            if (privateKey == null) {
                throw new SignDocumentException("Signer key not found");
            }
            PublicKey publicKey = CertificateUse.getPublicKey();
            PKCS7 pkcs7 = requestX509Chain(CertificateUse);        
            X509CRL[] crls = pkcs7.getCRLs();
            // CRLs are optional; a null list leaves them out of KeyInfo.
            if (crls != null) {
                crlList = Arrays.asList(crls);
            }
            X509Certificate[] certs = pkcs7.getCertificates();
            String signingTime = pkcs7.getContentInfo().getContent().getGeneralString();
            createSignature(multiHashString, privateKey, publicKey, signingTime, Arrays.asList(certs), crlList, signatureOut);
        } catch (IOException | CertificateEncodingException ex) {
            throw new SignDocumentException(ex);
        }

    }

    /**
     * Builds the signature in a new empty DOM. multiHashString holds entries separated by
     * semicolons, each of the form name:base64-digest. Each well-formed entry becomes a Reference
     * to the whole document (URI "") narrowed by an XPath Filter 2 intersect to its part, and it
     * carries the server-supplied digest. The XAdES object reference follows, then SignedInfo and
     * KeyInfo, and the signed result is serialised into output without an XML declaration.
     */
    private void createSignature(String multiHashString, PrivateKey privateKey, PublicKey publicKey, String signingTime, Collection<X509Certificate> certificates, Collection<X509CRL> crls, OutputStream output) throws SignDocumentException {
        String expression;
        String algorithm;
        String[] hashValues = multiHashString.split(";");
        try {

            // SignatureId and SignProperties are set here because createObject reads both.
            SignatureId = "xmldsig-" + DocxRefID;
            SignProperties = new HashMap();
            SignProperties.put("SigningTime", signingTime);

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder builder = dbf.newDocumentBuilder();
            Document document = builder.newDocument();
            DOMSignContext domSignContext = new DOMSignContext(privateKey, document);
            // The factory comes from the provider class named by PROVIDER_NAME, created by
            // reflection.
            XMLSignatureFactory xSignfactory = XMLSignatureFactory.getInstance("DOM", (Provider) Class.forName(PROVIDER_NAME).newInstance());
            
            // References to the hashed document parts
            ArrayList refitems = new ArrayList();
            
            String[] refValues;
            for (String hashValue : hashValues) {
                refValues = hashValue.split(":");
                if (refValues.length == 2) {
                    // Spaces become underscores and the first character is dropped. Example: the
                    // entry xpart 1:<digest> gives refName part_1, reference id ref-part_1 and
                    // XPath //Document/Attachments/Part[@Id='part_1'].
                    String refName = refValues[0].replace(' ', '_');
                    refName = refName.substring(1);

                    // Only the name metadata targets the metadata element, whose name came from
                    // the server header in createXmlDocument.
                    if (refName.equals("metadata")) {
                        expression = "//Document/" + MetadataName + "[@Id='" + refName + "']";
                    } else {
                        expression = "//Document/Attachments/Part[@Id='" + refName + "']";
                    }
                    
                    // Turns the Java digest name into its DigestMethod URI; for example, SHA-256
                    // becomes DigestMethod.SHA256.
                    algorithm = digestAlgorithm(DigestAlgorithm);
                    ArrayList xpaths = new ArrayList();
                    xpaths.add(new XPathType(expression, XPathType.Filter.INTERSECT));

                    // The last argument supplies the digest computed by the server instead of one
                    // computed from local content.
                    Reference reference = xSignfactory.newReference("",
                            xSignfactory.newDigestMethod(algorithm, null),
                            Collections.singletonList(xSignfactory.newTransform("http://www.w3.org/2002/06/xmldsig-filter2",
                            new XPathFilter2ParameterSpec(xpaths))),
                            null, "ref-" + refName, base64Decode(refValues[1]));
                    refitems.add(reference);
                }
            }
            // QualifyingProperties object
            
            XMLObject xmlObject = createObject(document, xSignfactory, refitems);

            // SignedInfo
            SignedInfo si = xSignfactory.newSignedInfo(
                    xSignfactory.newCanonicalizationMethod("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
                    (C14NMethodParameterSpec) null),
                    xSignfactory.newSignatureMethod(SignatureAlgorithm, null),
                    refitems);

            // KeyInfo carries the public key value and an X509Data holding each chain certificate
            // followed by any CRLs.
            KeyInfoFactory keyInfoFactory = xSignfactory.getKeyInfoFactory();
            KeyValue keyValue = keyInfoFactory.newKeyValue(publicKey);
            ArrayList x509List = new ArrayList();
            if (certificates != null) {
                x509List.addAll(certificates);
            }
            if (crls != null) {
                x509List.addAll(crls);
            }

            // KeyInfo
            X509Data x509Data = keyInfoFactory.newX509Data(x509List);
            ArrayList items = new ArrayList();
            items.add(keyValue);
            items.add(x509Data);
            KeyInfo ki = keyInfoFactory.newKeyInfo(items);

            // <ds:Signature> creation
            XMLSignature signature = xSignfactory.newXMLSignature(si, ki, Collections.singletonList(xmlObject), SignatureId, null);
            // Signing digests the SignedProperties reference and computes the signature value; the
            // part references already hold their digests.
            signature.sign(domSignContext);

            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer serializer = tf.newTransformer();
            serializer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            serializer.transform(new DOMSource(document), new StreamResult(output));

        } catch (ParserConfigurationException | IllegalAccessException | NoSuchAlgorithmException | InvalidAlgorithmParameterException | IOException | MarshalException | KeyException | XMLSignatureException | ClassNotFoundException | InstantiationException ex) {
            throw new SignDocumentException(ex);
        } catch (TransformerConfigurationException ex) {
            throw new SignDocumentException(ex);
        } catch (TransformerException ex) {
            throw new SignDocumentException(ex);
        }
    }
    
    /**
     * Builds the XAdES QualifyingProperties object and appends to refitems a Reference to its
     * SignedProperties element by id, canonicalised with C14N 1.1 and typed as
     * SignatureProperties. It must run before SignedInfo is built, because refitems is passed to
     * newSignedInfo. Example: with SignatureId xmldsig-d1, the object id is xmldsig-d1-object and
     * the reference URI is #xmldsig-d1-signedprops.
     */
    private XMLObject createObject(Document document,XMLSignatureFactory xSignfactory,ArrayList refitems) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, ParserConfigurationException {
        String id = SignatureId + "-object";
        String signedpropId = SignatureId + "-signedprops";
        XMLObject xmlobj = createQualifyingPropertiesObject(document, xSignfactory, SignatureId, id, signedpropId);
        String uri = "#" + signedpropId;
        String algorithm = digestAlgorithm(DigestAlgorithm);
        Transform transform = xSignfactory.newTransform("http://www.w3.org/2006/12/xml-c14n11",(XMLStructure)null);
        String type = "http://www.w3.org/2000/09/xmldsig#SignatureProperties";
        Reference reference = xSignfactory.newReference(uri,
                xSignfactory.newDigestMethod(algorithm, null),
                Collections.singletonList(transform),
                type, SignatureId + "-refobj");
        refitems.add(reference);
        return xmlobj;
    }

    /**
     * Decodes the base64 digest text into raw bytes.
     */
    private byte[] base64Decode(String bstring) throws IOException {
        return DatatypeConverter.parseBase64Binary(bstring);

    }

    /**
     * Converts in both directions. A SHA-1, SHA-256 or SHA-512 DigestMethod URI returns its Java
     * name. Otherwise the DigestAlgorithm field, not the argument, is mapped to its URI, and the
     * argument is returned unchanged when nothing matches. Callers pass DigestAlgorithm, so
     * SHA-256 yields DigestMethod.SHA256. DigestAlgorithm must be non-null once the first three
     * checks fail.
     */
    private String digestAlgorithm(String algorithm) {
        if (algorithm.equals(DigestMethod.SHA1)) {
            return "SHA-1";
        }
        if (algorithm.equals(DigestMethod.SHA256)) {
            return "SHA-256";
        }
        if (algorithm.equals(DigestMethod.SHA512)) {
            return "SHA-512";
        }
        if (DigestAlgorithm.equals("SHA-1")) {
            return DigestMethod.SHA1;
        }
        if (DigestAlgorithm.equals("SHA-256")) {
            return DigestMethod.SHA256;
        }
        if (DigestAlgorithm.equals("SHA-512")) {
            return DigestMethod.SHA512;
        }
        if (DigestAlgorithm.equals("SHA-384")) {
            return DigestMethod.SHA384;
        }
        return algorithm;
    }

    /**
     * Builds one SignatureProperty per SignProperties entry. Each targets #SignatureId and holds
     * an element named by the key with the value as text. The set's id is signprops- followed by
     * DocxRefID.
     */
    private SignatureProperties createSignatureProperties(Document document, XMLSignatureFactory xSignfactory) {
        HashMap<String, String> properties = SignProperties;
        String key;
        String value;
        String target = "#" + SignatureId;
        String id = "signprops-" + DocxRefID;
        ArrayList<SignatureProperty> propList = new ArrayList<>();
        Iterator<String> keys = properties.keySet().iterator();
        while (keys.hasNext()) {
            key = keys.next();
            value = properties.get(key);

            Element signTimeElement = createElement(document, key, null, null);
            signTimeElement.setTextContent(value);
            DOMStructure domStructure = new DOMStructure(signTimeElement);
            SignatureProperty signProperty = xSignfactory.newSignatureProperty(Collections.singletonList(domStructure),
                    target, null);
            propList.add(signProperty);
        }
        return xSignfactory.newSignatureProperties(propList, id);
    }

    /**
     * Creates a namespaced element with prefix:tag only when both prefix and namespace are given;
     * otherwise it creates a plain element named by tag.
     */
    private Element createElement(Document doc, String tag, String prefix, String nsURI) {
        String qName = prefix == null ? tag : prefix + ":" + tag;
        return prefix != null && nsURI != null ? doc.createElementNS(nsURI, qName) : doc.createElement(tag);
    }

    /**
     * Posts the DER-encoded certificate as an X09Chain request. An HTTP 200 body is parsed as
     * PKCS#7, and any other status is logged and thrown. The connection is closed in every
     * outcome.
     */
    private PKCS7 requestX509Chain(X509Certificate certificate) throws IOException, CertificateEncodingException, SignDocumentException {
        MultipartUtility multipart = null;
        try {
            String certFilename = UUID.randomUUID().toString() + ".cer";
            ByteArrayInputStream inputStream = new ByteArrayInputStream(certificate.getEncoded());
            multipart = new MultipartUtility(PostUrl, URLEncode);
            multipart.openConnection();
            multipart.addFormField("signProcess", "X09Chain");
            multipart.addFilePart("certContent", inputStream, certFilename, "application/pkix-cert");
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            final int httpStatus = multipart.finish(outputStream);
            if (httpStatus == HttpURLConnection.HTTP_OK) {
                return new PKCS7(outputStream.toByteArray());
            } else {
                ILog.error("requestX509Chain(...)", "HTTP "+httpStatus+" " + outputStream.toString());
                throw new SignDocumentException("HTTP "+httpStatus+" Retrieve X509 chain fail" );
            }
        } finally {
             if (multipart != null) {
                multipart.disConnection();
             }
        }

    }

    /**
     * Opens the store at most once per instance, through a KeyStore.Builder whose protection asks
     * PWDCallBack for the password.
     */
    private void openKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
        if (AppKeyStore == null) {
            ILog.devdebug("openKeyStore()", null);
            CallbackHandler cbh = new PWDCallBack();
            KeyStore.ProtectionParameter protection = new KeyStore.CallbackHandlerProtection(cbh);
            KeyStore.Builder keystoreBuilder = KeyStore.Builder.newInstance(KEY_STORE_TYPE, Security.getProvider(PROVIDER), protection);
            AppKeyStore = keystoreBuilder.getKeyStore();
        }

    }

    /**
     * First server step of signDoc: posts XMLRefer with the certificate's signature algorithm
     * name, the metadata fields, any XML content and the blob selection. The response body is the
     * semicolon list of name:digest entries used by createSignature, and the docx-refid and
     * metadata-name headers set DocxRefID and MetadataName for the later steps. Needs metadata or
     * XML content and a chosen certificate. IO failures are rethrown with the post URL appended.
     */
    private String createXmlDocument() throws SignDocumentException {
        MultipartUtility multipart = null;
        try {
            if ((Metadata == null || Metadata.isEmpty()) && XMLContent == null) {
                throw new SignDocumentException("No data to sign");
            }
            multipart = new MultipartUtility(PostUrl, URLEncode);
            multipart.openConnection();
            multipart.addFormField("signProcess", "XMLRefer");
            multipart.addFormField("signAlgorithm", CertificateUse.getSigAlgName());
            createURLParameter(multipart);
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            int httpStatus = multipart.finish(bout);
            if (httpStatus == HttpURLConnection.HTTP_OK) {
                String multiHashString = bout.toString();
                if (multiHashString == null) {
                    throw new SignDocumentException("Generate hashvalue fail");
                } else {
                    // The headers are read here, while the connection is still open, before
                    // finally disconnects it.
                    DocxRefID = multipart.getHttpURLConnection().getHeaderField("docx-refid");
                    MetadataName = multipart.getHttpURLConnection().getHeaderField("metadata-name");
                    return multiHashString;
                }
            } else {
                ILog.error("createXmlDocument()", bout.toString());
                throw new SignDocumentException("HTTP "+httpStatus+" Generate hashvalue fail" );
            }
        } catch (IOException ex) {
            ILog.exception("createXmlDocument()", ex);
             throw new SignDocumentException(ex.getMessage() + " [" + PostUrl + "]");
        } finally {
             if (multipart != null) {
                multipart.disConnection();
             }
        }

    }

    /**
     * Adds the metadata fields first, then the XML content as a file part, then the blob
     * selection. Example: BlobId b1 with Parts 2 adds archiveName, blobid=b1 and parts=2, while
     * Parts 0 sends none of these three fields.
     */
    private void createURLParameter(MultipartUtility multipart) throws UnsupportedEncodingException, IOException {
        if (Metadata != null) {
            Iterator<String> keys = Metadata.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                final String value = (String) Metadata.get(key);
                multipart.addFormField(key, value);
            }
        }
        if (XMLContent != null) {
            multipart.addFilePart("xmlContent", new ByteArrayInputStream(XMLContent.getBytes(URLEncode)), UUID.randomUUID().toString() + ".xml", "application/xml");
        }
        if (BlobId != null && Parts > 0) {
            multipart.addFormField("archiveName", ArchiveName);
            multipart.addFormField("blobid", BlobId);
            multipart.addFormField("parts", String.valueOf(Parts));
        }
    }

    // Makes aliases unique in the Windows certificate store when several
    // entries share the same CN and/or alias.
    private void fixAliases(KeyStore keyStore) {
        Field field;
        KeyStoreSpi keyStoreVeritable;
        Collection entries;
        String alias, hashCode;

        // Reads private fields by reflection; a missing field or an access failure is logged and
        // the aliases stay as loaded.
        try {
            // Retrieve the keyStore
            field = keyStore.getClass().getDeclaredField("keyStoreSpi");
            field.setAccessible(true);
            keyStoreVeritable = (KeyStoreSpi) field.get(keyStore);

            // Only the SunMSCAPI MY store is rewritten; other store classes pass through
            // unchanged.
            if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable.getClass().getName())) {
                // Retrieve the entries parameter which contains KeyEntry
                // instances in the "sun.security.mscapi.KeyStore$MY" class.
                field = keyStoreVeritable.getClass().getEnclosingClass().getDeclaredField("entries");
                field.setAccessible(true);
                Object entObject = field.get(keyStoreVeritable);

                if (entObject instanceof HashMap) {
                    HashMap entriesHashMap = (HashMap) entObject;
                    entries = entriesHashMap.values();
                } else if (entObject instanceof Collection) {
                    entries = (Collection) entObject;
                } else {
                    entries = new ArrayList();
                }

                for (Object entry : entries) {
                    // Retrieve the certChain parameter from the KeyEntry instance to
                    // calculate the hash code.
                    field = entry.getClass().getDeclaredField("certChain");
                    field.setAccessible(true);
                    X509Certificate[] certificates = (X509Certificate[]) field.get(entry);
                    // The suffix is the Java hashCode of the first certificate in the chain. For
                    // example, alias Test becomes Test - 12345, so two entries both named Test end
                    // up with distinct aliases when their certificates' hash codes differ.
                    hashCode = Integer.toString(certificates[0].hashCode());

                    // Retrieve the alias parameter in the KeyEntry
                    // instance.
                    field = entry.getClass().getDeclaredField("alias");
                    field.setAccessible(true);
                    alias = (String) field.get(entry);

                    if (!alias.equals(hashCode)) {
                        // The 2 values are different, so we modify the alias by
                        // concatenating the real value and the hash code.
                        field.set(entry, alias.concat(" - ").concat(hashCode));
                    }
                }
            }
        } catch (NoSuchFieldException | SecurityException | IllegalAccessException | IllegalArgumentException ex) {
            ILog.exception("fixAliases(...)", ex);
        }
    }

    /**
     * Applies the Trusts filter to the issuer CN and then, when ValidDate is set, the validity
     * window with both ends inclusive. Example: a certificate whose notAfter is 1000 ms is
     * accepted at time 1000 and rejected at 1001.
     */
    private boolean certificateValid(X509Certificate x509Cert) {
        if (TrustedProvider.size() > 0) {
             // The issuer DN is searched, so Trusts lists issuer common names, matched exactly.
             String caCN = getPartFromDNPlus(x509Cert,x509Cert.getIssuerDN().getName(),"CN"); 
             if (TrustedProvider.contains(caCN) == false) {
                 return false;
             }
        }
        if (ValidDate) {
            long currentDate = System.currentTimeMillis();
            if (currentDate < x509Cert.getNotBefore().getTime() || x509Cert.getNotAfter().getTime() < currentDate) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the SHA-1 thumbprint for Thumbprint, and otherwise the named part of the subject DN.
     */
    private String getPartFromDNPlus(X509Certificate x509Cert, String dnpart) {
        if (dnpart.equals("Thumbprint")) {
            return getThumbPrint(x509Cert);
        }
        String dn = x509Cert.getSubjectDN().getName();
        return getPartFromDN(dn, dnpart);
    }

    
    /**
     * Like the two-argument form, but reads the part from the given DN and uses THP as the
     * thumbprint key.
     */
    private String getPartFromDNPlus(X509Certificate x509Cert, String dn,String dnpart) {
        if (dnpart.equals("THP")) {
            return getThumbPrint(x509Cert);
        }
        return getPartFromDN(dn, dnpart); 
    }

    /**
     * Hex SHA-1 of the DER encoding; returns null if hashing or encoding fails.
     */
    private String getThumbPrint(X509Certificate cert) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] der = cert.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
            return JInetUtility.hexString(digest);
        } catch (NoSuchAlgorithmException  | CertificateEncodingException ex) {
            ILog.exception("getThumbPrint(...)", ex);
            return null;
        }
    }

    /**
     * Returns the value of the first component whose type matches dnpart case-insensitively, or
     * null when dn or dnpart is null or nothing matches. Plus signs become commas first, so
     * multi-valued components are searched too. Example: CN=Test,O=Org with part o returns Org. A
     * component with an empty value is skipped, because its length must exceed the prefix length.
     */
    public String getPartFromDN(String dn, String dnpart) {

        String o;
        String part = null;
        if (dn != null && dnpart != null) {
            dn = dn.replace('+', ',');
            dnpart = dnpart + "=";

            X509NameTokenizer xt = new X509NameTokenizer(dn);
            do {
                if (!xt.hasMoreTokens()) {
                    break;
                }

                o = xt.nextToken();
                if (o.length() > dnpart.length() && o.substring(0, dnpart.length()).equalsIgnoreCase(dnpart)) {
                    part = o.substring(dnpart.length());
                    break;
                }
            } while (true);

        }

        return part;
    }
  
    /**
     * Builds QualifyingProperties with Target #sigId, holding SignedProperties with id
     * signedpropId and one SignedSignatureProperties child per SignProperties entry, giving
     * xades:SigningTime. setIdAttribute registers Id as an ID so the #signedpropId reference
     * resolves during signing. The element is wrapped as an XMLObject with id objectpropId.
     */
    private XMLObject createQualifyingPropertiesObject(Document xmlDocument, XMLSignatureFactory xmlSignatureFactory, String sigId, String objectpropId, String signedpropId) throws ParserConfigurationException {
        Element elementQualifProp = xmlDocument.createElementNS("http://uri.etsi.org/01903/v1.3.2#", "xades:QualifyingProperties");
        elementQualifProp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
        
        Element elementSignedSignatureProperties = xmlDocument.createElement("xades:SignedSignatureProperties");
        Element elementSignedProperties = xmlDocument.createElement("xades:SignedProperties");
        elementSignedProperties.setAttribute("Id", signedpropId);
        elementSignedProperties.setIdAttribute("Id", true);
        HashMap<String, String> properties = SignProperties;
        Iterator<String> keys = properties.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = properties.get(key);
            Element elementTime = xmlDocument.createElement("xades:" + key);
            elementTime.appendChild(xmlDocument.createTextNode(value));
            elementSignedSignatureProperties.appendChild(elementTime);
        }
        elementSignedProperties.appendChild(elementSignedSignatureProperties);
        elementQualifProp.appendChild(elementSignedProperties);
        elementQualifProp.setAttribute("Target", "#" + sigId);

        return xmlSignatureFactory.newXMLObject(Collections.singletonList(new DOMStructure(elementQualifProp)), objectpropId, null, null);
    }
    
    /**
     * Answers key store password requests with a fixed password. It casts each callback to
     * PasswordCallback, so any other callback type throws ClassCastException.
     */
    public class PWDCallBack implements CallbackHandler {

        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            for (Callback callback : callbacks) {
                PasswordCallback pc = (PasswordCallback) callback;
                pc.setPassword("KEYSTORE_PASSWORD".toCharArray());
            }
        }
    }

}
