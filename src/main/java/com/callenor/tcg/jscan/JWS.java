/*
 * Holds the settings of one web-service endpoint and its optional proxy as public fields, and
 * copies them to and from a flat java.util.Properties by reflection. Each public field maps to the
 * key prefix.seq.JWS.FIELDNAME, so several endpoints can share one Properties object under
 * different seq values.
 */
package com.callenor.tcg.jscan;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Properties;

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
	public long PINGINTERVAL = (1000L * 60L);

	public void toProperties(String prefixKey, int seq, Properties props) throws JInetWebLocalServiceException {
		try {
			Field[] fields = getClass().getFields();
			for (Field field : fields) {
				String name = field.getName();
				// Primitive fields come back boxed and are never null, so only unset String fields
				// are skipped; e.g. prefix "scan" and seq 2 write scan.2.JWS.WSPORT=8088.
				Object object = field.get(this);
				if (object != null) {
					String propKey = prefixKey + "." + seq + ".JWS." + name;
					props.put(propKey, object.toString());
				}
			}
		} catch (IllegalArgumentException | IllegalAccessException ex) {
			throw new JInetWebLocalServiceException(ex);
		}
	}

	public void fromProperties(String prefixKey, int seq, Properties props) throws JInetWebLocalServiceException{
		try {
			Field[] fields = getClass().getFields();
			for (Field field : fields) {
				String name = field.getName();
				String propKey = prefixKey + "." + seq + ".JWS." + name;
				String propValue = props.getProperty(propKey, null);
				if (propValue == null) {
					continue;
				}
				String type = field.getType().getSimpleName();
				// Dispatch is on the simple type name, and other field types are left unchanged.
				// parseBoolean gives false for any text but "true" in any case, and a malformed
				// number throws NumberFormatException, which this catch does not wrap.
				switch (type) {
					case "boolean":
						field.set(this, Boolean.parseBoolean(propValue));
						break;
					case "String":
						field.set(this, propValue);
						break;
					case "long":
						field.set(this, Long.parseLong(propValue));
						break;
					case "int":
						field.set(this, Integer.parseInt(propValue));
						break;
				}
			}

		} catch (IllegalAccessException ex) {
			throw new JInetWebLocalServiceException(ex);
		}
	}
}
