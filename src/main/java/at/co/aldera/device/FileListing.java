/*
 * Lists the files under a base directory, logging each directory as it is opened and each file's
 * absolute path with the given tag.
 */
package at.co.aldera.device;

import android.util.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

// walks a directory tree and logs the path of every file found

public class FileListing {

  protected String logTag = "FileListing";
  /**
   * Stack of directories still to open: push and pop make the walk depth first. listFiles empties
   * it, so a second call logs nothing.
   */
  protected Deque<File> dirs = new ArrayDeque<>();

  public FileListing(File baseDir, String logTag) {
    dirs.push(baseDir);
    this.logTag = logTag;
  }

  public void listFiles() {
    while (dirs.size() > 0) {
      File dir = dirs.pop();
      Log.d(logTag, "listing: " + dir.getPath());
      File[] files = dir.listFiles();
      // A directory that cannot be read yields null and is skipped.
      if (files == null) {
        continue;
      }
      for (int i = 0; i< files.length; i++) {
        if (files[i].isDirectory()) {
          dirs.push(files[i]);
        } else {
          Log.d(logTag, "\t" + files[i].getAbsolutePath());
        }
      }
    }
  }

}
