/*
 * Wraps a native PKCS#11 module, with one object per module path. getInstance caches each object
 * in a synchronized map. The constructor initializes the module and keeps the returned int handle.
 * Each public method passes that handle with its own arguments to a matching private native
 * method, then returns the result or lets its Pkcs11Exception through. Slot and session ids are
 * plain longs: openSession returns a session that login, logout, findCertObjects, signData and
 * closeSession then take. unloadAll releases the handles and empties the cache.
 */
package welroren.smartcard.pkcs11;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.secsignerext.KeyPairInfo;
import welroren.secsignerext.LibraryLoader;
import welroren.secsignersigg.Log;
import welroren.secsignerext.MsCryptProvContainerInfo;
import welroren.secsignerext.Pkcs11Exception;
import welroren.secsignerext.TokenInfo;

public class Pkcs11 {

	/**
	 * Cache of initialized modules keyed by the driver path; getInstance fills it and unloadAll
	 * empties it.
	 */
	private static Map<String,Pkcs11> instances = Collections.synchronizedMap(new HashMap<String,Pkcs11>());

	/**
	 * Logs the path only when a new module is initialized. If the constructor throws, nothing is
	 * cached and the exception reaches the caller, so a later call tries again.
	 */
	public static Pkcs11 getInstance(String driver) throws Pkcs11Exception {
		Pkcs11 pkcs11 = instances.get(driver);
		if (null == pkcs11) {
			Log.info("PKCS#11 cInitialize at "+driver);
			pkcs11 = new Pkcs11(driver);
			instances.put(driver, pkcs11);
		}
		return pkcs11;
	}

	/**
	 * Handle from cInitialize; it stays 0 when initialization failed with the ignored error code.
	 */
	private int handle;
	
	private Pkcs11(String libPath) throws Pkcs11Exception {
		new LibraryLoader();
		try {
			handle = cInitialize(libPath);
		}
		catch (Pkcs11Exception pe) {
			// Error code 0x191 is printed and swallowed, so construction succeeds with the handle
			// still 0; any other code is rethrown and no object is created.
			if (pe.getErrorCode() == 0x191L) {
				System.out.println("PKCS#11 ignored: "+pe);
			}
			else throw pe;
		}
	}

	private native int cInitialize(String libPath) throws Pkcs11Exception;

	public String getInfo() throws Pkcs11Exception {
		return cGetInfo(this.handle);
	}

	private native String cGetInfo(int handle) throws Pkcs11Exception;

	public String readReaderInfo(long slotId) throws Pkcs11Exception {
		return getReaderInfo(this.handle, slotId);
	}

	private native String getReaderInfo(int handle, long slotId) throws Pkcs11Exception;

	public void initToken(long slotId, byte[] pin, byte[] label) throws Pkcs11Exception {
		cInitToken(this.handle, slotId, pin, label);
	}
	
	private native void cInitToken(int handle, long slotId, byte[] pin, byte[] label) throws Pkcs11Exception;

	public void initPin(long slotId, byte[] pin) throws Pkcs11Exception {
		cInitPIN(this.handle, slotId, pin);
	}
	
	private native void cInitPIN(int handle, long slotId, byte[] pin) throws Pkcs11Exception;

	public void setPin(long slotId, byte[] oldPin, byte[] newPin) throws Pkcs11Exception {
		cSetPIN(this.handle, slotId, oldPin, newPin);
	}
	
	private native void cSetPIN(int handle, long slotId, byte[] oldPin, byte[] newPin) throws Pkcs11Exception;

	public long[] getSlotList(boolean tokenPresent) throws Pkcs11Exception  {
		return cGetSlotList(this.handle, tokenPresent);
	}

	private native long[] cGetSlotList(int handle, boolean tokenPresent) throws Pkcs11Exception;

	public TokenInfo readTokenInfo(long ctn) throws Pkcs11Exception {
		return getTokenInfo(this.handle, ctn);
	}

	private native TokenInfo getTokenInfo(int handle, long ctn) throws Pkcs11Exception;

	public int getMinPinLength(long ctn) throws Pkcs11Exception {
		return cGetTokenMinPinLength(this.handle, ctn);
	}
	
	private native int cGetTokenMinPinLength(int handle, long ctn) throws Pkcs11Exception;

	public int getMaxPinLength(long ctn) throws Pkcs11Exception {
		return cGetTokenMaxPinLength(this.handle, ctn);
	}
	
	private native int cGetTokenMaxPinLength(int handle, long ctn) throws Pkcs11Exception;

	public boolean isTokenPresent(long ctn) throws Pkcs11Exception {
		return tokenPresent(this.handle, ctn);
	}
	
