/*
 * Java front end to a native smart-card terminal driver, with one object per driver path.
 * getInstance caches objects in a synchronized map, so repeat calls with the same path return the
 * same object and its native handle from initLib. initialize, exchangeData and closeChannel pass
 * that handle, together with the caller's arguments, to the matching native call and return its
 * int result unchanged. unloadAll releases every cached handle.
 */
package welroren.smartcard.ctapi;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import welroren.secsignerext.LibraryLoader;

public class CtApi {

	/**
	 * Keyed by the driver path string given to getInstance; entries stay until unloadAll clears
	 * them.
	 */
	private static Map<String,CtApi> instances = Collections.synchronizedMap(new HashMap<String,CtApi>());

	public static CtApi getInstance(String driver) {
		new LibraryLoader();
		CtApi ctApi = instances.get(driver);
		if (null == ctApi) {
			ctApi = new CtApi(driver);
			instances.put(driver, ctApi);
		}
		return ctApi;
	}

	/**
	 * Native handle returned by initLib; the protected constructor leaves it at 0.
	 */
	private int handle;
	
	private CtApi(String libPath) {
		handle = this.initLib(libPath);
	}
	
	protected CtApi() {
		new LibraryLoader();
	}

	private native int initLib(String libPath);

	private native int init(int handle, int ctn, int pn);

	public int initialize(int ctn, int pn) {
		return this.init(this.handle, ctn, pn);
	}

	private native int data(int handle, int ctn, byte dad, byte sad, int dataLen, byte[] data, int resultBufferLength, byte[] resultBuffer) throws IOException;
	
	public int exchangeData(int ctn, byte dad, byte sad, int dataLen, byte[] data, int resultBufferLength, byte[] resultBuffer) throws IOException {
		return this.data(this.handle, ctn, dad, sad, dataLen, data, resultBufferLength, resultBuffer);
	}

	private native int close(int handle, int ctn) throws IOException;

	public int closeChannel(int ctn) throws IOException {
		return this.close(this.handle, ctn);
	}

	private native void unloadLib(int handle);
	
	private final void unload() {
 		unloadLib(this.handle);
	}

	public static void unloadAll() {
		new LibraryLoader();
 		// Unloads every driver ever loaded and drops the map entries, so later getInstance calls
 		// load the driver again.
 		synchronized (instances) {
 			instances.values().forEach(CtApi::unload);
 			instances.clear();
 		}
	}
	
}
