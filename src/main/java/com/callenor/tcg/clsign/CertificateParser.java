package com.callenor.tcg.clsign;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import scc.tcg.eas.log.InetLogger;

public class CertificateParser {
	
	 private InetLogger ILog = InetLogger.create("CertificateParser");
	 private SimpleDateFormat DateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z Z",Locale.ENGLISH);
	 private List<String> OutputFields = new ArrayList<>();
	 
	public static void main(String[] args) throws Exception{

		CertificateParser cp = new CertificateParser(); 		
		X509Certificate x509Cert = cp.loadCertificate("D:\\TempNotes\\001_PKI\\excerts\\ca-2.txt.cer");
		String json = cp.toJSONString(null,x509Cert);
		System.out.println(json);



	      JSONParser jp = new JSONParser();
	      JSONObject js = (JSONObject) jp.parse("{\"Certificates\":\"1234\"}");
	      System.out.println(js.get("Certificates"));    
		
		
		
	}		
	
	
	public CertificateParser()
	{
		String[] fields = {"Version","SerialNumber","SigAlgName","IssueDN","NotBefore","NotAfter","SubjectDN","Thumbprint"};
		// Default output fields when setOutputFields is never called.
		OutputFields = new ArrayList<>(Arrays.asList(fields));
	}
	
	/** Set date output format and locale. Default is "yyyy-MM-dd HH:mm:ss z Z" format and English Locale
	 * 
	 * @param format String
	 * @param locale String
	 */
	public void dateOutputFormat(String format,String locale)
	{
	
		 if (format == null) format = "yyyy-MM-dd HH:mm:ss z Z";
		 Locale dateLocale;
		 if (locale == null)
		 {
			 dateLocale = Locale.ENGLISH; 				 
		 } else
		 {
			// The same code is used as language and country, so "de" becomes de_DE. A null locale
			// falls back to English.
			dateLocale = new Locale(locale.toLowerCase(), locale.toUpperCase());			 
		 }
		 DateFormat = new SimpleDateFormat(format,dateLocale);		
		 
		
	}
	
	/** Set output fields, possible values 
	 * Alias,Version,SerialNumber,SigAlgName,SigAlgOID,NotAfter,NotBefore,SubjectDN,IssueDN,KeyUsage,
	 * ExtendedKeyUsage,Thumbprint,PublicKey
	 * 
	 * @param fields 
	 */
	public void setOutputFields(List<String> fields)	 
	{
		// The list is kept by reference, so later changes by the caller affect output. A null list
		// keeps the current fields.
		if (fields != null) OutputFields = fields;
	}
	
	/**Returns a JSON String for a certificate. Return JSON structure like below
	 * { "Certificates": [ {certificatefield1 = value1,certificatefield2 = value2},
	 * 				{same as above for another certificate},
	 * 			    ] };
	 * @param alias String
	 * @param certificate X509Certificate
	 * @return JSON String
	 */
	public String toJSONString(String alias,X509Certificate certificate)
	{
		// Wraps the single certificate so the output has the same "Certificates" array form as the
		// multi-certificate version.
		return toJSONString(new X509Result[]{new X509Result(alias, certificate)});
	}	
	
	/**Returns a JSON String for a certificates. Return JSON structure like below
	 * { "Certificates": [ {certificatefield1 = value1,certificatefield2 = value2},
	 * 				{same as above for another certificate},
	 * 			    ] };
	 * @param certificates X509Result[]
	 * @return JSON String
	 */
	public String toJSONString(X509Result[] certificates)
	{
		
		ArrayList certificatesMap = toListHashMap(certificates);						 
		HashMap certs = new HashMap();		
		certs.put("Certificates",certificatesMap);
		
		JSONObject jsonObj= new JSONObject(certs);
		return jsonObj.toJSONString();
	}
	