	private native boolean tokenPresent(int handle, long ctn) throws Pkcs11Exception;

	/**
	 * Returns the session id that login, logout, signData, findCertObjects and closeSession take.
	 */
	public long openSession(long ctn, long flags) throws Pkcs11Exception {
		return cOpenSession(this.handle, ctn, flags);
	}
	
	private native long cOpenSession(int handle, long ctn, long flags) throws Pkcs11Exception;

	public void closeSession(long session) throws Pkcs11Exception {
		cCloseSession(this.handle, session);
	}
	
	private native void cCloseSession(int handle, long session) throws Pkcs11Exception;

	public void login(long session, long role, byte[] pin) throws Pkcs11Exception {
		cLogin(this.handle, session, role, pin);
	}
	
	private native void cLogin(int handle, long session, long role, byte[] pin) throws Pkcs11Exception;

	public void logout(long session) throws Pkcs11Exception {
		cLogout(this.handle, session);
	}
	
	private native void cLogout(int handle, long session) throws Pkcs11Exception;

	public void createCertificate(long slotId, byte[] label, byte[] serialNo, byte[] x509cert, byte[] id, byte[] rootModulus, byte[] derX509Cert) throws Pkcs11Exception {
		createCertObject(this.handle, slotId, label, serialNo, x509cert, id, rootModulus, derX509Cert);
	}

	private native void createCertObject(int handle, long slotId, byte[] label, byte[] serialNo, byte[] x509cert, byte[] id, byte[] rootModulus, byte[] derX509Cert) throws Pkcs11Exception;

	public byte[][] findCertObjects(long slotId, long session) throws Pkcs11Exception {
		return findObjects(this.handle, slotId, session);
	}

	private native byte[][] findObjects(int handle, long slotId, long session) throws Pkcs11Exception;

	/**
	 * Takes no session, only the slot, a DER certificate and an int algorithm. signData is the
	 * variant that takes an open session, an object id and a long algorithm.
	 */
	public byte[] signWithKey(long slotId, byte[] derX509Cert, int algorithm) throws Pkcs11Exception {
		return signWithKeyIndex(this.handle, slotId, derX509Cert, algorithm);
	}

	private native byte[] signWithKeyIndex(int handle, long slotId, byte[] derX509Cert, int algorithm) throws Pkcs11Exception;
	
	public byte[] signData(long slotId, long session, byte[] id, long algorithm) throws Pkcs11Exception {
		return sign(this.handle, slotId, session, id, algorithm);
	}

	private native byte[] sign(int handle, long slotId, long session, byte[] id, long algorithm) throws Pkcs11Exception;
	
	public byte[] decryptData(long slotId, byte[] data, int keyIndex) throws Pkcs11Exception {
		return decrypt(this.handle, slotId, data, keyIndex);
	}
	
	private native byte[] decrypt(int handle, long slotId, byte[] data, int keyIndex) throws Pkcs11Exception;

	/**
	 * Returns nothing, so any random bytes can only come back in the data array the caller passes.
	 */
	public void generateRandom(long slotId, byte[] data) throws Pkcs11Exception {
		genRandom(this.handle, slotId, data);
	}
	
	private native void genRandom(int handle, long slotId, byte[] data) throws Pkcs11Exception;

	public boolean isPinSecure(long slotId) throws Pkcs11Exception {
		return isSecurePin(this.handle, slotId);
	}

	private native boolean isSecurePin(int handle, long slotId) throws Pkcs11Exception;

	public KeyPairInfo generateKeyPair(long slotId, byte[] mechanism, int keyLength, byte[] algorithm, byte[] reserved) throws Pkcs11Exception {
		return cGenerateKeyPair(this.handle, slotId, mechanism, keyLength, algorithm, reserved);
	}

	private native KeyPairInfo cGenerateKeyPair(int handle, long slotId, byte[] mechanism, int keyLength, byte[] algorithm, byte[] reserved) throws Pkcs11Exception;

	/**
	 * Unlike the other natives, this one takes no handle argument, so it does not go through this
	 * object's handle.
	 */
	public native MsCryptProvContainerInfo[] getMsCryptProvContainerInfo() throws Pkcs11Exception;

	private native void unloadLib(int handle);

	/**
	 * Releases this object's native handle; unloadAll calls it for each cached object.
	 */
	private final void unload() {
 		unloadLib(this.handle);
	}
	
	public static void unloadAll() {
		// Unloads all modules and drops them from the cache; the next getInstance initializes anew.
		instances.values().forEach(Pkcs11::unload);
		// Clears only after unloading, so later getInstance calls never receive an object whose
		// handle was released.
		instances.clear();
	}

}
