/*
 * Loads a native library once per JVM and exposes Windows registry calls through it. Opened key
 * handles come back as long and are passed to the query and close calls.
 */
package welroren.windows;

import java.io.IOException;

import welroren.secsignerext.LibraryLoader;

public class WinTools {

	private static boolean loaded;

	public native long regOpenKeyEx(long hKey, String lpSubKey, long samDesired) throws IOException;
	public native void regCloseKey(long hKey) throws IOException;
	public native String regQueryValueEx(long hKey, String lpValueName) throws IOException;
	
	public WinTools(String libPath) throws IOException {
		new LibraryLoader();
		if (!loaded) {
			try {
				System.load(libPath);
				loaded = true;
			}
			catch (ThreadDeath td) {
				throw td;
			}
			catch (Throwable t) {
				throw new IOException("Cannot load DLL: "+t);
			}
		}

	}

}