	/**Returns a ArrayList of HashMap for a certificates, one map of the output fields per certificate.
	 * @param certificates X509Result[]
	 * @return ArrayList
	 */
	public ArrayList<HashMap> toListHashMap(X509Result[] certificates)
	{
		ArrayList<HashMap> certificatesMap = new ArrayList<>();

		try {
			// The zone is reset to the JVM default on every call, so dates always print in local
			// time, whatever format dateOutputFormat set. This instance's SimpleDateFormat is
			// shared state, so one parser must not be used from several threads at once.
			DateFormat.setTimeZone(TimeZone.getDefault());
			for (X509Result x509Result: certificates) 
			{
				X509Certificate certificate = x509Result.Certificate;
				HashMap<String,Object> certificateMap = new HashMap<String, Object>();				
				// Unknown field names are ignored, and a repeated name just overwrites the same
				// key. Each certificate yields one map holding only the requested fields.
				for(String field:OutputFields)
				{
					switch(field)
					{
						case "Alias"	: certificateMap.put("Alias", x509Result.Alias);
								  		  break;
						case "Version"  : certificateMap.put("Version", certificate.getVersion());
										  break;
						// Hex without leading zeros, so a serial of 255 becomes "ff".
						case "SerialNumber"  :  certificateMap.put("SerialNumber", certificate.getSerialNumber().toString(16));
										  break;
						case "SigAlgName"  : certificateMap.put("SigAlgName", certificate.getSigAlgName());
										  break;
						case "SigAlgOID"  : certificateMap.put("SigAlgOID", certificate.getSigAlgOID());
										  break;
						case "NotAfter"  : String notAfterDate =  DateFormat.format(certificate.getNotAfter());
							               certificateMap.put("NotAfter", notAfterDate);								
										 break;
						case "NotBefore"  :  String notBeforeDate =  DateFormat.format(certificate.getNotBefore());
								               certificateMap.put("NotBefore", notBeforeDate);									
										 break;
						case "SubjectDN"  : HashMap<String, String> subjectDN = principaltoHashMap(certificate.getSubjectDN());
										    certificateMap.put("SubjectDN", subjectDN);
										 break;
						case "IssueDN"  : HashMap<String, String> issueDN = principaltoHashMap(certificate.getIssuerDN());
										   certificateMap.put("IssueDN", issueDN);
										 break;
						case "KeyUsage"  : HashMap<String, Boolean> keyUsage = getKeyUsage(certificate.getKeyUsage());
										   certificateMap.put("KeyUsage", keyUsage);
										 break;
						case "ExtendedKeyUsage"  :  HashMap<String, String> extKeyUsages = getExtendedKeyUsageAsText(certificate.getExtendedKeyUsage());
											       certificateMap.put("ExtendedKeyUsage", extKeyUsages);	
										 break;
						case "Thumbprint"  :  HashMap<String, String> thumbprint =  certificateThumbprint(certificate.getEncoded());											
											   certificateMap.put("Thumbprint", thumbprint);
										 break;
						case "PublicKey"  : String algName = certificate.getPublicKey().getAlgorithm();
										    // The value takes the form "RSA(2048 Bits)". An
										    // algorithm not listed below gives "name( Bits)" with
										    // no number.
										    String publicKey = algName+"(";
										    switch(algName){ 
										          case "RSA"  :  publicKey = publicKey + ((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength();
										                         break;
										          case "DSA"  :	 publicKey = publicKey + ((DSAPublicKey) certificate.getPublicKey()).getY().bitLength();
										                         break;
										          case "EC"  :	 publicKey = publicKey + ((ECPublicKey) certificate.getPublicKey()).getParams().getCurve().getField().getFieldSize();											                        
										                         break;											                         
										    													   
											  }
											  publicKey = publicKey + " Bits)";
											certificateMap.put("PublicKey", publicKey);
										 break;
					}
				}				
				certificatesMap.add(certificateMap);
			}
		} catch (NoSuchAlgorithmException | CertificateEncodingException | CertificateParsingException ex) {
				ILog.exception("toListHashMap(...)", ex);		
		}
		return certificatesMap;
	}	
	
	/** Returns a X509Certificate for the certificate file
	 * 
	 * @param filename String
	 * @return X509Certificate
	 * @throws IOException
	 * @throws CertificateException 
	 */
	public X509Certificate loadCertificate(String filename) throws IOException, CertificateException{
		
		try (FileInputStream inFile = new FileInputStream(filename)) 
		{
			return parseX509Certificate(inFile);
		} 		
	}
	
	/** Parse a Principal to a Map of the name parts, Ex: CN=Name,OU=HR,C=AU is converted to 
	 * HashMap{CN=Name;OU=HR;C=AU}. Parts without a value are skipped.
	 * @param principal Principal
	 * @return HashMap
	 */
	
	public  HashMap<String,String> principaltoHashMap(Principal principal)
	{
	    HashMap<String,String> principalMap = new HashMap<String,String>();
	    X509NameTokenizer x509Token = new X509NameTokenizer(principal.getName());
	    while (x509Token.hasMoreTokens())
	    {
	        String partDN = x509Token.nextToken();
	        // A part whose value itself contains '=' splits into more than two pieces and is
	        // dropped. A repeated attribute such as two OU parts keeps only the last value.
	        String[] parts = partDN.split("\\=");
	        if (parts.length==2)
	        {
	            principalMap.put(parts[0], parts[1]);
	        }

	    }
	    return principalMap;
	}	
	
	/** Create and return a X509Certificate for the certificate as a InputStream. 
	 * @param inputStream
	 * @return X509Certificate
	 * @throws CertificateException
	 */
	
	private X509Certificate parseX509Certificate(InputStream inputStream) throws CertificateException {
		
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		return (X509Certificate) cf.generateCertificate(inputStream);
	}	


	private static final HashMap<String, String> OID_STRINGS = new HashMap<String, String>();
	static {		     
	   
	    OID_STRINGS.put("1.3.6.1.5.5.7.3.1", "serverAuth (TLS Web server authentication)");
	    OID_STRINGS.put("1.3.6.1.5.5.7.3.2", "clientAuth (TLS Web client authentication)");
	    OID_STRINGS.put("1.3.6.1.5.5.7.3.3", "codeSigning (Code signing)");
	    OID_STRINGS.put("1.3.6.1.5.5.7.3.4", "emailProtection (E-mail protection)");
	    OID_STRINGS.put("1.3.6.1.5.5.7.3.5", "ipsecEndSystem (IP security end system)");
	    OID_STRINGS.put("1.3.6.1.5.5.7.3.6", "ipsecTunnel (IP security tunnel termination)");
	    OID_STRINGS.put("1.3.6.1.5.5.7.3.7", "ipsecUser (IP security user)");
	    OID_STRINGS.put("1.3.6.1.5.5.7.3.8", "timeStamping (Timestamping)");
	    OID_STRINGS.put("1.3.6.1.5.5.7.3.9", "ocspSigning (OCSPstamping)");
	    OID_STRINGS.put("1.3.6.1.4.1.311.20.2.2", "smartCardLogon (Smart card Logon)");
	    OID_STRINGS.put("1.3.6.1.4.1.311.10.3.12", "documentSigning (Document Signing)");
	    OID_STRINGS.put("1.3.6.1.4.1.311.10.3.4", "encryptedFileSystem (Encrypted File System)");
	}	


	/** Returns a HashMap for keyUsage, empty if not available
	 * 
	 * @param keyUsages boolean[] values get from X509Certificate.getKeyUsage()
	 * @return HashMap
	 */
	
	private HashMap<String, Boolean> getKeyUsage(boolean[] keyUsages)
	{
		int i = 0;
		String[] keyUsageStr = {"digitalSignature","nonRepudiation","keyEncipherment","dataEncipherment","keyAgreement","keyCertSign","cRLSign","encipherOnly","decipherOnly"};
		HashMap<String, Boolean> keyUsageMap = new HashMap<String, Boolean>();
		if (keyUsages==null) return keyUsageMap;
		
		// Entry i of getKeyUsage() is named by keyUsageStr[i], in the bit order of the KeyUsage
		// extension.
		for (boolean keyUsage:keyUsages)
		{
			keyUsageMap.put(keyUsageStr[i], keyUsage);
			i++;
		}
		
		return keyUsageMap;		
	}
	
	/** Returns the ExtendedKeyUsageAsText for extKeyUsages, empty if not available
	 * 
	 * @param extKeyUsages List of String values get from X509Certificate.getExtendedKeyUsage()
	 * @return HashMap
	 */
	private HashMap<String, String> getExtendedKeyUsageAsText(List<String> extKeyUsages)
	{
	    HashMap<String, String> extKeyUsageMap = new HashMap<String, String>();
	    if (extKeyUsages==null) return extKeyUsageMap;
	    
	    for (String extKeyUsage : extKeyUsages) {
	    	String keyUsage = OID_STRINGS.get(extKeyUsage);
	        // An OID that is not in OID_STRINGS maps to itself.
	        if (keyUsage==null) keyUsage = extKeyUsage;
	        extKeyUsageMap.put(extKeyUsage, keyUsage);
	    }

	    return extKeyUsageMap;
	}
	/**Create a HashMap of Key,Values for Certificate Thumbprint
	 * 
	 * @param certEncode byte[] values get from X509Certificate.getEncoded()
	 * @return HashMap
	 * @throws NoSuchAlgorithmException 
	 */
	
        private HashMap<String, String> certificateThumbprint(byte[] certEncode) throws NoSuchAlgorithmException {
	       
	    HashMap<String, String> thumbPrint = new HashMap<String, String>();
	    thumbPrint.put("Algorithm", "sha1");			
	    thumbPrint.put("Value",thumbprint(certEncode));
	    
		return thumbPrint;
	}
	
	
	/**Returns the SHA-1 thumbprint of the byte[] as a hex string
	 * 
	 * @param certEncode byte[] values get from X509Certificate.getEncoded()
	 * @return String
	 * @throws NoSuchAlgorithmException 
	 */
	public String thumbprint(byte[] certEncode) throws NoSuchAlgorithmException
	{
		// The digest covers the certificate's full encoded form as given by getEncoded().
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(certEncode);
	    return hexString(md.digest());
	}	
	/**Returns a HexString (hex string) for the byte[]
	 * 
	 * @param bytes byte[]
	 * @return String
	 */
	
	private String hexString(byte[] bytes)
	{  
		char[] hexDigits = { '0', '1','2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		// Two hex digits per byte, so a SHA-1 digest of 20 bytes becomes 40 characters.
		StringBuilder buf = new StringBuilder(bytes.length * 2);   
		   for (int i = 0; i < bytes.length; i++) { 
		      // Masking first turns the signed byte into 0..255, so the shift gives 0..15. For
		      // example, 0xA7 (-89) gives index 10 ('a') and then 7 ('7').
		      buf.append(hexDigits[(bytes[i] & 0xf0) >> 4]);
		    buf.append(hexDigits[bytes[i] & 0x0f]);      
		   }   
		   return buf.toString();   
		 } 	
	
}
