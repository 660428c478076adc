package com.callenor.tcg.jscan.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import scc.tcg.eas.log.InetLogger;

public class MultipartUtility {
private InetLogger ILog = InetLogger.create(MultipartUtility.class.getSimpleName());
	private final String Boundary;
	private static final String LINE_FEED = "\r\n";
	private HttpURLConnection HttpConn;
	private String Charset;
	private OutputStream OutStream;
	private PrintWriter Writer;
	private String RequestURL;
	private final LinkedHashMap<String, String> HeaderFields = new LinkedHashMap<String, String>();
        
        private boolean ProxyUse = false;
        private String ProxyServer;
        private int ProxyPort;
        private String ProxyUser;
        private String ProxyPassword;

	/**
	 * This constructor initializes a new HTTP Client request.
         *
	 * @param requestURL request URL
	 * @param charset : charset (exp : utf-8)
	 */
	public MultipartUtility(String requestURL, String charset) {        
            
		this.Charset = charset;
                this.RequestURL = requestURL;
	

		// creates a unique boundary based on time stamp
		Boundary = "===" + System.currentTimeMillis() + "===";

	}
        
        public void openConnection() throws IOException {
            URL url = new URL(RequestURL);

            if (ProxyUse) {
                Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(ProxyServer, ProxyPort));
                HttpConn = (HttpURLConnection) url.openConnection(proxy);
                
                String uname_pwd = ProxyUser + ":" + ProxyPassword;
                String authString = "Basic " + new String(Base64.getEncoder().encode(uname_pwd.getBytes()), "utf-8");
                HttpConn.setRequestProperty("Proxy-Authorization", authString);
            } else {
                HttpConn = (HttpURLConnection) url.openConnection();
            }

