package welroren.secsignerext;

/**
 * Loads the native library behind the smart card and Windows wrappers (CtApi, Pcsc, Pkcs11,
 * WinTools) once per class loader; constructing it binds their native methods. The library is
 * the file named by the system property {@value #LIBRARY_PATH_PROPERTY}, else the library
 * {@value #LIBRARY_NAME} on java.library.path.
 */
public final class LibraryLoader {

    /** System property with the absolute path of the native library. */
    public static final String LIBRARY_PATH_PROPERTY = "welroren.native.library";

    /** Name of the native library on java.library.path (welrorennative.dll, libwelrorennative.so). */
    public static final String LIBRARY_NAME = "welrorennative";

    /**
     * Static, so loading happens once per class loader; read and written only inside the
     * synchronized load.
     */
    private static boolean loaded;

    /**
     * Loads the library unless it is loaded already.
     *
     * @throws UnsatisfiedLinkError if the library cannot be loaded; the next construction tries again
     */
    public LibraryLoader() {
        load();
    }

    private static synchronized void load() {
        if (loaded) {
            return;
        }
        String path = System.getProperty(LIBRARY_PATH_PROPERTY);
        if (path != null && !path.isEmpty()) {
            // System.load needs an absolute path; loadLibrary maps the name per platform, as in
            // welrorennative.dll or libwelrorennative.so.
            System.load(path);
        } else {
            System.loadLibrary(LIBRARY_NAME);
        }
        // Set only after a load succeeds; when it throws, loaded stays false and the next
        // construction tries again.
        loaded = true;
    }
}
