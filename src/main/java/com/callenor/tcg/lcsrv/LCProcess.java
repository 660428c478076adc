package com.callenor.tcg.lcsrv;

import com.callenor.tcg.clsign.CLSignDocument;
import com.callenor.tcg.clsign.SignDocumentException;
import com.callenor.tcg.jscan.message.JInetRequest;
import com.callenor.tcg.jscan.message.JInetResponse;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.ParseException;

import scc.tcg.eas.log.InetLogger;

/**
 * Process manager class.
 * 
 * LCProcess class is process manager from the json request data.
 * then it will process on request by process name it self and redirect
 * to correct sub process. After that it will generate json data package
 * to the response for the client.
 *
 * @see com.callenor.tcg.jscan.message.JInetRequest
 * @see com.callenor.tcg.jscan.message.JInetResponse
 * 
 */
public class LCProcess {

    /**
     * Related class for the debug and log information. 
     * @see scc.tcg.eas.log.InetLogger
     */
    private InetLogger ILog = InetLogger.create("LCProcess");

    /**
     * Client sign URL of each signature made by this service, by its refId.
     * A signature is retrieved only from the client sign URL it was made through.
     */
    private static final Map<String, String> SignURLs = Collections.synchronizedMap(new HashMap<>());

    /**
     * Process manager method.
     * 
     * Proceed on request by process name and also redirect to correct sub process
     * @param jrequest  message request from client
     * @param jinetResponse process response to client
     */
    protected void process(JInetRequest jrequest, JInetResponse jinetResponse) {
        try {
            String processName = jrequest.property("name");
            String subProcessName = jrequest.property("subname");
            HashMap<String, Object> parameters = (HashMap) jrequest.propertyObject("parameters");

            ILog.info("process(...)", processName + " / " + subProcessName);
            ILog.devdebug("process(...)", String.valueOf(parameters));
            switch (processName) {
                case "sign":
                    signProcess(subProcessName, parameters, jinetResponse);
                    break;

                default:
                    jinetResponse.error("1001", "Process dosen't support. [" + processName + "]");
                    break;
            }
        } catch (SignDocumentException | ParseException ex) {
            ILog.exception("process(...)", ex);
            jinetResponse.error("9001", ex.getMessage());
        }
    }

    /**
     * Process manager for sub process
     * 
     * Sub process manager will redirect on correct sub process.
     * 
     * @param subProcessName Sub process name
     * @param parameters    Custom parameter request from client
     * @param jinetResponse process response data for client
     * @throws SignDocumentException Exception for the certificate
     * @throws ParseException Exception for the parse sign process
     */
    private void signProcess(String subProcessName, HashMap<String, Object> parameters, JInetResponse jinetResponse) throws SignDocumentException, ParseException {
        switch (subProcessName) {
            case "queryCertificate":
                queryCertificate(parameters, jinetResponse);
                break;

            case "signDocument":
                signDocument(parameters, jinetResponse);
                break;

            default:
                jinetResponse.error("1001", "SubProcess dosen't support. [" + subProcessName + "]");
                break;
        }
    }

    /**
     * Sign process to the archive file.
     * <p>
     * Sign process will sign process to given archive file name from the client.
     * Client has to prepare parameter contain the document information.
     * This process return the signature reference id to client.
     * then client will retrieve signature using retrieveSignature method.
     * @param parameters    Sign parameter pre-build by client
     * @param jinetResponse process response data for client
     * @throws SignDocumentException   Exception for the certificate
     * @throws ParseException Exception for the parse sign process
     */
    private void signDocument(HashMap<String, Object> parameters, JInetResponse jinetResponse) throws SignDocumentException, ParseException {
        // check require parameters
        String[] allKeys = {"clientSignURL", "findCertificateBy", "metadata"};
        validateParameter(parameters, allKeys);

        CLSignDocument clsignDoc = new CLSignDocument();
        clsignDoc.setPostUrl((String) parameters.get("clientSignURL"));
        clsignDoc.setArchiveName((String) parameters.get("archiveName"));

        // add query query certificate parameter.
        JSONObject jsRequestObj = new JSONObject();
        jsRequestObj.put("ValidDate", true);
        ArrayList<String> trustedProviders = (ArrayList<String>) parameters.get("trustedProviders");
        if (trustedProviders != null) {
            jsRequestObj.put("Trusts", trustedProviders);
        }

        // add scan criteria for the query certificate.
        HashMap<String, String> certBy = (HashMap<String, String>) parameters.get("findCertificateBy");
        if (certBy == null) {
            throw new SignDocumentException("Certificate criteria not found.");
        }
        jsRequestObj.put("Criteria", certBy);
        clsignDoc.setQueryCertificate(jsRequestObj.toJSONString());

        clsignDoc.querySignCertificates();

        HashMap<String, String> metadata = (HashMap<String, String>) parameters.get("metadata");
        if (metadata.isEmpty()) {
            throw new SignDocumentException("Metadata not found.");
        }

        Iterator<String> keys = metadata.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            String value = metadata.get(key);
            clsignDoc.addMetadata(key, value);
        }


