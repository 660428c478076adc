/*
 * Lets a user pick one or more files in a Swing chooser and uploads each file's bytes through
 * HttpUploadData, using the connection settings in the given JWS. The constructor switches to the
 * system look and feel first, so dialogs created afterwards use it. browseAndUpload opens the
 * chooser at the directory stored under KeysConstant.CURRENTDIRECTORY, reads each selected file
 * fully into memory, and sends it with the caller's mode string. browseUpload wraps it and logs
 * failures instead of throwing them. main sets a fixed secure WebSocket endpoint and runs an "add"
 * upload.
 */
package com.callenor.tcg.bupload;

import com.callenor.tcg.jscan.JWS;
import com.callenor.tcg.jscan.Keys;
import com.callenor.tcg.jscan.KeysConstant;
import com.callenor.tcg.jscan.message.JInetRequest;
import com.callenor.tcg.jscan.util.HttpUploadData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLContext;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

public class JInetBrowseUpload {

	public static void main(String[] cmdArgs) throws Exception {		
			
		SSLContext.getInstance("SSL");

		
		
		// The endpoint fields are set directly on the JWS before HttpUploadData reads them in
		// browseAndUpload.
		JWS jws = new JWS();
                jws.WSPROTOCOL ="wss";
		jws.WSSERVER = "upload-server.example";
                jws.WSPORT = 8443;
		
		
		JInetBrowseUpload jbu = new JInetBrowseUpload();
		jbu.browseAndUpload(jws, null,"add");
	}	
	
	public JInetBrowseUpload()
	{
		 try {
                 if (!UIManager.getLookAndFeel().isNativeLookAndFeel())		 
		     UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());		       
             } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException ex) {
                 Logger.getLogger(JInetBrowseUpload.class.getName()).log(Level.SEVERE, null, ex);
             }	
	}
	
	public void browseUpload(JWS jws, JInetRequest jrequest,String mode)
	{
		try {
			browseAndUpload(jws, jrequest, mode);
		} catch (ClassNotFoundException | InstantiationException | IllegalAccessException | UnsupportedLookAndFeelException | IOException ex) {
			Logger.getLogger(JInetBrowseUpload.class.getName()).log(Level.SEVERE, null, ex);
		}
	}

	public void browseAndUpload(JWS jws, JInetRequest jrequest,String mode) throws ClassNotFoundException,InstantiationException,IllegalAccessException,UnsupportedLookAndFeelException,IOException{
		
		
		
		int read;
                byte[] buffer = new byte[1024];

		String currentDirectory = Keys.propStr(KeysConstant.CURRENTDIRECTORY);
		JFileChooser jFileChooser = new JFileChooser();
		if (!currentDirectory.equals("")) jFileChooser.setCurrentDirectory(new File(currentDirectory));
		jFileChooser.setMultiSelectionEnabled(true);
		JFrame jFrame = new JFrame();
                jFrame.setAlwaysOnTop(true);
		// A throwaway always-on-top owner frame keeps the dialog in front, and it is disposed as
		// soon as the choice returns.
		int returnVal = jFileChooser.showOpenDialog(jFrame);
                jFrame.dispose();
		if (returnVal == JFileChooser.CANCEL_OPTION ) return;  
		File[] files = jFileChooser.getSelectedFiles();

		HttpUploadData hupd = new HttpUploadData(jws);
		for (File file : files)
		{
		    ByteArrayOutputStream bout = new ByteArrayOutputStream();
		    try (FileInputStream filein = new FileInputStream(file)) {
		        // The shared 1024-byte buffer is reused for each file, and read returns -1 at the
		        // end; a 2500-byte file, for example, arrives in chunks of 1024, 1024 and 452.
		        while ((read = filein.read(buffer, 0, buffer.length)) != -1) {
		            bout.write(buffer, 0, read);
		        }
		    }
		    hupd.sendImage(bout.toByteArray(),file.getName(), "application/octet-stream",mode);
		}
	} 
	
}
