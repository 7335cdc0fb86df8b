package welroren.secsignerext;

import welroren.secsignersigg.ConfigException;
import java.awt.Component;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.swing.JFileChooser;

import welroren.secsignersigg.Base64Codec;
import welroren.secsignersigg.CipherParams;
import welroren.secsignersigg.ErrorMessages;
import welroren.secsignersigg.ImageTypeDetector;
import welroren.secsignersigg.Log;
import welroren.secsignersigg.PasswordHasher;
import welroren.secsignersigg.Pbkdf2Spec;
import welroren.secsignersigg.SecSignerConstants;
import welroren.secsignersigg.StreamUtils;
import welroren.secsignersigg.StringUtils;

/**
 * File, resource and HTTP utility methods.
 */
public class FileUtils extends FileUtil {

   public FileUtils() {
   }

   /**
    * Write byte[] to file.
    *
    * @param fName
    *           the file name where to write data to
    * @param data
    *           the data to be written
    * @return the name of the file written
    * @throws IOException
    *            Signals that an I/O exception has occurred.
    */
   public static final String writeFile(final String fName, final byte[] data) throws IOException {
      return writeFile(fName, data, null);
   }

   /**
    * Write byte[] to file.
    *
    * @param fName
    *           the file name where to write data to
    * @param data
    *           the data to be written
    * @param owner
    *           an owning component, used to locate the dialog window, when asking to overwrite an existing file
    *           if owner == null, no dialog will be shown.
    * @return the name of the file written
    * @throws IOException
    *            Signals that an I/O exception has occurred.
    */
   public static final String writeFile(final String fName, final byte[] data, final Component owner)
         throws IOException {
      return writeFile(new File(fName), data, owner);
   }

   /**
    * Write byte[] to file.
    *
    * @param file
    *           the file where to write data to
    * @param data
    *           the data to be written
    * @return the name of the file written
    * @throws IOException
    *            Signals that an I/O exception has occurred.
    */
   public static final String writeFile(final File file, final byte[] data) throws IOException {
      return writeFile(file, data, null);
   }

   /**
    * Write byte[] to file.
    *
    * @param file
    *           the file where to write data to
    * @param data
    *           the data to be written
    * @param owner
    *           an owning component, used to locate the dialog window, when asking to overwrite an existing file
    *           if owner == null, no dialog will be shown.
    * @return the name of the file written
    * @throws IOException
    *            Signals that an I/O exception has occurred.
    */
   public static final String writeFile(final File file, final byte[] data, final Component owner)
         throws IOException, FileNotFoundException {
      // A null file or null data is rejected before any dialog or stream is opened, so nothing is
      // created on disk in those cases.
      if (null == file) {
         throw new IOException("Could not write data to file: No file (name) provided.");
      }
      if (null == data) {
         throw new IOException("Could not write file '" + file.getAbsolutePath() + "': No content provided.");
      }
      File toFile = file;
      // Ask a user if an existing file should be overwritten:
      if ((null != owner) && file.exists()) {
         final JFileChooser fileChooser = new JFileChooser();
         fileChooser.setDialogTitle(ErrorMessages.getMessage(90000064,
               toFile.getName().replace("\n", " ")));
         fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
         fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
         fileChooser.setSelectedFile(toFile);
         if (fileChooser.showSaveDialog(owner) != JFileChooser.APPROVE_OPTION) {
            // Overwrite cancelled:
            throw new IOException("Write to file " + file.getAbsolutePath() + " canceled by user.");
         }
         // The user may pick a different file in the dialog, so all further writing goes to
         // toFile, not to the file that was passed in.
         toFile = fileChooser.getSelectedFile();
      }
      // The stream is closed only on the success path; if write or flush throws, the descriptor
      // stays open until garbage collection.
      final FileOutputStream fos = new FileOutputStream(toFile);
      fos.write(data);
      fos.flush();
      fos.close();
      // The log names the requested file, which differs from the written one when the user chose
      // another name in the dialog.
      Log.info("Wrote file '" + file.getAbsolutePath() + "' with " + data.length + " bytes.");
      // Return effective name of written file (after showing the file save dialog):
      return toFile.getName();
   }