            HttpConn.setUseCaches(false);
            HttpConn.setDoOutput(true); // indicates POST method
            HttpConn.setDoInput(true);
            HttpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Boundary);
            HttpConn.setRequestProperty("User-Agent", "Jinet Client Service Agent");
            for (String name : HeaderFields.keySet()) {
                HttpConn.setRequestProperty(name, HeaderFields.get(name));
            }
            
            OutStream = HttpConn.getOutputStream();
            Writer = new PrintWriter(new OutputStreamWriter(OutStream, Charset), true);
        }
        
        public void disConnection(){
            if(HttpConn != null){
                HttpConn.disconnect();
            }
        }
        
        public HttpURLConnection  getHttpURLConnection(){
            return HttpConn;
        }

	/**
	 * Adds a form field to the request
	 *
	 * @param name field name
	 * @param value field value
	 */
	public void addFormField(String name, String value) {
            Writer.append("--" + Boundary).append(LINE_FEED);
            Writer.append("Content-Disposition: form-data; name=\"" + name + "\"").append(LINE_FEED);
            Writer.append("Content-Type: text/plain; charset=" + Charset).append(LINE_FEED);
            Writer.append("Content-Length: " + value.getBytes(java.nio.charset.Charset.forName(Charset)).length).append(LINE_FEED);
            Writer.append(LINE_FEED);
            Writer.append(value);
            Writer.append(LINE_FEED);
            Writer.flush();
	}

	/**
	 * Adds a upload file section to the request
	 *
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a File to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, File uploadFile)
			throws IOException {
		String fileName = uploadFile.getName();
                String contentType = URLConnection.guessContentTypeFromName(fileName);
                addFilePart(fieldName, uploadFile, contentType == null ? "application/octet-stream" : contentType);
	}
        
       	/**
	 * Adds a upload file section to the request
	 *
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param uploadFile a File to be uploaded
         * @param contentType content-type data
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, File uploadFile, String contentType)
			throws IOException {
            FileInputStream inputStream = null;
            try {
                String fileName = uploadFile.getName();
                inputStream = new FileInputStream(uploadFile);
                addFilePart(fieldName, inputStream, fileName, contentType);
            } finally {
                if(inputStream != null){
                    inputStream.close();
                }
            }
	}        

	/**
	 * Adds a upload file section to the request
	 *
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param inputStream data to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, InputStream inputStream, String fileName, String contentType)
			throws IOException {
		byte[] buffer = new byte[1024];

		Writer.append("--" + Boundary).append(LINE_FEED);
		Writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
				.append(LINE_FEED);
		Writer.append("Content-Type: " + contentType).append(LINE_FEED);
                Writer.append("Content-Length: " + inputStream.available()).append(LINE_FEED);
		Writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		Writer.append(LINE_FEED);
		Writer.flush();

                int bytesRead = -1;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			OutStream.write(buffer, 0, bytesRead);
		}
		OutStream.flush();
		Writer.append(LINE_FEED);
                Writer.flush();

	}
        
	/**
	 * Adds a upload file section to the request
	 *
	 * @param fieldName name attribute in <input type="file" name="..." />
	 * @param inputStream data to be uploaded
	 * @throws IOException
	 */
	public void addFilePart(String fieldName, InputStream inputStream, int size, String fileName, String contentType)
			throws IOException {
		byte[] buffer = new byte[1024];

		Writer.append("--" + Boundary).append(LINE_FEED);
		Writer.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"")
				.append(LINE_FEED);
		Writer.append("Content-Type: " + contentType).append(LINE_FEED);
                Writer.append("Content-Length: " + size).append(LINE_FEED);
		Writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		Writer.append(LINE_FEED);
		Writer.flush();

                int bytesRead = -1;
		while ((bytesRead = inputStream.read(buffer)) != -1) {
			OutStream.write(buffer, 0, bytesRead);
		}
		OutStream.flush();
		Writer.append(LINE_FEED);
                Writer.flush();

	}        

	/**
	 * Adds a header field to the request; openConnection sends it, so it must come before that.
	 *
	 * @param name - name of the header field
	 * @param value - value of the header field
	 */
	public void addHeaderField(String name, String value) {
		if (HttpConn != null) {
			throw new IllegalStateException("Header field " + name + " added after openConnection()");
		}
		HeaderFields.put(name, value);
	}

	/**
	 * Completes the request and receives response from the server.
	 *
	 * @return a list of Strings as response in case the server returned
	 * status OK, otherwise an exception is thrown.
	 * @throws IOException
	 */
	public List<String> finish() throws IOException {
		List<String> response = new ArrayList<String>();

		Writer.append("--" + Boundary + "--").append(LINE_FEED);
		Writer.close();

		// checks server's status code first
		int status = HttpConn.getResponseCode();
		if (status == HttpURLConnection.HTTP_OK) {
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                            HttpConn.getInputStream()))) {
                        String line = null;
                        while ((line = reader.readLine()) != null) {
                            response.add(line);
                        }
                    }
                    HttpConn.disconnect();
                } else {
                    throw new IOException("Server returned non-OK status: " + status);
		}
                
		return response;
	}
        
        public int finish(OutputStream output) throws IOException {
		Writer.append("--" + Boundary + "--").append(LINE_FEED);
		Writer.close();

                int status = HttpConn.getResponseCode();

                if (status == HttpURLConnection.HTTP_OK) {
                    readResponse(HttpConn.getInputStream(), output);
                } else if (HttpConn.getErrorStream() != null) {
                    readResponse(HttpConn.getErrorStream(), output);
		}
                HttpConn.disconnect();
                return status;
        }
        
        private void readResponse(InputStream input, OutputStream output) throws IOException {
            final int bytelen = 1024;

            byte[] b = new byte[bytelen];
            int n;
            while ((n = input.read(b, 0, bytelen)) != -1) {
                output.write(b, 0, n);
            }
            output.flush();
        }
        
        public void setProxyUse (boolean ProxyUse) {
            this.ProxyUse = ProxyUse;
        }
        
        public void setProxyServer (String ProxyServer) {
            this.ProxyServer = ProxyServer;
        }
        
        public void setProxyPort (int ProxyPort) {
            this.ProxyPort = ProxyPort;
        }
        
        public void setProxyUser (String  ProxyUser) {
            this.ProxyUser = ProxyUser;
        }
        
        public void setProxyPassword (String ProxyPassword) {
            this.ProxyPassword = ProxyPassword;
        }
        
      public void trustAllHosts() {
          System.out.println(HttpsURLConnection.getDefaultSSLSocketFactory());
    // Create a trust manager that does not validate certificate chains
    TrustManager[] trustAllCerts = new TrustManager[]
          {
              new X509TrustManager() {
                
                 @Override
                 public java.security.cert.X509Certificate[] getAcceptedIssuers()
                 {
                     ILog.info("getAcceptedIssuers()", null);
                    return null;
                 }
                 @Override
                 public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
                 {
                     ILog.info("checkClientTrusted()", null);
                 }
                 @Override
                 public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
                 {
                     ILog.info("checkServerTrusted()", null);
                 }
             }
          };
      // Install the all-trusting trust manager
    try
    {
    SSLContext sc = SSLContext.getInstance("SSL");
    sc.init(null, trustAllCerts, new java.security.SecureRandom());
    HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    // Create all-trusting host name verifier
    HostnameVerifier allHostsValid = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            ILog.info("verify()", hostname);
            return true;
    }
};
// Install the all-trusting host verifier
HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
}
catch (NoSuchAlgorithmException | KeyManagementException ex)
{
    ILog.exception("trustAllHosts()", ex);
}
  }
}
