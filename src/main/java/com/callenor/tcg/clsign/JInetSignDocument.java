/*
 * Picks one signing certificate from the Windows personal certificate store through the SunMSCAPI
 * provider and signs an XML document built from request metadata. signDocument reads the QueryCert
 * map and passes it to queryCertificates. That method opens AppKeyStore lazily, reloads it,
 * renames its aliases with fixAliases, and keeps the certificates that pass certificateValid and
 * match the criteria. The private key is then fetched under the chosen alias. It keys a
 * JInetXMLSignDocument, which signs the DOM from createXMLDocument and writes the result to
 * System.out. AppKeyStore is shared across calls on one instance, and aliases are only read after
 * fixAliases has run.
 */
package com.callenor.tcg.clsign;

import com.callenor.tcg.clsign.xml.JInetXMLSignDocument;
import com.callenor.tcg.clsign.xml.MetadataDoc;
import com.callenor.tcg.jscan.JWS;
import com.callenor.tcg.jscan.message.JInetRequest;
import com.callenor.tcg.jscan.process.JInetException;
import com.callenor.tcg.jscan.util.JInetUtility;

import java.awt.image.RenderedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

import scc.tcg.eas.log.InetLogger;

public class JInetSignDocument {
    private InetLogger ILog = InetLogger.create("JInetSignDocument");
    /**
     * Used as the type attribute of the Part element made by createAttachDocument.
     */
    private final String EncodeType = "base64Binary";
    private KeyStore AppKeyStore;
    /**
     * Handed to PWDCallBack and, as chars, to load in openKeyStore; when null, neither gets a
     * password.
     */
    private String Password = "KEYSTORE_PASSWORD_PLACEHOLDER";
    /**
     * Together with PROVIDER, this selects the Windows personal store through the SunMSCAPI
     * provider in openKeyStore.
     */
    private String KEY_STORE_TYPE = "Windows-MY";
    private String PROVIDER = "SunMSCAPI";
    /**
     * When true, certificateValid rejects certificates outside their validity period.
     */
    private boolean ValidDate = true;
    private ArrayList<String> TrustedProvider = new ArrayList<>();
    
    public static void main(String[] args) throws SignDocumentException, JInetException {
        HashMap req = new HashMap<>();
        HashMap fcb = new HashMap<>();
        fcb.put("1.2.840.113549.1.9.2", "SE000001");
        ArrayList<String> certs = new ArrayList<>();
        certs.add("Example Trust Authority");
        req.put("trustedProviders", certs);
        
        JInetSignDocument jsd = new JInetSignDocument();
        JInetRequest jrequest = JInetRequest.createRequest(req);
        jsd.signDocument(null, jrequest, null);
        
    }
     
    /**
     * The jws and mode arguments are not read; the request must carry a QueryCert map and a
     * SignContent map.
     */
    public void signDocument(JWS jws, JInetRequest jrequest, String mode) throws SignDocumentException {
        char[] password = null;
        HashMap<String, Object> queryCert = (HashMap) jrequest.propertyObject("QueryCert");
        if (queryCert == null){
            throw new SignDocumentException("Query certificate not found");
        }
        ArrayList<CertificateSelected> x509Selecteds = queryCertificates(queryCert); 
        // A query matching zero certificates passes this check and fails at get(0) below with
        // IndexOutOfBoundsException, which the catch clause does not cover.
        if (x509Selecteds.size() > 1){
             throw new SignDocumentException("Signer certificate must be not more than one");
        }
        try {
            // The key is read with a null password, so access relies on the store itself.
            X509Certificate x509Certificate = x509Selecteds.get(0).SelectedCertificate;
            String aliasName = x509Selecteds.get(0).AliasName;
           
            // The alias must be the one returned by queryCertificates, because fixAliases has
            // renamed the store's aliases by then.
            PrivateKey privateKey = (PrivateKey) AppKeyStore.getKey(aliasName,password);
            JInetXMLSignDocument jxdoc = new JInetXMLSignDocument();
            // Keying data must be set before createXMLSignature is called on the same object.
            jxdoc.createKeyingData(privateKey, x509Certificate);
            HashMap<String, Object> signContent = (HashMap) jrequest.propertyObject("SignContent");
            // SignContent must hold a MetaData map, which becomes the body of the document to
            // sign.
            Document xmlDocument = createXMLDocument(signContent);
            // The signed XML goes to standard output, not back to the caller.
            jxdoc.createXMLSignature(xmlDocument, System.out);
        } catch (KeyStoreException | NoSuchAlgorithmException |
                UnrecoverableKeyException | IllegalAccessException |
                InvocationTargetException | IOException | ParserConfigurationException | SAXException ex) {
            throw new SignDocumentException(ex);
        }
    }
    