   /**
    * Write lines in data as each to one base64 encoded line of file f.
    *
    * @param fName
    *           the f
    * @param data
    *           the data
    * @return true on success
    */
   public static boolean writeLines(final String fName, final byte[][] data) {
      // Return imediately if no data to write to file:
      if (data == null) {
         // A null array counts as success and leaves any existing file untouched, just like an
         // empty array below.
         return true;
      }
      // If array has a length, save data:
      if (data.length > 0) {
         final File f = new File(fName);
         FileOutputStream fo = null;
         boolean ok = false;
         try {
            fo = new FileOutputStream(f.getAbsolutePath());
            for (final byte[] element : data) {
               // Write prov. existing record:
               if (null != element) {
                  // A null element still produces an empty line, so line positions are kept;
                  // readLines turns empty lines back into null, round-tripping the gaps.
                  fo.write(Base64Codec.encode(element, false));
               }
               // Write line:
               fo.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            fo.flush();
         } catch (Exception e) {
            Log.error("Could not write to file '" + f.getAbsolutePath() + "': " + e);
            return false;
         } finally {
            if (null != fo) {
               try {
                  fo.close();
                  // Success is only set after a clean close; the catch above returns false before
                  // this flag matters, so a write failure can never report true.
                  ok = true;
               } catch (Exception e) {
                  Log.error("Could close file '" + f.getAbsolutePath() + "': " + e);
                  ok = false;
               }
            }
         }
         return ok;
      } else {
         return true;
      }
   }

   /**
    * Read each line of a file.
    *
    * @param fName
    *           the file name
    * @return the lines read or null if failed
    */
   public static byte[][] readLines(final String fName) {
      return readLines(new File(fName));
   }

   /**
    * Read each line of a file.
    *
    * @param f
    *           the File
    * @return the lines read or null if failed
    */
   public static byte[][] readLines(final File f) {
      // Read whole file:
      final String[] lines = readTextLines(f);
      // Reading failed:
      if (lines == null) {
         // A read failure yields null, and so does a file with no lines, so callers cannot tell
         // the two apart by the result.
         return null;
      }
      final int len = lines.length;
      byte[][] data = null;
      // Decode each line read, empty lines become null:
      if (len > 0) {
         data = new byte[len][];
         for (int i = 0; i < len; i++) {
            data[i] = Base64Codec.decode(lines[i]);
            // Empty decoded lines become null, mirroring writeLines, which writes null records as
            // empty lines.
            if (data[i].length == 0) {
               data[i] = null;
            }
         }
      } else {
         data = null;
      }
      return data;
   }

   /**
    * Try loading a resource from the code base.
    * @param resourceName    File name to be loaded from the class path/code base.
    * @return  Byte array of the loaded file content or <code>null</code>, if the file could not be loaded.
    */
   public static byte[] loadResource(String resourceName) {
      // A null name fails fast with NullPointerException; every other failure below is logged and
      // returns null instead of throwing.
      Objects.requireNonNull(resourceName, "Resource name to read from code base is null.");
      ClassLoader ccl = Thread.currentThread().getContextClassLoader();
      if (null == ccl) {
         Log.warn("Context class loader is null when trying to read \"" + resourceName + "\" from the code base.");
         return null;
      }
      ByteArrayOutputStream baos = null;
      InputStream resIn = null;
      try {
         baos = new ByteArrayOutputStream();
         // The context class loader is used, not this class's loader, so the lookup follows
         // whatever loader the calling thread has set.
         resIn = ccl.getResourceAsStream(resourceName);
         if (null == resIn) {
            Log.warn("Resource " + resourceName + " not found by the class loader.");
            return null;
         }
         StreamUtils.copy(resIn, baos);
         return baos.toByteArray();
      } catch (IOException e) {
         Log.error(e, "Could not load resource " + resourceName + " from the class loader");
         return null;
      } finally {
         if (null != baos) {
            try {
               baos.close();
            } catch (IOException ioe) {
               Log.warn("Could not close BAOS after loading resource " + resourceName + " from the class loader: " +
                  ioe.getMessage());
            }
         }
         if (null != resIn) {
            try {
               resIn.close();
            } catch (IOException ioe) {
               Log.error("Could not close resource input stream after loading resource " + resourceName +
                  " from the class loader: " + ioe.getMessage());
            }
         }
      }
   }

   /**
    * Determine path to file in java.class.path.
    *
    * @param fileName
    *           the filename within the classpath
    * @param installPath
    *           the installation path
    * @return the class path as {@link File}
    * @throws IOException
    *            Signals that an I/O exception has occurred.
    */
   public final File findClassPathDir(final String fileName, final String installPath) throws IOException {
      // Try to find file in classpath:
      final String classPath = System.getProperty("java.class.path");
      // File.pathSeparator is a constant that is not null on a normal JVM; the semicolon fallback
      // is only a guard.
      String pathSep = File.pathSeparator;
      if (null == pathSep) {
         pathSep = ";";
      }
      final StringTokenizer st = new StringTokenizer(classPath, pathSep);
      while (st.hasMoreTokens()) {
         final String s = st.nextToken();
         // Matching uses endsWith on the raw entry, so "x.jar" also matches "libx.jar"; the first
         // hit in class path order wins.
         if (s.endsWith(fileName)) {
            final File f = new File(s);
            // The path is made absolute first so getParentFile is not null for a bare relative
            // entry like "a.jar".
            final File fRet = new File(f.getAbsolutePath());
            return fRet.getParentFile();
         }
      }
      // Try to find in installation directory:
      if (null != installPath) {
         final File dirInstall = new File(installPath);
         final File testFile = new File(dirInstall, fileName);
         if (testFile.exists()) {
            Log.debug("Found " + testFile.getAbsolutePath() + " in the installation path.");
            return dirInstall;
         }
      }
      // This reflective OSGi lookup is the last resort; any failure in it, including a missing
      // method, is only logged as a warning, and control falls through to the final exception.
      try {
         // Ask the OSGi container for its class definitions:
         final ClassLoader cl = this.getClass().getClassLoader();
         final Object classpathManager = cl.getClass().getMethod("getClasspathManager").invoke(cl);
         if (null == classpathManager) {
            throw new IOException("OSGI class path manager is null");
         }
         final Object[] bundleEntries =
               (Object[]) classpathManager.getClass().getMethod("getHostClasspathEntries").invoke(classpathManager);
         if ((null != bundleEntries) && (bundleEntries.length >= 1)) {
            // The getter methods are resolved from the first entry's class and reused for all
            // entries, which assumes every entry has the same type.
            final Method getBundle = bundleEntries[0].getClass().getMethod("getBundleFile");
            final Method getBase = getBundle.getReturnType().getMethod("getBaseFile");
            for (final Object bundleEntry : bundleEntries) {
               final Object bf = getBundle.invoke(bundleEntry);
               if (null == bf) {
                  throw new IOException("OSGI bundle file is null");
               }
               final File bfFile = (File) getBase.invoke(bf);
               if (bfFile.getName().equalsIgnoreCase(fileName)) {
                  return bfFile.getParentFile();
               }
            } // End for all entries
         } else {
            throw new IOException("OSGI class path entries are null");
         }
      } catch (Exception e) {
         Log.warn("Search for '" + fileName + "' in possible OSGi class path failed: " + e.getMessage());
      }
      throw new IOException("Unable to find '" + fileName + "' in classpath '" + classPath);
   }

   /**
    * Read file within the class path directory, or from the installation path (if given).
    *
    * @param fileName
    *           the file name within the class path directory
    * @param installPath
    *           the installation path
    * @return the byte[] containing data of file
    * @throws IOException
    *            Signals that an I/O exception has occurred.
    * @throws FileNotFoundException the file not found exception
    */
   public final byte[] readClassPathFile(final String fileName, final String installPath) throws IOException,
         FileNotFoundException {
      // Read file from class path:
      final File file = new File(findClassPathDir(fileName, installPath), fileName);
      // The input stream is closed once the copy ends, also when copying fails.
      final FileInputStream fis = new FileInputStream(file);
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      try {
         StreamUtils.copy(fis, baos);
      } finally {
         fis.close();
      }
      return baos.toByteArray();
   }

   /**
    * Move a file; copy and delete it, if it cannot be renamed.
    *
    * @param fSrc
    *           the f source
    * @param fDest
    *           the f destination
    * @throws FileNotFoundException
    *            the file not found exception
    * @throws IOException
    *            Signals that an I/O exception has occurred.
    */
   public static final void moveFile(final File fSrc, final File fDest) throws FileNotFoundException, IOException {
      if ((fSrc != null) && (fDest != null)) {
         // Moving a file onto itself is a no-op; a null argument or missing source is likewise
         // ignored without error.
         if (!fSrc.getAbsolutePath().equals(fDest.getAbsolutePath())) {
            if (fSrc.exists()) {
               if (!fSrc.renameTo(fDest)) {
                  // Copy file, if rename failed maybe because source and dest
                  // are on different filesystems:
                  Log.info("Could not rename " + fSrc.getAbsolutePath() + " to " + fDest.getAbsolutePath() +
                        ". Copying the file instead and removing it.");
                  copyFile(fSrc, fDest);
                  // After a copy fallback the source must be deleted to finish the move; if that
                  // fails, both copies remain and an IOException is raised.
                  if (!fSrc.delete()) {
                     throw new IOException("Could not delete " + fSrc.getAbsolutePath() +
                        " after copying it as a replacement of move.");
                  }
               }
            }
         }
      }
   }

   /**
    * Copy a file.
    *
    * @param fSrc
    *           the f source
    * @param fDest
    *           the f destination
    * @return the int
    * @throws FileNotFoundException
    *            the file not found exception
    * @throws IOException
    *            Signals that an I/O exception has occurred.
    */
   public static int copyFile(final File fSrc, final File fDest) throws FileNotFoundException, IOException {
      final FileInputStream fis = new FileInputStream(fSrc);
      final FileOutputStream fos = new FileOutputStream(fDest);
      final byte[] buf = new byte[4096];
      int l;
      // The count starts at -1, so a copied file of N bytes returns N-1, and an empty file returns
      // -1.
      int retVal = -1;
      // The loop stops on 0 as well as -1; a plain FileInputStream returns 0 only for a
      // zero-length buffer, so that is not hit here.
      while ((l = fis.read(buf)) > 0) {
         fos.write(buf, 0, l);
         retVal += l;
      }
      // Streams are closed only when copying succeeds; an exception in the loop leaves both open.
      fos.close();
      fis.close();
      return retVal;
   }

   /**
    * Determine the size of all files in the given directory
    * according to the given pattern.
    *
    * @param dir      The directory where to check the size of the files.
    * @param pattern  Pattern for name of files to check (<code>null</code>, for counting all files).
    * @return   Size in bytes of all files matching the given filename pattern.
    */
   public static long sizeOfFiles(final File dir, final String pattern) {
      long fileSize = 0;
      // A missing path or a plain file gives 0 rather than an error; subdirectories are not
      // descended into, and their own length() is added when they match.
      if (!dir.exists()) {
         return fileSize;
      }
      if (!dir.isDirectory()) {
         return fileSize;
      }
      // Determine/iterate over all files:
      final File[] files = dir.listFiles();
      // listFiles returns null on an I/O error, which counts as an empty directory.
      final int nFiles = files == null ? 0 : files.length;
      final boolean checkPattern = null != pattern;
      for (int i = 0; i < nFiles; i++) {
         // Sum up size of all matching files:
         if (!checkPattern || StringUtils.matchesPattern(files[i].getName(), pattern)) {
            fileSize += files[i].length();
         }
      }
      return fileSize;
   }

   /**
    * Determine the count of files in the given directory according to the given pattern.
    *
    * @param dir      The directory where to check the count of the files.
    * @param pattern  Pattern for name of files to check (<code>null</code>, for counting all files).
    * @return   Count of files matching the given filename pattern.
    */
   public static int countFiles(final File dir, final String pattern) {
      // This counts directories as well as files; with a null pattern every entry is counted.
      if (!dir.exists()) {
         return 0;
      }
      if (!dir.isDirectory()) {
         return 0;
      }
      // Determine/iterate over all files:
      final File[] files = dir.listFiles();
      final int nLogFiles = files == null ? 0 : files.length;
      if (null == pattern) {
         return nLogFiles;
      } else {
         int nFiles = 0;
         for (int i = 0; i < nLogFiles; i++) {
            if (StringUtils.matchesPattern(files[i].getName(), pattern)) {
               nFiles++;
            }
         }
         return nFiles;
      }
   }

   /**
    * Move all files from one directory to another.
    *
    * @param dirSrc
    *           the dir source
    * @param dirTgt
    *           the dir destination
    * @return true on success
    */
   public static boolean moveFiles(final File dirSrc, final File dirTgt) {
      // Check prerequisites:
      if (null == dirSrc) {
         Log.debug("Cannot move files: No source directory given.");
         return false;
      }
      if (!dirSrc.exists()) {
         Log.debug("Cannot move files: " + dirSrc.getAbsolutePath() + " does not exist.");
         return false;
      }
      if (!dirSrc.isDirectory()) {
         Log.debug("Cannot move files: " + dirSrc.getAbsolutePath() + " is not a directory.");
         return false;
      }
      if (null == dirTgt) {
         Log.debug("Cannot move files: No target directory given.");
         return false;
      }
      if (!dirTgt.exists()) {
         // mkdirs may fail quietly, so existence is checked again right after.
         dirTgt.mkdirs();
      }
      if (!dirTgt.exists()) {
         Log.debug("Cannot move files: " + dirTgt.getAbsolutePath() + " does not exist.");
         return false;
      }
      if (!dirTgt.isDirectory()) {
         Log.debug("Cannot move files: " + dirTgt.getAbsolutePath() + " is not a directory.");
         return false;
      }
      // Move the files:
      final File[] srcFiles = dirSrc.listFiles();
      final int nSrcFiles = null == srcFiles ? 0 : srcFiles.length;
      for (int i = 0; i < nSrcFiles; i++) {
         final File srcFile = srcFiles[i];
         final File tgtFile = new File(dirTgt, srcFile.getName());
         if (srcFile.isDirectory()) {
            // Subdirectories are merged recursively; the first failing subdirectory stops the
            // whole move, leaving earlier entries already moved.
            if (!moveFiles(srcFile, tgtFile)) {
               return false;
            }
         } else {
            // A file that cannot be renamed stays in the source and stops the move with false.
            // The emptied source directories are not removed.
            if (!srcFile.renameTo(tgtFile)) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * Encrypt data within the given password.
    *
    * @param data          A byte array to be encrypted.
    * @param password      Password for encryption.
    * @param salt          Salt for password based encryption
    * @return  Encrypted file content.
    * @throws IOException  If password is less than six characters long or encryption failed.
    * @throws CryptoException If the encryption failed.
    */
   public static byte[] encryptData(final byte[] data, final String password, byte[] salt)
         throws IOException, CryptoException {
      // Passwords under 6 UTF-16 characters are refused with IOException before any key
      // derivation.
      if ((StringUtils.isNullOrEmpty(password)) || (password.length() < 6)) {
         throw new IOException("Given password must be at least 6 characters long.");
      }
      SecureRandom rand = new SecureRandom();
      byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
      // The key has 32 bytes, derived from the UTF-8 password and the salt with 2048 iterations
      // over SHA-256; the same password and salt always give the same key.
      byte[] key = PasswordHasher.deriveKey(
                      new Pbkdf2Spec(new Sha256Digest()),
                      pwd,
                      salt,
                      2048,
                      32);
      CipherParams param = new CipherParams(key);
      // A fresh random IV of the cipher's IV length is drawn on every call, so equal inputs
      // encrypt to different outputs.
      byte[] iv = new byte[param.getIvLength()];
      rand.nextBytes(iv);
      final ByteArrayOutputStream baos   = new ByteArrayOutputStream();
      // The output stream is closed before reading the buffer, so any final cipher block is
      // included in the result.
      final EncryptingStream encryptor   = new EncryptingStream(baos, param, iv, true, false);
      encryptor.write(data);
      encryptor.close();
      return baos.toByteArray();
   }
   
   /** @see #encryptData(byte[], String, byte[])
    *  @param data          A byte array to be processed.
    *  @param password      Password for the key derivation.
    *  @param salt          Salt for password based encryption
    *  @return A byte array containing the processed data.
    */
   public static byte[] encryptDataNoRandomIv(final byte[] data, final String password, byte[] salt) throws IOException, CryptoException {
      if ((StringUtils.isNullOrEmpty(password)) || (password.length() < 6)) {
         throw new IOException("Given password must be at least 6 characters long.");
      }
      byte[] pwd = password.getBytes(StandardCharsets.UTF_8);
      byte[] key = PasswordHasher.deriveKey(
            new Pbkdf2Spec(new Sha256Digest()),
            pwd,
            salt,
            2048,
            32);
      CipherParams param = new CipherParams(key);
      final ByteArrayOutputStream baos   = new ByteArrayOutputStream();
      // No IV is passed here, so with the same password and salt this output is deterministic,
      // unlike encryptData.
      final CipherStream encryptor = new CipherStream(baos, param, false, false);
      encryptor.write(data);
      encryptor.close();
      return baos.toByteArray();
   }

   /**
    * Append new data to an existing file.
    *
    * @param file File to append to.
    * @param data Data to append.
    * @throws FileNotFoundException If file does not exist or cannot be written to.
    * @throws IOException   If file cannot be appended.
    */
   public static void appendToFile(final File file, final byte[] data) throws IOException, FileNotFoundException {
      // The second argument opens the file in append mode; a missing file is created. The stream
      // stays open if the write throws.
      final FileOutputStream fos = new FileOutputStream(file, true);
      fos.write(data);
      fos.close();
   }

   /** @see #loadFromUrl(URL, String, boolean, boolean) */
   public FileContent loadFromUrl(final URL u, final String sUrl) throws IOException {
      return loadFromUrl(u, sUrl, true, true);
   }

   /** @see #loadFromUrl(URL, String, boolean, boolean) */
   public FileContent loadFromUrl(final URL u, final String sUrl, final boolean implicitOverwrite) throws IOException {
      return loadFromUrl(u, sUrl, implicitOverwrite, true);
   }

   /**
    * Load the content of a local or remote resource.
    * @param u               Base URL for resolving a relative resource URL.
    * @param sUrl            Local or remote resource to be loaded.
    * @param directLoad      Currently unused.
    * @param searchClassPath If <code>true</code>, try to load file from CLASSPATH,
    *                        using a file URL, class loader or URLClassLoader candidate
    * @return  The FileContent object wrapping the downloaded resource or <code>null</code>.
    * @throws IOException  If the content could not be read from the given source or
    *                      no source could be found.
    * @throws MalformedURLException  If the URL would be a file URL, but of an invalid
    *                      format.
    */
   public FileContent loadFromUrl(final URL u,
                                  final String sUrl,
                                  final boolean directLoad,
                                  final boolean searchClassPath)
         throws IOException, MalformedURLException {
      // Sources are tried in order: file URL, this class's loader, the context class loader,
      // URLClassLoader entries, then the URL resolved against u. The first one that opens wins.
      if (null == sUrl) {
         throw new IOException("Cannot read URL: No file name provided.");
      }
      final ByteArrayOutputStream out = new ByteArrayOutputStream();
      String contentType = null;
      String charset = null;
      InputStream is = null;
      URL fileUrl = null;
      // File URL, fetch a file from the local file system:
      try {
         // Any parse or open failure of a file URL, such as a missing file, is swallowed and the
         // next source is tried.
         UrlParser up = new UrlParser(sUrl);
         if ("file".equalsIgnoreCase(up.getScheme())) {
            final String path = up.getPath();
            Log.debug("Load file from file URL. Path=" + path);
            is = new FileInputStream(path);
         }
      } catch (Exception e) {
         // Not a loadable file URL, try the other sources:
      }
      // Try loading a file from the class path:
      if (searchClassPath && (null == is)) {
         final ClassLoader cl = this.getClass().getClassLoader();
         try {
            is = cl.getResourceAsStream(sUrl);
            if (is != null) {
               Log.debug("Load file from class path as resource " + sUrl);
            }
         } catch (Exception e) {
            Log.error(e, "Loading " + sUrl + " from class loader as resource failed");
         }
      }
      // Try loading a file with the context class loader:
      if (searchClassPath && (null == is)) {
         final ClassLoader ccl = Thread.currentThread().getContextClassLoader();
         if (null == ccl) {
            Log.warn("Context class loader is null when trying to read file \"" + sUrl + "\" from the code base.");
         } else {
            try {
               is = ccl.getResourceAsStream(sUrl);
               if (is != null) {
                  Log.debug("Load file from context class loader as resource " + sUrl);
               }
            } catch (Exception e) {
               Log.error(e, "Loading " + sUrl + " from context class loader as resource failed");
            }
         }
      }
      // Try loading a file from the java.class.path, which must be a URLClassLoader:
      if (searchClassPath && (null == is)) {
         final ClassLoader cl = this.getClass().getClassLoader();
         if (cl instanceof URLClassLoader) {
            final URLClassLoader ucl = (URLClassLoader) cl;
            final URL[] urls = ucl.getURLs();
            for (final URL loadUrl : urls) {
               // A match here only records the URL; it is then fetched over HTTP below, because no
               // stream has been opened yet.
               if (loadUrl.getPath().endsWith('/' + sUrl)) {
                  fileUrl = loadUrl;
                  Log.debug("Loading " + sUrl + " from URLClassLoader");
                  break;
               }
            }
         }
      }
      // Try to load as a web URL
      if (null == is) {
         if (null == fileUrl) {
            // The URL of sUrl is resolved relative to u; an absolute sUrl ignores u, and an
            // unparsable one throws MalformedURLException.
            fileUrl = new URL(u, sUrl);
         }
         Log.debug("Load file from URL: " + fileUrl.toExternalForm());
         try {
            // Content fetched over HTTP is returned directly; contentType and charset are only set
            // there, since for local sources they always stay null.
            final FileContent fileContent = HttpRequest.fetch(fileUrl.toExternalForm(),
                  true, null, 1, Integer.MAX_VALUE, false);
            return fileContent;
         } catch (ConfigException fre) {
            throw new IOException("File could not be loaded from URL " + fileUrl.toExternalForm() +
               ": " + fre.getMessage(), fre);
         }
      }
      // Read the resource data:
      StreamUtils.copy(is, out);
      // is is known not to be null here, because a null stream returns or throws in the branch
      // above.
      is.close();
      out.close();
      byte[] contentData = out.toByteArray();
      return new FileContent(contentData, contentType, charset);
   }

   /** @see #openUrlStream(URL, String, boolean) */
   public InputStream openUrlStream(final URL u, final String sUrl) throws IOException {
      return openUrlStream(u, sUrl, true);
   }

   /** @see #openUrlStream(URL u, String sUrl) */
   public InputStream openUrlStream(final URL u, final String sUrl, final boolean allowUserInteraction)
         throws IOException, MalformedURLException {
      if (null == sUrl) {
         throw new IOException("Cannot read URL: No file name provided.");
      }
      InputStream is = null;
      // File URL, fetch a file from the local file system:
      try {
         UrlParser up = new UrlParser(sUrl);
         if ("file".equalsIgnoreCase(up.getScheme())) {
            final String path = up.getPath();
            Log.debug("FileInputStream from file URL. Path=" + path);
            is = new FileInputStream(path);
         }
      } catch (Exception e) {
         // Not a loadable file URL, try the class path:
         final ClassLoader cl = this.getClass().getClassLoader();
         try {
            Log.debug("InputStream from class path " + sUrl);
            is = cl.getResourceAsStream(sUrl);
         } catch (Exception e2) {
         }
      }
      // Try to load as a web URL
      if (null == is) {
         // The connection is opened with caching on; the charset and file name from the headers
         // are only logged, not returned.
         final URL fileUrl = new URL(u, sUrl);
         final URLConnection con = fileUrl.openConnection();
         con.setUseCaches(true);
         con.setAllowUserInteraction(allowUserInteraction);
         Log.debug("Load file from URL: " + fileUrl.toExternalForm());
         is = con.getInputStream();
         final String httpCharset = HttpHeaderParser.parseCharset(con.getContentType());
         Log.debug("HTTP server charset=" + httpCharset);
         String httpFilename = con.getHeaderField("Content-Disposition");
         httpFilename = HttpHeaderParser.parseFilename(httpFilename);
         Log.debug("HTTP server suggested filename=" + httpFilename);
      }
      return is;
   }

   /**
    * Helper for posting data to a URL.
    *
    * @param url
    *           Absolute URL to post the data to.
    * @param data
    *           The data to be posted.
    * @param failOnHttpErrorcode
    *           If <code>true</code>, fail with a <code>IOException</code> when a HTTP error occurs
    *           (i.e. HTTP error response code 4xx and 5xx).
    *           If <code>false</code>, return the error stream without an exception.
    * @return the result of the sent request from the server (valid response, error message with error code 4xx or 5xx)
    * @throws IOException
    *            Signals that an I/O exception has occurred.
    * @throws MalformedURLException
    *            the malformed URL exception
    */
   public static byte[] postData(String url, byte[] data, boolean failOnHttpErrorcode) throws IOException, MalformedURLException {
      // Post the following data to the URL:
      Log.debug("POST " + data.length + " bytes to " + url);
      // Form a correct URL ...
      URL realUrl = new URL(url);
      // ... and open a connection to it:
      HttpURLConnection con = (HttpURLConnection) realUrl.openConnection();
      con.setDoOutput(true);
      con.setUseCaches(false);
      con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
      con.setRequestProperty("accept", "application/json");
      con.setAllowUserInteraction(true);
      // Write the post data:
      final OutputStream os = con.getOutputStream();
      os.write(data);
      os.close();
      // Retrieve response code:
      final int responseCode = con.getResponseCode();
      // Retrieve error stream:
      InputStream errorIn = con.getErrorStream();
      // Retrieve response data:
      if (null == errorIn) {
         errorIn = con.getInputStream();
      }
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      StreamUtils.copy(errorIn, baos);
      byte[] errorResponse = baos.toByteArray();
      errorIn.close();
      Log.debug("POST finished with reponse code " + responseCode);
      // Only codes of 400 and above raise an error, and only when asked; the message prefers the
      // JSON "errormsg" field, or the parse error if the body is not JSON.
      if (failOnHttpErrorcode && (responseCode >= 400)) {
         // If the error data contains a JSON errormsg field ... 
         String errMsg = "";
         try {
            JsonResponse errJson = JsonResponseParser.parse(new String(errorResponse, StandardCharsets.UTF_8));
            String jsonErrMsg = errJson.getString("errormsg");
            if (StringUtils.hasText(jsonErrMsg)) {
               // ... use this as the exception message:
               errMsg = jsonErrMsg;
            }
         } catch (ClientDataException je) {
            Log.error(je);
            errMsg = je.getMessage();
         }
         throw new IOException("Could not post data to url '" + url + "'. Received response code " + responseCode + ": " + errMsg);
      }
      return errorResponse;
   }

   /**
    * Perform an HTTP POST request with url encoded form data.
    * @param url
    *           Absolute URL to post the data to.
    * @param data
    *           The object containing the parameter values.
    * @param overrideCharSet
    *           Optional character set used for encoding the String parameter values.
    * @param failOnHttpErrorcode
    *           If <code>true</code>, fail with a <code>IOException</code>
    *           when a HTTP error occurs (i.e. HTTP error response code 4xx and 5xx).
    *           If <code>false</code>, return the error stream without an exception.
    * @return Response content or error stream of the POST request.
    * @throws IOException  If the data could not be transferred.
    * @throws MalformedURLException  If the URL is invalid.
    * @throws UnsupportedEncodingException  If some of the parameter values could not be encoded in the given character set.
    */
   public static byte[] postFormData(String url,
                                     Map<String, Object> data,
                                     String overrideCharSet,
                                     boolean failOnHttpErrorcode)
         throws IOException, MalformedURLException, UnsupportedEncodingException {
      // Post the following data to the URL:
      final int mapSize = data != null ? data.size() : 0;
      Log.debug("POST " + mapSize + " values to " + url);
      // Convert the data as url encoded form data:
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      final PrintWriter writer = new PrintWriter(baos);
      if (data != null) {
         boolean first = true;
         for (final Map.Entry<String, Object> entry : data.entrySet()) {
            final String parName = entry.getKey();
            final Object parData = entry.getValue();
            String sParData = null;
            byte[] baParData = null;
            int dataLen;
            // Any value that is not a String is cast to byte[]; other types throw
            // ClassCastException.
            if (parData instanceof String) {
               sParData = (String) parData;
               dataLen = sParData.length();
            } else {
               baParData = (byte[]) parData;
               dataLen = baParData.length;
            }
            Log.debug("POST encoding value " + parName + " with " + dataLen + " characters or bytes.");
            if (first) {
               // Parameter names are written without URL encoding; only the values are encoded.
               writer.print(parName + "=");
               first = false;
            } else {
               writer.print("&" + parName + "=");
            }
            // Values longer than 500000 characters or bytes are encoded in slices of up to 1024
            // units. For byte values, each slice ends on a UTF-8 character boundary.
            if (dataLen > 500000) {
               if (null == sParData) {
                  // Encode in chunks:
                  for (int i = 0; i < dataLen; ) {
                     int end = Math.min(dataLen, i + 1024);
                     while ((end < dataLen) && (end > i + 1) && ((baParData[end] & 0xC0) == 0x80)) {
                        end--;
                     }
                     String encoded;
                     if (null == overrideCharSet) {
                        encoded = URLEncoder.encode(new String(baParData, i, end - i, StandardCharsets.UTF_8));
                     } else {
                        encoded = URLEncoder.encode(new String(baParData, i, end - i,
                              StandardCharsets.UTF_8), overrideCharSet);
                     }
                     writer.print(encoded);
                     i = end;
                  }
               } else {
                  // Encode in chunks:
                  for (int i = 0; i < dataLen; i += 1024) {
                     String encoded;
                     if (null == overrideCharSet) {
                        encoded = URLEncoder.encode(sParData.substring(i, i + Math.min(dataLen - i, 1024)));
                     } else {
                        encoded =
                              URLEncoder.encode(sParData.substring(i, i + Math.min(dataLen - i, 1024)), overrideCharSet);
                     }
                     writer.print(encoded);
                  }
               }
            } else {
               final String parUtf8 = (sParData != null) ? sParData : new String(baParData, StandardCharsets.UTF_8);
               String encoded;
               if (null == overrideCharSet) {
                  // Without an override charset the deprecated one-argument encode is used, which
                  // applies the platform default charset.
                  encoded = URLEncoder.encode(parUtf8);
               } else {
                  encoded = URLEncoder.encode(parUtf8, overrideCharSet);
               }
               writer.print(encoded);
            }
         }
      }
      writer.flush();
      writer.close();
      // Perform the POST request:
      return postData(url, baos.toByteArray(), failOnHttpErrorcode);
   }

   /**
    * Determine the sign data type for the given data.
    * @param data          The data to be signed.
    * @param filename      Optional file name of the raw data file.
    * @param contentType   Optional content-type for web sources (example: <code>text/xml</code>).
    * @return A SIGNDATATYPE_... constant, depending on the nature of the data to be signed.
    *         Everything not recognized is SIGNDATATYPE_BINARY.
    */
   public static Integer detectSignDataType(byte[] data, String filename, String contentType) {
      Integer sdt = null;
      // The order of checks matters: XML is tested before HTML and text formats before binary
      // ones, and anything unrecognized falls through to binary.
      if (HtmlUtils.isXml(data, filename)) {
         sdt = SecSignerConstants.SIGNDATATYPE_XML;
      } else if (HtmlUtils.isHtml(data, filename)) {
         sdt = SecSignerConstants.SIGNDATATYPE_HTML;
      } else if (HtmlUtils.isRtf(data, filename)) {
         sdt = SecSignerConstants.SIGNDATATYPE_RTF;
      } else if (StringUtils.isPdf(data)) {
         sdt = SecSignerConstants.SIGNDATATYPE_PDF;
      } else if (StringUtils.isZip(data)) {
         sdt = SecSignerConstants.SIGNDATATYPE_ZIP;
      } else if (ImageTypeDetector.detect(data) != ImageTypeDetector.UNKNOWN) {
         sdt = SecSignerConstants.SIGNDATATYPE_IMAGE;
      } else if (HtmlUtils.isPlainText(data, filename)) {
         sdt = SecSignerConstants.SIGNDATATYPE_PLAINTEXT;
      } else {
         sdt = SecSignerConstants.SIGNDATATYPE_BINARY;
      }
      return sdt;
   }
   
}