        // if get XML require or not
        String xmlContent = (String) parameters.get("metadataXML");
        if (xmlContent != null) {
            clsignDoc.setXMLContent(xmlContent);
        }

        // add blob information to reader archive file
        if (parameters.containsKey("blobId") && parameters.containsKey("blobParts")) {
            clsignDoc.setDocument((String) parameters.get("blobId"), (Long) parameters.get("blobParts"));
        }

        // sign document
        String[] results = clsignDoc.signDoc();

        // add the result to response message for the client.
        jinetResponse.put("refId", results[0]);
        SignURLs.put(results[0], (String) parameters.get("clientSignURL"));
        if (results[2] != null) {
            jinetResponse.put("blobId", results[1]);
            jinetResponse.put("blobPart", Integer.parseInt(results[2]));
            if (results.length > 3) {
                jinetResponse.put("blobSize", Integer.parseInt(results[3]));
            } else {
                jinetResponse.put("blobSize", -1);
            }

        }

    }

    /**
     * Query certificate Lead process.
     * 
     * The process will query the available certificates
     * whit the local service.
     * 
     * @param parameters    parameter query by client
     * @param jinetResponse for response to client
     * @throws SignDocumentException Exception for certificate
     * @throws ParseException Exception for client parameter
     */
    private void queryCertificate(HashMap<String, Object> parameters, JInetResponse jinetResponse) throws SignDocumentException, ParseException {
        // Query certificate information in JSON looks: { "ValidDate": true, "Trusts": ["test"], "Criteria": { }}
        JSONObject jsRequestObj = new JSONObject();
        jsRequestObj.put("ValidDate", true);
        if (parameters != null) {
            ArrayList<String> trustedProviders = (ArrayList<String>) parameters.get("trustedProviders");
            if (trustedProviders != null) {
                jsRequestObj.put("Trusts", trustedProviders);
            }
            HashMap<String, String> outputData = new HashMap<>();
            String dateFormat = (String) parameters.get("dateFormat");
            if (dateFormat != null) {
                outputData.put("Format", dateFormat);
                ArrayList<String> dateLocale = (ArrayList<String>) parameters.get("dateLocale");
                if (dateLocale != null && dateLocale.size() == 2) {
                    // only the language part of the locale is passed on
                    outputData.put("Locale", dateLocale.get(0));
                }
                jsRequestObj.put("OutputDate", outputData);
            }
            Boolean signCertificate = (Boolean) parameters.get("signCertificate");
            if (signCertificate != null) {
                jsRequestObj.put("SignCertificate", signCertificate);
            }
        }
        ArrayList<String> fields = new ArrayList<>(Arrays.asList("NotAfter", "NotBefore", "Thumbprint", "IssueDN", "SubjectDN"));
        jsRequestObj.put("OutputFields", fields);
        jsRequestObj.put("Criteria", new HashMap<>());
        ILog.devdebug("queryCertificate(...)", jsRequestObj.toJSONString());

        CLSignDocument document = new CLSignDocument();
        document.setQueryCertificate(jsRequestObj.toJSONString());

        ArrayList<HashMap> certs = document.queryCertificatesToListHashMap();
        if (certs == null) {
            throw new SignDocumentException("Certificate query fail.");
        }

        ArrayList<HashMap> certResults = new ArrayList<>();
        for (HashMap cert : certs) {
            HashMap<String, String> certResponse = new HashMap<>();
            certResponse.put("Date.NotAfter", (String) cert.get("NotAfter"));
            certResponse.put("Date.NotBefore", (String) cert.get("NotBefore"));
            certResponse.put("Issuer.CN", (String) ((HashMap) cert.get("IssueDN")).get("CN"));
            certResponse.put("Thumbprint", (String) ((HashMap) cert.get("Thumbprint")).get("Value"));
            certResponse.put("Subject.CN", (String) ((HashMap) cert.get("SubjectDN")).get("CN"));
            certResults.add(certResponse);
        }

        jinetResponse.put("Certificates", certResults);
    }

    /**
     * Check request parameter from client
     * Check require parameter if it find.
     * 
     * @param parameters     custom prarmeter from client
     * @param allKeys       require field name
     * @throws SignDocumentException throw invaild request message
     */
    private void validateParameter(HashMap<String, Object> parameters, String[] allKeys) throws SignDocumentException {
        // check require parameters
        StringBuilder requireKeys = new StringBuilder();
        for (String cKey : allKeys) {
            if (parameters == null || !parameters.containsKey(cKey)) {
                requireKeys.append(cKey).append(" ");
            }
        }
        if (requireKeys.length() != 0) {
            throw new SignDocumentException("Parameter not found. [ " + requireKeys.toString() + "]");
        }
    }

    /**
     * Service process for retrieve signed signature from the sign client.
     * <p> It will create http request to the sign client using the signature refId
     * and pass its response back. Only the client sign URL that the signature was made
     * through is asked.
     * 
     * @param httpExchange Http process response
     * @throws IOException See stack trace
     * @throws SignDocumentException See stack trace
     */
    protected void retrieveSignature(HttpExchange httpExchange) throws IOException, SignDocumentException {
        byte[] buffer = new byte[1024];

        String[] allKeys = {"clientSignURL", "refId"};

        ILog.info("retrieveSignature(...)", "Process retrieve signature");

        // get request message
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        try (InputStream reqInput = httpExchange.getRequestBody();) {
            int bytesRead;
            while ((bytesRead = reqInput.read(buffer, 0, 1024)) != -1) {
                bout.write(buffer, 0, bytesRead);
            }
        }

        // get query select
        HashMap<String, Object> parameters = getQueryMap(bout.toString("UTF-8"));

        // check require parameters
        validateParameter(parameters, allKeys);

        String refId = (String) parameters.get("refId");
        String clSignUrl = (String) parameters.get("clientSignURL");
        if (!clSignUrl.equals(SignURLs.get(refId))) {
            throw new SignDocumentException("Signature reference not found. [" + refId + "]");
        }

        getSignature(clSignUrl, refId, httpExchange);
    }

    /**
     * Call to the sign client for retrieve signature.
     * <p>
     * This method will pass signature refId to the sign client by http POST.
     * The response it returns is passed on to the caller of the local service.
     * @param url   sign client request url
     * @param refId Signature reference id
     * @param httpExchange client process response to Web Browser
     * @throws IOException See stack trace
     */
    private void getSignature(String url, String refId, HttpExchange httpExchange) throws IOException {
        long rsize;

        HttpURLConnection httpConnection = null;
        byte[] buffer = new byte[1024];
        try {
            httpConnection = (HttpURLConnection) (new URL(url).openConnection());
            httpConnection.setDoOutput(true);
            httpConnection.setRequestMethod("POST");
            httpConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpConnection.getOutputStream().write(("signProcess=RETRIEVESign&docid=" + refId).getBytes());
            httpConnection.getOutputStream().close();

            int statusCode = httpConnection.getResponseCode();
            rsize = httpConnection.getContentLengthLong();
            Headers responseHeaders = httpExchange.getResponseHeaders();
            if (httpConnection.getContentType() != null) {
                responseHeaders.set("Content-Type", httpConnection.getContentType());
            }
            // a reply of unknown length (-1) is passed on chunked (0)
            httpExchange.sendResponseHeaders(statusCode, rsize < 0 ? 0 : rsize);
            responseHeaders.set("Content-Length", String.valueOf(rsize));

            try (OutputStream output = httpExchange.getResponseBody();) {
                try (InputStream input = statusCode == HttpURLConnection.HTTP_OK ? httpConnection.getInputStream() : httpConnection.getErrorStream();) {
                    int bytesRead;
                    while ((bytesRead = input.read(buffer, 0, 1024)) != -1) {
                        output.write(buffer, 0, bytesRead);
                    }
                    output.flush();
                }
            }

            // sent log informations
            ILog.info("getSignature(...)", "Response in " + rsize + " bytes");

        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
    }

    /**
     * Transform http query to HashMap
     * @param query Http query, form encoded
     * @return map of query keys to decoded values (a key without value maps to "")
     */
    private HashMap<String, Object> getQueryMap(String query) {
        String[] params = query.split("&");
        HashMap<String, Object> map = new HashMap<>();
        for (String param : params) {
            String[] subParams = param.split("=", 2);
            map.put(URLDecoder.decode(subParams[0], StandardCharsets.UTF_8), subParams.length > 1 ? URLDecoder.decode(subParams[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }
}