    /**
     * Starts from an empty DOM and lets MetadataDoc build a root named Document from the MetaData
     * map; BlobID is read but not placed in the result.
     */
    private Document createXMLDocument(HashMap<String, Object> signContent) 
       throws ParserConfigurationException, IllegalAccessException, IllegalArgumentException, 
           InvocationTargetException,IOException, UnsupportedEncodingException, SAXException{
        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        
        HashMap<String,Object> dataContent = (HashMap) signContent.get("MetaData");
        String blobId = (String) signContent.get("BlobID");
        MetadataDoc metadataDoc = MetadataDoc.createMetadataDocFromBean("Document", dataContent);
        metadataDoc.toXMLDocument(document);
        
        return document;
    }
    
    /**
     * Builds a Part element whose Id is the blob id with dots replaced, so a.b.c becomes a_b_c,
     * and whose type is EncodeType.
     */
    private void createAttachDocument(Document document, String blobid){
        Element element = document.createElement("Part");
        element.setAttribute("Id",blobid.replace('.', '_'));
        element.setAttribute("type", EncodeType);
    }
    
    /**
     * Fetches an image with GET and decodes it with ImageIO; any status other than 200 becomes an
     * IOException carrying the status code and message.
     */
    private RenderedImage loadImage(int index) throws IOException{
        String imgUrl  = null;
        URL url = new URL(imgUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("GET");
        int statusCode = connection.getResponseCode();
        if (statusCode == HttpURLConnection.HTTP_OK){
            try (InputStream input = connection.getInputStream()) {
                return ImageIO.read(input);
            }
        }else{
            throw new IOException(statusCode + ": " + connection.getResponseMessage());
        }
      
    }
    
    /**
     * Returns every certificate that passes certificateValid and matches Criteria under Operator
     * (Or or And), paired with its alias after fixAliases; Criteria keys are subject DN attribute
     * names, Thumbprint or alias.
     */
    private ArrayList<CertificateSelected> queryCertificates(HashMap<String, Object> queryCert) throws SignDocumentException{
        // Declared outside the loop and not reset per alias, so with empty Criteria it stays true
        // and every valid certificate is returned.
        boolean isMatch = true;
        String operator = (String) queryCert.get("Operator");
        HashMap<String,String> criteria = (HashMap) queryCert.get("Criteria");
        // A null list here makes certificateValid throw on its size check.
        ArrayList<String> trustedCerts = (ArrayList<String>) queryCert.get("TrustedProviders");
        ArrayList<CertificateSelected> resultCerts = new ArrayList<>();
        CertificateParser certPar = new CertificateParser();
        try{
            Set<String> keySet = criteria.keySet();
            String[] keys = keySet.toArray(new String[keySet.size()]);
            // Opening happens once per instance, but the store is reloaded and its aliases renamed
            // again on every query, so the names enumerated below carry the suffix that
            // signDocument later uses with getKey.
            if (AppKeyStore == null){
                 openKeyStore();
            }
            AppKeyStore.load(null, null);
            fixAliases(AppKeyStore);
            Enumeration<String> aliases = AppKeyStore.aliases();
            while (aliases.hasMoreElements()){ 
                String name = (String)aliases.nextElement();
                X509Certificate x509Cert = (X509Certificate) AppKeyStore.getCertificate(name);
                // The subject DN map also gets a Thumbprint entry from certPar, so criteria can
                // select a certificate by thumbprint as well as by a DN attribute.
                HashMap<String, String> certSubjectDN = certPar.principaltoHashMap(x509Cert.getSubjectDN());
                certSubjectDN.put("Thumbprint", certPar.thumbprint(x509Cert.getEncoded()));
                HashMap<String, String> certIssueDN = certPar.principaltoHashMap(x509Cert.getIssuerDN());

                if (certificateValid(x509Cert, certSubjectDN.get("CN"),certIssueDN.get("CN"), trustedCerts)){
                    if (keys != null){
                        for(String key : keys) {
                             // A matching alias key selects the certificate at once under either
                             // operator, and the keys after it in key-set order are not checked.
                             if (key.equalsIgnoreCase("alias")){
                                 if (criteria.getOrDefault(key,"").equals(name)){
                                     isMatch = true;
                                    break;
                                }
                             }
                            // Or: each key first resets the flag to false, and the first key that
                            // matches breaks with true. For example, with {CN: A, O: B} and a
                            // certificate with CN=A, O=C, the CN key matches. Operator must be
                            // non-null once Criteria has keys.
                            if (operator.equalsIgnoreCase("Or")){
                                isMatch = false;
                                if (key.equalsIgnoreCase("alias")){
                                    if (criteria.getOrDefault(key,"").equals(name)){
                                        isMatch = true;
                                        break;
                                    }
                                } else {
                                    if (criteria.get(key).equals(certSubjectDN.getOrDefault(key,""))){
                                        isMatch = true;
                                        break;
                                    }
                                }
                            }else if(operator.equalsIgnoreCase("And")){
                                // And: the first mismatch breaks with false; only if every key
                                // matches does the flag stay true.
                                isMatch = true;
                                if (key.equalsIgnoreCase("alias")){
                                    if (!criteria.getOrDefault(key,"").equals(name)){
                                        isMatch = false;
                                        break;
                                    }

                                }else {
                                    // A DN attribute missing from the certificate yields null,
                                    // which never equals the criterion, so the certificate is
                                    // rejected.
                                    if (!criteria.getOrDefault(key,"").equals(certSubjectDN.get(key))){
                                        isMatch = false;
                                        break;
                                    }
                                }

                            }
                        }
                    }
                  // Operators other than Or or And leave the flag at its previous value.
                  if (isMatch){
                      resultCerts.add(new CertificateSelected(name, x509Cert));
                  }
                }
                
            }
            return resultCerts;
        }catch(KeyStoreException | IOException | NoSuchAlgorithmException | CertificateException | NoSuchProviderException ex){
            // Keystore failures are logged and rethrown wrapped, so signDocument sees a
            // SignDocumentException.
            ILog.exception("queryCertificates(...)", ex);
            throw new SignDocumentException(ex);
        }
    }
    
    /**
     * Rejects a certificate whose issuer CN is not in a non-empty trusted list, using an exact,
     * case-sensitive match; an empty list skips the trust check.
     */
    private boolean certificateValid(X509Certificate x509Cert, String subjectCN, String issueCN, ArrayList<String> trustedCerts){
        // TrustedCertificate
        if (trustedCerts.size() > 0 ){
             if (!trustedCerts.contains(issueCN)){
                ILog.devdebug("certificateValid(...)", "["+subjectCN+"] not trust.");
                return false;
             }
        }
       
        // ValidateDate
        if (ValidDate){
            long currentDate = System.currentTimeMillis();
            // Both bounds are inclusive: a certificate whose notAfter equals the current
            // millisecond still passes.
            if (currentDate <  x509Cert.getNotBefore().getTime() || x509Cert.getNotAfter().getTime() < currentDate){
                ILog.devdebug("certificateValid(...)", "["+subjectCN+"] was expire.");
                return false;
            }
        }
        
        return true;
    }

    // Appends the certificate hash code to each MSCAPI keystore alias so aliases are distinct
    private void fixAliases(KeyStore keyStore) {
        try {
            Field field;
            try {
                // Reaches the provider SPI behind the public KeyStore through its private
                // keyStoreSpi field; the renaming only applies to the MSCAPI MY store class.
                field = keyStore.getClass().getDeclaredField("keyStoreSpi");
                field.setAccessible(true);
                KeyStoreSpi keyStoreVeritable = (KeyStoreSpi) field.get(keyStore);
                if ("sun.security.mscapi.KeyStore$MY".equals(keyStoreVeritable.getClass().getName())) {
                    field = keyStoreVeritable.getClass().getEnclosingClass().getDeclaredField("entries");
                    field.setAccessible(true);
                    Object entObject = field.get(keyStoreVeritable);
                    Object[] entries;
                    // The entries container may be a map or a collection depending on the runtime,
                    // and anything else is treated as having no entries.
                    if (entObject instanceof HashMap) {
                        HashMap entriesHashMap = (HashMap) entObject;
                        entries = entriesHashMap.values().toArray();
                    } else if (entObject instanceof Collection) {
                        Collection coll = (Collection) entObject;
                        entries = coll.toArray();
                    } else {
                        entries = new Object[0];
                    }
                    int count = entries.length;
                    
                    for (int i = 0; i < count; ++i) {
                        Object entry = entries[i];
                        field = entry.getClass().getDeclaredField("certChain");
                        field.setAccessible(true);
                        X509Certificate[] certificates = (X509Certificate[]) field.get(entry);
                        // Certificate.hashCode derives from the encoded form, so an alias like Ann
                        // whose certificate hashes to 12345 becomes Ann - 12345, and two entries
                        // with the same friendly name get different aliases.
                        String hashCode = Integer.toString(certificates[0].hashCode());
                        field = entry.getClass().getDeclaredField("alias");
                        field.setAccessible(true);
                        String alias = (String) field.get(entry);
                        if (!alias.equals(hashCode)) {
                            field.set(entry, alias.concat(" - ").concat(hashCode));
                        }
                    }
                }
            } catch (NoSuchFieldException ex) {
                // A missing field or denied access is only logged; aliases renamed before the
                // failure keep their new names.
                ILog.exception("fixAliases(...)", ex);
            } catch (SecurityException ex) {
                ILog.exception("fixAliases(...)", ex);
            }
        } catch (IllegalAccessException ex) {
            ILog.exception("fixAliases(...)", ex);
        } catch (IllegalArgumentException ex) {
            ILog.exception("fixAliases(...)", ex);
        }
    }
    
    /**
     * Thumbprint yields the SHA-1 hex of the certificate; any other name is looked up in the
     * subject DN.
     */
    private String getPartFromDNPlus(X509Certificate x509Cert, String dnpart) {
         if (dnpart.equals("Thumbprint")){
             return getThumbPrint(x509Cert);
        }else {
            String dn = x509Cert.getSubjectDN().getName();
            return getPartFromDN(dn, dnpart);
        }
    }
    
    /**
     * Hashes the DER encoding with SHA-1 and hex-encodes it; it returns null after logging if the
     * digest or the encoding is unavailable.
     */
    private String getThumbPrint(X509Certificate cert){
          try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] der = cert.getEncoded();
            md.update(der);
            byte[] digest = md.digest();
          
            return JInetUtility.hexString(digest);
           } catch (NoSuchAlgorithmException | CertificateEncodingException ex) {
              ILog.exception("getThumbPrint(...)", ex);
              return null;
            }
    }
    
    /**
     * Returns the value of the first DN attribute named dnpart, compared case-insensitively, or
     * null when either argument is null or no token matches.
     */
    private String getPartFromDN(String dn, String dnpart) {
        String part = null;
        if (dn == null || dnpart == null) {
            return part;
        } else {
             // Plus signs become commas, so the values in a multi-valued RDN are tokenized
             // separately.
             dn = dn.replace('+', ',');
            dnpart = dnpart + "=";
            X509NameTokenizer tokenizer = new X509NameTokenizer(dn);

            String token;
            // Skips tokens that do not begin with the prefix, and tokens of exactly the prefix
            // length, so an empty value such as O= is never returned. With CN=Ann,O=Org and dnpart
            // o, the token O=Org returns Org.
            do {
                if (!tokenizer.hasMoreTokens()) {
                    return part;
                }

                token = tokenizer.nextToken();
            } while(token.length() <= dnpart.length() || !token.substring(0, dnpart.length()).equalsIgnoreCase(dnpart));

            part = token.substring(dnpart.length());
            return part;
       }
    }
    
    /**
     * Creates the store only when AppKeyStore is null, so repeated calls reuse the same instance.
     */
    private void openKeyStore() throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, NoSuchProviderException {
        char[] password = null;
        if (AppKeyStore == null) {
            ILog.devdebug("openKeyStore()", null);
            CallbackHandler cbh = new PWDCallBack(Password);
            KeyStore.ProtectionParameter protection = new KeyStore.CallbackHandlerProtection(cbh);
            // The store is built with CallbackHandlerProtection, so its password comes through
            // PWDCallBack instead of being passed directly.
            KeyStore.Builder keystoreBuilder = KeyStore.Builder.newInstance(KEY_STORE_TYPE, Security.getProvider(PROVIDER), protection);
            AppKeyStore = keystoreBuilder.getKeyStore();
            if (Password != null){
                password = Password.toCharArray();
            }
            AppKeyStore.load(null, password);
            // Renamed here so the aliases are already distinct right after opening.
            fixAliases(AppKeyStore);
        }
    }
    
    /**
     * Answers password requests with the stored password.
     */
    public class PWDCallBack implements CallbackHandler{
        private String Password;
        public PWDCallBack(String password) {
            this.Password = password;
        }
        @Override
        public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
            for (Callback callback : callbacks) {
                // Every callback is cast to PasswordCallback; with a null Password, none of them
                // is filled.
                PasswordCallback pc = (PasswordCallback)callback;
                if (Password != null)
                    pc.setPassword(this.Password.toCharArray());
            }
        }
    }
    
    /**
     * Pairs the alias that selected a certificate with the certificate itself; as an inner class,
     * it needs an enclosing JInetSignDocument to create it.
     */
    public class CertificateSelected{
        public String AliasName;
        public X509Certificate SelectedCertificate;
        public CertificateSelected(String alias, X509Certificate x509Certificate) {
            AliasName = alias;
            SelectedCertificate = x509Certificate;
         }
    }
}
