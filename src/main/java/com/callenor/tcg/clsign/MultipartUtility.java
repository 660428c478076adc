package com.callenor.tcg.clsign;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * This utility class provides an abstraction layer for sending multipart HTTP
 * POST requests to a web server. 
 */
public class MultipartUtility {
    /**
     * Boundary is built from the current time, so two instances created in the same millisecond
     * share it. It must not appear inside any part's content.
     */
    private final String Boundary;
    private static final String LINE_FEED = "\r\n";
    private HttpURLConnection HttpConn;
    private String Charset;
    private OutputStream OutStream;
    private PrintWriter Writer;
    private String RequestURL;
 
    /**
     * Stores the request URL and charset and creates the multipart boundary.
     * 
     * @param requestURL target URL of the request
     * @param charset charset of the form fields
     */
    public MultipartUtility(String requestURL, String charset){
        this.Charset = charset;
        this.RequestURL = requestURL;
        // creates a unique boundary based on time stamp
        Boundary = "===" + System.currentTimeMillis() + "===";
    }
    
    /**
     * Must be called before any add or finish method, since Writer and OutStream are created here.
     * Request properties must be set before getOutputStream, which connects.
     */
    public void openConnection() throws IOException{
        URL url = new URL(RequestURL);
        HttpConn = (HttpURLConnection) url.openConnection();
        HttpConn.setUseCaches(false);
        HttpConn.setDoOutput(true); // indicates POST method
        HttpConn.setDoInput(true);
        HttpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + Boundary);
        HttpConn.setRequestProperty("User-Agent", "Jinet Client Sign Agent");
        OutStream = HttpConn.getOutputStream();
        // Text and raw file bytes share OutStream, so the writer is flushed before raw bytes are
        // written.
        Writer = new PrintWriter(new OutputStreamWriter(OutStream, Charset), true);
    }
    
    /**
     *  Disconnects from the server.
     */
    public void disConnection(){
        if (HttpConn != null){
            HttpConn.disconnect();
        }
    }
    
    public HttpURLConnection getHttpURLConnection(){
        return HttpConn;
    }
 
    /**
     * Adds a form field to the request
     * 
     * @param name field name
     * @param value field value
     */
    public void addFormField(String name, String value){
        Writer.append("--" + Boundary).append(LINE_FEED);
        Writer.append("Content-Disposition: form-data; name=\"" + name + "\"")
                .append(LINE_FEED);
        Writer.append("Content-Type: text/plain; charset=" + Charset).append(
                LINE_FEED);
        Writer.append(LINE_FEED);
        Writer.append(value);
        Writer.append(LINE_FEED);
        Writer.flush();
    }
 
    /**
     * Adds a upload file section to the request
     * 
     * @param fieldName
     *            name attribute in <input type="file" name="..." />
     * @param uploadFile
     *            a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile)
            throws IOException {
        String fileName = uploadFile.getName();
        // guessContentTypeFromName returns null for unknown extensions: those go as
        // application/octet-stream.
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        addFilePart(fieldName, uploadFile, contentType == null ? "application/octet-stream" : contentType);
    }
    
    /**
     * Adds a upload file section to the request
     * 
     * @param fieldName
     *            name attribute in <input type="file" name="..." />
     * @param uploadFile
     *            a File to be uploaded
     * @throws IOException
     */
    public void addFilePart(String fieldName, File uploadFile, String contentType)
            throws IOException {
        // The file stream is closed even when writing the part fails.
        FileInputStream inputStream = null;
        try {
            String fileName = uploadFile.getName();
            inputStream = new FileInputStream(uploadFile);
            addFilePart(fieldName, inputStream,fileName,contentType);
        } finally{
            if (inputStream != null){
                inputStream.close();
            }
        }
    }
    
    public void addFilePart(String fieldName, InputStream inputStream, String fileName, String contentType)
            throws IOException {
        byte[] buffer = new byte[1024];
        Writer.append("--" + Boundary).append(LINE_FEED);
        Writer.append(
                "Content-Disposition: form-data; name=\"" + fieldName
                        + "\"; filename=\"" + fileName + "\""
        ).append(LINE_FEED);
        Writer.append(
                "Content-Type: "
                        + contentType
        ).append(LINE_FEED);
        Writer.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
        Writer.append(LINE_FEED);
        // Headers still buffered in the writer would otherwise land after the file bytes.
        Writer.flush();
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            OutStream.write(buffer, 0, bytesRead);
        }
        OutStream.flush();
        // The CRLF ends the part body before the next boundary line.
        Writer.append(LINE_FEED);
        Writer.flush();
    }
 
    /**
     * Adds a header field to the request.
     * 
     * @param name - name of the header field
     * @param value - value of the header field
     */
    public void addHeaderField(String name, String value) {
        // Writes a line into the multipart body, not an HTTP header. HTTP headers must be set on
        // the connection before openConnection.
        Writer.append(name + ": " + value).append(LINE_FEED);
        Writer.flush();
    }
 
    /**
     * Completes the request and receives response from the server.
     * 
     * @return a list of Strings as response in case the server returned
     * status OK, otherweise an exception is thrown.
     * @throws IOException
     */
    public List<String> finish() throws IOException {
        List<String> response = new ArrayList<String>();
 
        // The closing delimiter "--" + Boundary + "--". Closing the writer
        // sends the body before the status is read.
        Writer.append("--" + Boundary + "--").append(LINE_FEED);
        Writer.close();
 
        // checks server's status code first
        int status = HttpConn.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            // Response lines are decoded with the platform default charset.
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    HttpConn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null) {
                response.add(line);
            }
            reader.close();
            HttpConn.disconnect();
            return response;
        } else {
            // On a non-OK status, the error body (or "HTTP " and the status when there is none)
            // becomes the exception message and the connection is not disconnected.
            byte[] bs = new byte[1024];
            InputStream input = HttpConn.getErrorStream();
            if (input == null) {
                throw new IOException("HTTP " + status);
            }
            ByteArrayOutputStream resStream = new ByteArrayOutputStream();
            int len;
            while ((len = input.read(bs, 0, 1024)) != -1) {
                resStream.write(bs, 0, len);
            }
           
            throw new IOException(resStream.toString());
        }
    }
    
    /**
     * Copies either the success or the error body into output and returns the status for the
     * caller to judge. Output is flushed but not closed.
     */
    public int finish(OutputStream output) throws IOException {
        Writer.append("--" + Boundary + "--").append(LINE_FEED);
        Writer.close();
        // checks server's status code first
        int status = HttpConn.getResponseCode();
        if (status == HttpURLConnection.HTTP_OK) {
            readResponse(HttpConn.getInputStream(),output);
        }else{
            readResponse(HttpConn.getErrorStream(),output);
        }
        HttpConn.disconnect();
        return status;
    }
    
    /**
     * Copies until end of stream, nothing when there is no body (null input); neither stream is
     * closed here.
     */
    private void readResponse(InputStream input, OutputStream output) throws IOException{
        byte[] bs = new byte[1024];
         
         int len;
         while (input != null && (len = input.read(bs, 0, 1024)) != -1) {
             output.write(bs, 0, len);
         }
        output.flush();
    }
}
