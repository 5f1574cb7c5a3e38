/*
 * Builders for test inputs: write saves text under the temp folder and returns its path, props
 * wraps name/value pairs as property XML, config wraps jobs in a JSON configuration, and run
 * executes it through JobProcessor.
 */
package com.wellerix.cfg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Writes the input files of a test into its temp folder.
 */
final class TestFiles {
  static String write(Path dir, String name, String text) throws IOException {
    return Files.writeString(dir.resolve(name), text).toString();
  }

  /** A Hadoop-style XML property file of the given name/value pairs. */
  static String props(Path dir, String name, String... namesAndValues) throws IOException {
    StringBuilder xml = new StringBuilder("<configuration>");
    // Arguments alternate name, value; an odd count makes the last name throw
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < namesAndValues.length; i += 2) {
      xml.append("<property><name>").append(namesAndValues[i]).append("</name><value>")
          .append(namesAndValues[i + 1]).append("</value></property>");
    }
    return write(dir, name, xml.append("</configuration>").toString());
  }

  /** A configuration with the keystore dir/creds.jceks (password "secret") and the given jobs. */
  static File config(Path dir, String globals, String jobs) throws IOException {
    return new File(write(dir, "config.json", String.format("{\"globals\": \"%s\", \"protectedPropertiesFile\": "
        + "\"%s/creds.jceks\", \"protectedPropertiesPassword\": \"secret\", \"jobs\": [%s]}", globals, dir, jobs)));
  }

  /** Runs the jobs as Main does. */
  static void run(Path dir, String globals, String jobs) throws IOException {
    // Each run rewrites config.json, so one test can run different jobs in turn.
    new JobProcessor(config(dir, globals, jobs)).processJobs();
  }
}
