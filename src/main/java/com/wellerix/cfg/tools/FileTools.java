/*
 * Static file helpers with no shared state; reading and writing both use UTF-8, so text written by
 * writeFileContent reads back unchanged through readFileContent.
 */
package com.wellerix.cfg.tools;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileTools {
  /**
   * A null path means "no file" and gives false.
   */
  public static boolean exists(String path) {
    return path != null && new File(path).exists();
  }

  /**
   * Returns the file at the path, failing when it is not a readable file.
   */
  public static File checkFile(String path) {
    File file = new File(path);
    if (!file.isFile() || !file.canRead()) {
      // Directories fail isFile, so a folder path is rejected here as well.
      throw new IllegalArgumentException(String.format("File '%s' is not a readable file", path));
    }
    return file;
  }

  public static String readFileContent(String path) throws IOException {
    // Reads the whole file into memory; a missing file surfaces as an IOException.
    return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
  }

  public static void writeFileContent(File file, String content) throws IOException {
    // With no open options, Files.write creates the file or truncates an existing one.
    Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
  }
}
