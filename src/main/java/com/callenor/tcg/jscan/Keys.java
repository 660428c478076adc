/*
 * Keeps the application's settings in one static map keyed by KeysConstant names, holding strings,
 * numbers, booleans and the list of JWS endpoints. createKeys or createKeysFrom installs the map,
 * and the accessors then read and write it. The jws* methods edit the endpoint list in place,
 * matching entries by WSDEST. The typed getters return "", 0 or false when a key is absent.
 */
package com.callenor.tcg.jscan;

import com.callenor.tcg.jscan.util.JInetUtility;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.ArrayList;
import java.util.HashMap;

public class Keys {

	public static HashMap<String, Object> Properties = new HashMap<>();

	/**
	 * Installs the map as given, without adding WSLIST or detecting the proxy, so the jws* methods
	 * need the caller's map to already hold a list.
	 */
	public static synchronized void createKeysFrom(HashMap<String, Object> properties) {
		if (properties == null) {
			Properties = new HashMap<>();
		} else {
			Properties = properties;
		}
	}

	public static synchronized void createKeys(HashMap<String, Object> properties) {
		ArrayList<JWS> wsList = new ArrayList<>();
		// A supplied map is kept and gets an empty list only if it has none; a null map starts
		// fresh with a new UUID.
		if (properties != null) {
			Properties = properties;
			if (!Properties.containsKey(KeysConstant.WSLIST)) {
				Properties.put(KeysConstant.WSLIST, wsList);
			}
		} else {
			Properties = new HashMap<>();
			Properties.put(KeysConstant.WSUUID, JInetUtility.genWSUUID());
			Properties.put(KeysConstant.WSLIST, wsList);
		}
		httpSystemProxy();
	}

	// Detects the system HTTP proxy by resolving it for a sample URL
	public static void httpSystemProxy() {
		Proxy proxy = JInetUtility.getHttpSystemProxy("http://www.dummy.com");
		// A proxy whose address is null, such as a direct connection, leaves the SYSPROXY keys as
		// they were.
		if (proxy != null) {
			InetSocketAddress addr = (InetSocketAddress) proxy.address();
			if (addr != null) {
				Properties.put(KeysConstant.SYSPROXYUSE, true);
				Properties.put(KeysConstant.SYSPROXYSERVER, addr.getHostName());
				Properties.put(KeysConstant.SYSPROXYPORT, addr.getPort());
			}
		} else {
			Properties.put(KeysConstant.SYSPROXYUSE, false);
			Properties.put(KeysConstant.SYSPROXYSERVER, "");
			Properties.put(KeysConstant.SYSPROXYPORT, 8080);
		}
	}

	public static String propUUID() {
		Object vl = Properties.get(KeysConstant.WSUUID);
		return vl == null ? "" : (String) vl;
	}

	public static void propSetUUID(String vl) {
		Properties.put(KeysConstant.WSUUID, vl == null ? "" : vl);
	}

	public static String propScannerSrc() {
		Object vl = Properties.get(KeysConstant.SCANNERSRC);
		return vl == null ? "" : (String) vl;
	}

	public static void propSetScannerSrc(String vl) {
		Properties.put(KeysConstant.SCANNERSRC, vl == null ? "" : vl);
	}

	public static void propSetWSActiveLasted(String vl) {
		Properties.put(KeysConstant.WSACTLASTED, vl == null ? "" : vl);
	}

	public static String propWSActiveLasted() {
		Object vl = Properties.get(KeysConstant.WSACTLASTED);
		return vl == null ? "" : (String) vl;
	}

	public static ArrayList<JWS> jwsServers() {
		// A missing list yields a new empty list that is not stored, so entries added to it are
		// lost.
		return Properties.get(KeysConstant.WSLIST) == null ? new ArrayList<JWS>()
				: (ArrayList<JWS>) Properties.get(KeysConstant.WSLIST);
	}

	public static JWS jwsServer(String description) {
		ArrayList<JWS> wsList = (ArrayList<JWS>) Properties.get(KeysConstant.WSLIST);
		for (JWS wsList1 : wsList) {
			if (wsList1.WSDEST.equals(description)) {
				return wsList1;
			}
		}
		return null;
	}

	public static void jwsSave(JWS jws) {
		ArrayList<JWS> wsList = (ArrayList<JWS>) Properties.get(KeysConstant.WSLIST);
		// Removes at most one entry with the same WSDEST and then appends, so a replaced endpoint
		// moves to the end; the break stops iterating right after the removal, which can otherwise
		// raise ConcurrentModificationException.
		for (JWS ws : wsList) {
			if (ws.WSDEST.equals(jws.WSDEST)) {
				wsList.remove(ws);
				break;
			}
		}
		wsList.add(jws);
	}

	public static boolean jwsDelete(String wsDest) {
		ArrayList<JWS> wsList = (ArrayList<JWS>) Properties.get(KeysConstant.WSLIST);
		for (JWS ws : wsList) {
			if (ws.WSDEST.equals(wsDest)) {
				return wsList.remove(ws);
			}
		}
		return false;
	}

	public static boolean jwsExists(String dest, String server, int port) {
		ArrayList<JWS> wsList = (ArrayList<JWS>) Properties.get(KeysConstant.WSLIST);
		for (JWS wsList1 : wsList) {
			// True only when a different destination already uses the same server and port, so an
			// endpoint never conflicts with itself.
			if (wsList1.WSSERVER.equals(server) && wsList1.WSPORT == port && !wsList1.WSDEST.equals(dest)) {
				return true;
			}
		}
		return false;
	}

	public static String propStr(String key) {
		Object vl = Properties.get(key);
		return vl == null ? "" : (String) vl;
	}

	public static int propInt(String key) {
		Object vl = Properties.get(key);
		// The cast needs an Integer value; any other type throws ClassCastException.
		return vl == null ? 0 : (int) vl;
	}

	public static boolean propBln(String key) {
		Object vl = Properties.get(key);
		return vl == null ? false : (boolean) vl;
	}
}
