/*
 * Collects the key names used in the shared settings map and the classpath paths of image
 * resources, plus an inner endpoint class. The SYSPROXY constants resolve to the plain names
 * PROXYUSE, PROXYSERVER and PROXYPORT, under which the system proxy is stored. The inner JWS
 * mirrors the top-level JWS fields but only writes them out, keyed seq.JWS.FIELDNAME without a
 * prefix, and echoes each entry to standard output.
 */
package com.callenor.tcg.jscan;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Properties;

public class KeysConstant implements Serializable {

	protected static final String WSUUID = "WSUUID";
	protected static final String SCANNERSRC = "SCANNERSRC";
	public static final String WSLIST = "WSLIST";
	public static final String SYSPROXYUSE = "PROXYUSE";
	public static final String SYSPROXYSERVER = "PROXYSERVER";
	public static final String SYSPROXYPORT = "PROXYPORT";
	public static final String LCSPORT = "LCSPORT";
	public static final String LCSPROGUUID = "LCSPROGUUID";
	public static final String WSACTLASTED = "WSACTLASTED";
	public static final String ABOUTICON = "images/scanner1.gif";
	public static final String WSSIcon = "images/scanner.gif";
	public static final String WSSOnlineIcon = "images/scanner_on.gif";
	public static final String WSSOfflineIcon = "images/scanner_off.gif";
	public static final String WSPrintIcon = "images/printer.gif";
	public static final String JIWSONLINEICON = "images/jinet_ws_on.gif";
	public static final String JIWSOFFLINEICON = "images/jinet_ws_off.gif";
	public static final String CURRENTDIRECTORY = "CURRENTDIRECTORY";

	/**
	 * As a non-static inner class it can only be created through a KeysConstant instance;
	 * getFields sees only public fields, so the hidden outer reference is never written out.
	 */
	public class JWS implements Serializable {

		public boolean Enable = true;
		public String WSDEST;
		public String WSPROTOCOL = "ws";
		public String WSSERVER = "localhost";
		public int WSPORT = 8088;
		public String WSUSER;
		public String WSPASSWORD;

		public boolean PROXYUSE = false;
		public String PROXYSERVER;
		public int PROXYPORT;
		public String PROXYUSER;
		public String PROXYPASSWORD;
		public boolean CHKPING = false;
		public long PINGINTERVAL = (1000 * 60l);

		public void toProperties(int seq, Properties props) throws IllegalArgumentException, IllegalAccessException {
			Field[] fields = getClass().getFields();
			for (Field field : fields) {
				String name = field.getName();
				Object object = field.get(this);
				if (object != null) {
					String propKey = seq + ".JWS." + name;
					// passwords are masked in the console output
					System.out.println(propKey + " = " + (name.contains("PASSWORD") ? "****" : object.toString()));
					props.put(propKey, object.toString());
				}
			}
		}
	}
}
