/*
 * Copies files from a bundled asset folder into a private app directory, and on a background task
 * gets a zip archive (from a URL or the bundled "html.zip" asset), optionally checks its MD5 and
 * extracts it into a named private directory. unzipInBackground builds an instance whose
 * constructor queues creation of an UnzipTask on the main activity's UI thread, waits for that
 * task to appear, then executes it. doInBackground streams the archive into a temp file through
 * fetchZipFile and writeStreamToFile, then runs checkMd5, then calls extractEntry for each entry.
 * Observers receive the request from onPostExecute, with errorCode left at 0 or set to a string
 * resource id.
 */
package com.tellalin.soundtouch.android.main;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import com.tellalin.soundtouch.R;
import com.tellalin.soundtouch.nuremberg.common.SoundTouchLogger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FilesUnarchiver extends Observable {

  private static final String TAG = "GBO-UNARC";

  /**
   * Carries both the input and the result of one run: a null url selects the bundled asset, a null
   * checksum skips verification, and errorCode is reset to 0 when the run starts.
   */
  public static class UnzipRequest {
    String url;
    String folderName;
    String checksum;
    boolean finished;
    int errorCode = 0;
  }

  private Context context = null;
  /**
   * Volatile because the UI thread writes it inside the Runnable while unzipInBackground polls it
   * from the calling thread.
   */
  private volatile UnzipTask task = null;

  /**
   * Scratch buffer that doInBackground and extractEntry share; doInBackground allocates it before
   * extraction and sets it back to null afterwards.
   */
  byte[] buffer = null;

  /**
   * The UnzipTask is created only when an observer is given, so instances built by unpackAssets
   * with null never get a task.
   */
  private FilesUnarchiver(Context _context, Observer observer) {
    SoundTouchLogger.logWarning(TAG, "* CGabboFilesUnarchiver::CGabboFilesUnarchiver *");
    context = _context;

    if (observer != null) {
      addObserver(observer);
      AppContainer.getInstance().getMainActivity().runOnUiThread(new Runnable() {
        @Override
        public void run() {
          task = new UnzipTask();
        }
      });
    }
  }

  /**
   * Reads the whole file into an array sized by file.length() and hashes it. BigInteger with
   * signum 1 treats the digest as non-negative, and %032x pads it to 32 lowercase hex digits, so a
   * digest that starts with a zero byte still gives 32 characters. Because equals is
   * case-sensitive, the expected checksum must be lowercase hex.
   */
  private boolean checkMd5(File file, String expected) throws NoSuchAlgorithmException {
    SoundTouchLogger.logWarning(TAG, "* CGabboFilesUnarchiver::checkMD5EncryptedString *");
    MessageDigest md = MessageDigest.getInstance("MD5");
    int size = (int) file.length();
    byte[] bytes = new byte[size];
    FileInputStream fis = null;
    try {
      fis = new FileInputStream(file);
      fis.read(bytes);
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      if (fis != null) {
        try {
          fis.close();
        } catch (IOException e) { }
      }
    }
    md.update(bytes, 0, size);

    BigInteger bi = new BigInteger(1, md.digest());
    String checksum = String.format("%032x", bi);

    SoundTouchLogger.logWarning(TAG, "Calculated Checksum is " + checksum);
    return checksum.equals(expected);
  }

  /**
   * The target directory has the same name as the asset folder, and getUnzipDir returns the same
   * directory for that name.
   */
  public static void unpackAssets(Context context, String folderName) {
    File htmlFilesDir = AppContainer.getInstance().getMainActivity().getDir(folderName, Context.MODE_PRIVATE);
    new FilesUnarchiver(context, null).copyAssetsToDir(htmlFilesDir, folderName);
  }

  private void copyAssetsToDir(File dir, String path) {
    // Copy each asset file of the given asset folder into dir
    AssetManager assets = context.getAssets();

    String[] files = null;
    try {
      // If listing fails, files stays null and the method returns without copying anything.
      files = assets.list(path);
    } catch (IOException e) {
      SoundTouchLogger.logDebugException(TAG, "Failed to get asset file list.", e);
    }

    if (files == null) {
      return;
    }

    // Only the direct children of the asset folder are copied, with no recursion. A failure on one
    // file is logged and the loop moves on to the next.
    for (String filename : files) {
      InputStream in = null;
      OutputStream out = null;
      try {
        String filePath = path + "/" + filename;
        in = assets.open(filePath);
        File outFile = new File(dir, filename);
        out = new FileOutputStream(outFile);
        copyStream(in, out);
        SoundTouchLogger.logVerbose(TAG, "Extracted: " + filePath);
      } catch (IOException e) {
        SoundTouchLogger.logDebugException(TAG, "Failed to copy asset file: " + filename, e);
      } finally {
        if (in != null) {
          try {
            in.close();
          } catch (Exception e) { }
        }
        // Flush and close sit in nested try blocks so that close still runs when flush throws.
        if (out != null) {
          try {
            out.flush();
          } catch (Exception e) { } finally {
            try {
              out.close();
            } catch (Exception e) { }
          }
        }
      }
    }
  }

  /**
   * Copies in 1 KB chunks until read returns -1; both streams are left open for the caller to
   * close.
   */
  private void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[1024];
    int read;
    while((read = in.read(buffer)) != -1){
      out.write(buffer, 0, read);
    }
  }

  /**
   * The RuntimeException thrown here falls into doInBackground's generic catch and becomes
   * error_extracting.
   */
  private void ensureDir(File dir) {
    if (dir.exists()) {
      return;
    }
    SoundTouchLogger.logVerbose(TAG, "Creating dir " + dir.getName());
    if (!dir.mkdirs()) {
      throw new RuntimeException("Can not create dir " + dir);
    }
  }

  // Returns true if an existing folder cannot be listed, else whether the folder itself was deleted
  public static boolean deleteRecursively(File folder) {
     if (folder.exists()) {
      File[] children = folder.listFiles();
      if(children == null) {
        return true;
      }
      // The results of nested deletes are ignored, so any child that survives shows up only as a
      // false return from the final folder.delete().
      for (int i = 0; i < children.length; ++i) {
        if (children[i].isDirectory()) {
          deleteRecursively(children[i]);
        }
        else {
          children[i].delete();
        }
      }
    }
    return folder.delete();
  }

  /**
   * Sleeps in 50 ms steps until the constructor's UI-thread Runnable has set task. execute then
   * runs doInBackground on a worker thread and onPostExecute on the UI thread.
   */
  public static void unzipInBackground(UnzipRequest request, Context context, Observer observer) {
    SoundTouchLogger.logWarning(TAG, "* CGabboFilesUnarchiver::updateUI *");

    FilesUnarchiver unarchiver = new FilesUnarchiver(context, observer);
    while (unarchiver.task == null) {
        try {
            Thread.sleep(50);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    unarchiver.task.execute(request);
  }

  public static File getUnzipDir(String folderName) {
    return AppContainer.getInstance().getMainActivity().getDir(folderName, Context.MODE_PRIVATE);
  }

  /**
   * Exceptions from opening the URL or connection propagate to doInBackground. A failure while
   * writing the temp file comes back as null, which doInBackground reports as error_unknown.
   */
  private File fetchZipFile(String zipUrl, File fileDir) throws IOException {
    SoundTouchLogger.logWarning(TAG, "* CGabboFilesUnarchiver::getZipFile *");
    InputStream inputStream = null;

    if (zipUrl == null) {
      inputStream = context.getAssets().open("html.zip");
    } else {
      URL url = new URL(zipUrl);
      URLConnection connection = url.openConnection();

      // Add api key header to connection
      String authServerIp = AppLifecycle.getPreference("authServer");
      // The header is added only when the "authServer" preference is set and is not "0". Its value
      // is parsed as an integer key into SecretStore.secrets, so a non-numeric value throws
      // NumberFormatException, which ends up as error_extracting.
      if (authServerIp != null && !"0".equals(authServerIp)) {
        synchronized (SecretStore.secrets) {
          SoundTouchLogger.logInfo(TAG, "Adding request headers");
          String apigeeKey = SecretStore.decrypt(SecretStore.secrets.get(Integer.valueOf(authServerIp)).get("f11"));
          if (!apigeeKey.isEmpty()) {
            connection.setRequestProperty("X-Bose-Apigee-Key", apigeeKey);
          }
        }
      }
      // Connect and read limits are 5 s and 10 s; a read timeout during writeStreamToFile is
      // caught there and turns into a null result.
      connection.setConnectTimeout(5000);
      connection.setReadTimeout(10000);

      inputStream = connection.getInputStream();
    }

    try {
      return writeStreamToFile(inputStream, fileDir);
    } catch (Exception e) {
      SoundTouchLogger.logError(TAG, "writeInputStreamToFile failed!");
      return null;
    } finally {
      if (inputStream != null) {
        inputStream.close();
      }
    }
  }

  private File writeStreamToFile(InputStream inputStream, File fileDir) {
      SoundTouchLogger.logWarning(TAG, "* CGabboFilesUnarchiver::writeInputStreamToFile *");
      FileOutputStream fileOutputStream = null;
      File tempFile = null;
      try {
          // The temp file is created inside the extraction directory, so it stays there until
          // doInBackground deletes it.
          tempFile = File.createTempFile("tempZipFile", ".tmp", fileDir);
          fileOutputStream = new FileOutputStream(tempFile);
          byte[] buffer = new byte[10 * 1024];
          int bytesRead;
          while ((bytesRead = inputStream.read(buffer)) != -1) {
              fileOutputStream.write(buffer, 0, bytesRead);
          }
          inputStream.close();
      } catch (IOException e) {
          SoundTouchLogger.logError(TAG, "closing of inputStream failed!");
          // On a read or write failure the partial temp file is removed and null is returned.
          if (tempFile != null) {
              tempFile.delete();
              tempFile = null;
          }
      } finally {
          if (fileOutputStream != null) {
              try {
                  fileOutputStream.flush();
              } catch (IOException ioe) {
                  // ignored, the stream is closed below anyway
              } finally {
                  try {
                      fileOutputStream.close();
                  } catch (IOException ioe) {
                  }
              }
          }
      }
      return tempFile;
  }

  private class UnzipTask extends AsyncTask<UnzipRequest, Void, UnzipRequest> {

    @Override
    protected UnzipRequest doInBackground(UnzipRequest... requests) {
      SoundTouchLogger.logWarning(TAG, "* CGabboFilesUnarchiver::UnZipTask::doInBackground *");

      // Only the first request is processed; any further arguments are ignored.
      UnzipRequest request = requests[0];
      request.errorCode = 0;

      File destDir = getUnzipDir(request.folderName);
      String absoluteDestPath = destDir.getAbsolutePath();

      ZipFile zipFile = null;
      File tmpFile = null;
      try {
        tmpFile = fetchZipFile(request.url, destDir);
        if (tmpFile == null) {
          request.errorCode = R.string.error_unknown;
          return request;
        }

        // NoSuchAlgorithmException from checkMd5 falls to the generic catch, not to the checksum
        // error.
        if (request.checksum != null && !checkMd5(tmpFile, request.checksum)) {
          request.errorCode = R.string.error_checksum_incorrect;
          tmpFile.delete();
          return request;
        }
        SoundTouchLogger.logInfo(TAG, "Checksum matches!");

        zipFile = new ZipFile(tmpFile);

        // 10KB buffer
        buffer = new byte[10 * 1024];

        Enumeration<? extends ZipEntry> entries = zipFile.entries();
        while (entries.hasMoreElements()) {
          ZipEntry entry = entries.nextElement();
          // The next lines protect from possible path traversal attack
          String destCanonicalPath = destDir.getCanonicalPath();
          File destFile = new File(destDir, entry.getName());
          String destFileCanonicalPath = destFile.getCanonicalPath();

          // An entry is accepted only if its canonical path is the directory itself or lies under
          // it followed by a separator. With the directory at /d/html, the entry "../x" resolves
          // to /d/x and is rejected, and the separator also rejects the sibling /d/htmlx. The
          // exception ends the loop as error_extracting, and entries extracted before it stay on
          // disk.
          if (!destFileCanonicalPath.equals(destCanonicalPath)
                  && !destFileCanonicalPath.startsWith(destCanonicalPath + File.separator)) {
            throw new SecurityException("Chance for path traversal attack Absolute Path: " +
                    absoluteDestPath + " Canonical Path: " + destCanonicalPath);
          }

          extractEntry(zipFile, entry, absoluteDestPath);
        }
      } catch (FileNotFoundException fnfException) {
        SoundTouchLogger.logError(TAG, "File Not Found!" + fnfException);
        request.errorCode = R.string.error_file_not_found;
        if (tmpFile != null) {
          tmpFile.delete();
        }
        return request;
      }
      catch (Exception e) {
        request.errorCode = R.string.error_extracting;
        if (tmpFile != null) {
          SoundTouchLogger.logInfo(TAG, "Error while extracting file: " + tmpFile.toString());
        }
        e.printStackTrace();
      } finally {
        if (zipFile != null) {
          try {
            zipFile.close();
          } catch (Exception e) { }
        }
      }
      buffer = null;
      if (tmpFile != null) {
        tmpFile.delete();
      }
      return request;
    }

    /**
     * Directory entries only create their directory. File entries first create missing parent
     * folders, because an archive may list files without their directory entries, and then copy
     * through the shared buffer.
     */
    private void extractEntry(ZipFile zipfile, ZipEntry entry, String path) throws IOException {

      if (entry.isDirectory()) {
        ensureDir(new File(path, entry.getName()));
        return ;
      }

      File file = new File(path, entry.getName());
      if (!file.getParentFile().exists()) {
        ensureDir(file.getParentFile());
      }
      SoundTouchLogger.logVerbose(TAG, "Extracting: " + entry);

      BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
      BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));

      int count;
      try {
        while (-1 != (count = inputStream.read(buffer))) {
          outputStream.write(buffer, 0, count);
        }
      } catch (Exception e) {
          e.printStackTrace();
          throw e;
      } finally {
        // Closed in finally, output first, so the file handle is released even when a read or
        // write throws.
        outputStream.close();
        inputStream.close();
      }
    }

    @Override
    protected void onPostExecute(UnzipRequest request) {
      SoundTouchLogger.logWarning(TAG, "* CGabboFilesUnarchiver::UnZipTask::onPostExecute *");
      // A run that reports success but has no folderName is turned into error_unknown.
      if (request.errorCode == 0 && request.folderName == null) {
        request.errorCode = R.string.error_unknown;
      }
      // setChanged is needed because Observable.notifyObservers does nothing unless the object is
      // marked changed; this runs on the UI thread.
      setChanged();
      notifyObservers(request);
    }
  }
}
