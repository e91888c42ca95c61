package com.rsa.sslj.handshake;

import com.rsa.jsafe.provider.SensitiveData;
import com.rsa.jsse.engine.util.Debug;

import java.lang.reflect.Method;
import java.security.Key;
import java.security.KeyPair;

import javax.crypto.Cipher;
import javax.crypto.Mac;

/**
 * <p>A utility for clearing sensitive data on crypto objects. Where possible the object is passed by type;
 * any other object is asked through reflection to run its clearSensitiveData method.</p>
 */
public class SensitiveDataClearer {
	
	/**
	 * Every static clear method dispatches through this one instance, so the object assigned here
	 * decides how all clearing is done.
	 */
	protected static SensitiveDataClearer instance = new SensitiveDataClearer();
	
	/**
	 * Returns the singleton SensitiveDataClearer instance. 
	 */
	protected static SensitiveDataClearer getInstance() {
		return instance;
	}

	/** 
	 * <p>Clears the sensitive data held by a clearable key. A null key is ignored.</p>
	 * 
	 * @param key The key containing the sensitive data.
	 * 
	 */
	public static void clear(ClearableKey key) {
		getInstance().doClear(key);
	}	

	/**
	 * <p>Clears sensitive data buffers associated with the specified object. The object
	 * is expected to declare a memclear like method named <tt>clearSensitiveData()</tt> 
	 * in order for the data to be cleared. If no such method can be invoked, the object
	 * is left as it is.</p>
	 * 
	 * @param object The object containing the sensitive data.
	 * 
	 */
	public static void clear(Object object) {
		getInstance().doClear(object);
	}
	
	/** 
	 * <p>Clears sensitive data associated with the specified key. Clearable keys are
	 * cleared through their own method, all other keys through {@link SensitiveData}.</p>
	 * 
	 * @param key The key containing the sensitive data.
	 * 
	 */
	public static void clear(Key key) {
		getInstance().doClear(key);
	}
	
	/** 
	 * <p>Clears sensitive data buffers associated with the components of the key pair.</p>
	 * 
	 * @param keyPair The key pair containing the sensitive data.
	 * 
	 */
	public static void clear(KeyPair keyPair) {
		getInstance().doClear(keyPair);
	}
	
	/** 
	 * <p>Clears sensitive data buffers associated with the cipher.</p>
	 * 
	 * @param cipher The cipher containing the sensitive data.
	 * 
	 */
	public static void clear(Cipher cipher) {
		getInstance().doClear(cipher);
	}

	/** 
	 * <p>Clears sensitive data buffers associated with the MAC.</p>
	 * 
	 * @param mac The MAC containing the sensitive data.
	 * 
	 */
	public static void clear(Mac mac) {
		getInstance().doClear(mac);
	}
	
	/** 
	 * <p>Clears sensitive data buffers associated within the byte array.</p>
	 * 
	 * @param bytes The byte array containing the sensitive data.
	 * 
	 */
	public static void clear(byte[] bytes) {
		getInstance().doClear(bytes);
	}
	
	/**
	 * A null key is skipped. Any other key clears itself through its own wipe method.
	 */
	public void doClear(ClearableKey key) {
		if (key != null) {
			key.clear();
		}
	}
	
	public void doClear(Object object) {
		if (object == null) {
			return;
		}
		
		try {
			// Get the memClear like method from the object and invoke
			Method method = object.getClass().getDeclaredMethod("clearSensitiveData");
			// getDeclaredMethod finds only a no-argument method declared on the runtime class
			// itself, not one it inherits. An inherited method, an inaccessible one, or one that
			// throws ends in the catch below, and the object is left as it is.
			method.invoke(object);
		} catch (Exception exception) {
			// This method is best effort, so catch exceptions and continue if they occur
			if (Debug.isVerbose()) {
				Debug.println("Unable to clear sensitive data on object. " + exception.toString());
			}
		}	
	}
	
	public void doClear(Key key) {
		// ClearableKey is tested first so that such keys use their own wipe. Every other key, null
		// included, goes to SensitiveData.
		if (key instanceof ClearableKey) {
			doClear((ClearableKey) key);
		} else {
			SensitiveData.clear(key);
		}
	}
	
	public void doClear(KeyPair keyPair) {
		SensitiveData.clear(keyPair);
	}
	
	public void doClear(Cipher cipher) {
		SensitiveData.clear(cipher);
	}
	
	public void doClear(Mac mac) {
		SensitiveData.clear(mac);
	}
	
	public void doClear(byte[] buffer) {
		SensitiveData.clear(buffer);
	}

}
