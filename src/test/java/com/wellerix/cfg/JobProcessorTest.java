/*
 * End-to-end tests write property XML and Jinja templates into a temp folder, build a JSON
 * configuration through TestFiles, run its jobs with JobProcessor and compare the rendered files.
 * Each globals file defines dir as that folder, so ${dir} in job paths resolves there. The cases
 * cover merging, substitution, keystore-protected values, template errors and a save/load round
 * trip.
 */
package com.wellerix.cfg;

import static com.wellerix.cfg.TestFiles.config;
import static com.wellerix.cfg.TestFiles.props;
import static com.wellerix.cfg.TestFiles.run;
import static com.wellerix.cfg.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wellerix.cfg.configuration.Configuration;
import com.wellerix.cfg.configuration.Job;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;

import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JobProcessorTest {
  private static final String RAW = "com.wellerix.cfg.transformer.RawPropertyTransformer";

  /**
   * A fresh folder per test keeps fixed names such as config.json from clashing across tests.
   */
  @TempDir
  Path dir;

  private String read(String name) throws Exception {
    return Files.readString(dir.resolve(name));
  }

  /** A job rendering dir/template into dir/id.txt, with an optional render context and raw property file. */
  private String job(String id, String template, String context, String rawProperties) {
    // For job("two", "two.j2", "\"home\": \"${HOME}\"", "") this gives template ${dir}/two.j2,
    // output ${dir}/two.txt, context {"home": "${HOME}"} and an empty transformers list; context
    // is pasted in as is, so it must be valid JSON members or empty.
    return String.format("{\"id\": \"%s\", \"render\": {\"template\": \"${dir}/%s\", \"output\": \"${dir}/%s.txt\","
        + " \"context\": {%s}}, \"transformers\": [%s]}", id, template, id, context, rawProperties.isEmpty() ? ""
        : "{\"class\": \"" + RAW + "\", \"userProperties\": \"${dir}/" + rawProperties + "\"}");
  }

  @Test
  void rendersEachJobOfTheConfiguration() throws Exception {
    String globals = props(dir, "globals.xml", "dir", dir.toString(), "name", "world");
    props(dir, "default.xml", "a", "1", "b", "${name}");
    props(dir, "user.xml", "a", "2");
    write(dir, "one.j2", "{{ greeting }} {{ globals.name }}{% for k, v in properties.items() %} {{ k }}={{ v }}{% endfor %}");
    write(dir, "two.j2", "home={{ home }}");
    run(dir, globals, "{\"id\": \"one\", \"render\": {\"template\": \"${dir}/one.j2\", \"output\": \"${dir}/one.txt\","
        + " \"context\": {\"greeting\": \"hello\"}}, \"transformers\": [{\"class\": \"" + RAW + "\","
        + " \"defaultProperties\": \"${dir}/default.xml\", \"userProperties\": \"${dir}/user.xml\"}]},"
        + job("two", "two.j2", "\"home\": \"${HOME}\"", ""));

    // hello comes from the job context and world from globals; a=2 because user.xml overrides the
    // default a=1, and b=world because ${name} in default.xml resolves against globals.
    assertEquals("hello world a=2 b=world", read("one.txt"));
    assertEquals("home=" + System.getenv("HOME"), read("two.txt"));
    // Output must be owner read-write, group read-only and closed to others, which needs a POSIX
    // file system.
    assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.resolve("one.txt"))));
  }

  @Test
  void failingJobsReportTheirCause() throws Exception {
    String globals = props(dir, "globals.xml", "dir", dir.toString());
    write(dir, "t.j2", "{{ properties.a }}{{ unknown }}");
    props(dir, "p.xml", "a", "1");

    // A missing configuration file fails in the constructor, before any job runs.
    assertTrue(assertThrows(IllegalArgumentException.class, () -> new JobProcessor(new File(dir.toFile(), "none.json")))
        .getMessage().endsWith("none.json' is not a valid configuration file"));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> run(dir, globals, job("missing", "none.j2", "", "")))
        .getMessage().startsWith("Failed to load template content"));
    // An unset environment variable fails substitution by default, with its name in the message.
    assertTrue(assertThrows(IllegalArgumentException.class, () -> run(dir, globals, job("env", "${NO_SUCH_VARIABLE_X}", "", "")))
        .getMessage().contains("Failed to substitute value for 'NO_SUCH_VARIABLE_X'"));
    // The job context key properties clashes with the map of that name that the raw transformer
    // adds.
    assertTrue(assertThrows(IllegalArgumentException.class, () -> run(dir, globals, job("clash", "t.j2",
        "\"properties\": \"x\"", "p.xml")))
        .getMessage().startsWith("Conflicting keys in global context with transformer"));
    // {{ unknown }} is defined nowhere, so rendering fails and no partial output file is left.
    assertTrue(assertThrows(RuntimeException.class, () -> run(dir, globals, job("unknown", "t.j2", "", "p.xml")))
        .getMessage().contains("Unknown token found: unknown"));
    assertFalse(Files.exists(dir.resolve("unknown.txt")));

    // With failOnMissingSubstitution false the unset variable stays as literal text; only loading
    // runs here, and it succeeds even with the keystore path set to none.
    write(dir, "config.json", "{\"failOnMissingSubstitution\": false, \"protectedPropertiesFile\": \"none\","
        + " \"jobs\": [{\"id\": \"kept\", \"render\": {\"template\": \"" + dir + "/t.j2\", \"output\": \"o\","
        + " \"context\": {\"v\": \"${NO_SUCH_VARIABLE_X}\"}}}]}");
    Job kept = Configuration.load(dir.resolve("config.json").toFile()).getJobs().get(0);
    assertEquals("${NO_SUCH_VARIABLE_X}", kept.getRender().getContext().get("v"));
  }

  @Test
  void globalsReferToEachOtherAndTheEnvironment() throws Exception {
    // path refers to home, which is listed after it, and the global PATH extends the environment's
    // PATH.
    String globals = props(dir, "globals.xml", "dir", dir.toString(), "path", "${home}/app", "home", "${HOME}",
        "PATH", "${PATH}:/g");
    write(dir, "t.j2", "{{ globals.path }} {{ PATH }}");
    run(dir, globals, job("globals", "t.j2", "\"PATH\": \"${PATH}:/r\"", ""));
    // The job context's ${PATH} sees the global PATH rather than the environment one, so the value
    // chains env PATH, then :/g, then :/r.
    assertEquals(System.getenv("HOME") + "/app " + System.getenv("PATH") + ":/g:/r", read("globals.txt"));
  }

  @Test
  void protectedValuesReplaceGlobalsAndProperties() throws Exception {
    // A JCEKS keystore holds each value as a secret-key entry of raw bytes, under the password
    // secret that TestFiles.config passes as protectedPropertiesPassword.
    KeyStore store = KeyStore.getInstance("JCEKS");
    store.load(null, null);
    KeyStore.PasswordProtection password = new KeyStore.PasswordProtection("secret".toCharArray());
    // Aliases differ in case from the property names admin.password and DB.Password, and both
    // still match.
    store.setEntry("Admin.Password", new KeyStore.SecretKeyEntry(new SecretKeySpec("s3cret".getBytes(), "PBE")), password);
    store.setEntry("db.password", new KeyStore.SecretKeyEntry(new SecretKeySpec("dbpw".getBytes(), "PBE")), password);
    try (FileOutputStream out = new FileOutputStream(dir.resolve("creds.jceks").toFile())) {
      store.store(out, "secret".toCharArray());
    }
    String globals = props(dir, "globals.xml", "dir", dir.toString(), "admin.password", "plain");
    props(dir, "p.xml", "DB.Password", "plain");
    write(dir, "t.j2", "{{ globals['admin.password'] }} {{ properties['DB.Password'] }}");
    run(dir, globals, job("protected", "t.j2", "", "p.xml"));
    assertEquals("s3cret dbpw", read("protected.txt"));
  }

  @Test
  void raiseStopsTheJobWithoutOutput() throws Exception {
    String globals = props(dir, "globals.xml", "dir", dir.toString());
    // raise aborts rendering with its message, so even the text before it is never written.
    write(dir, "t.j2", "before {{ raise('port is not set') }}");
    assertTrue(assertThrows(RuntimeException.class, () -> run(dir, globals, job("raise", "t.j2", "", "")))
        .getMessage().contains("port is not set"));
    assertFalse(Files.exists(dir.resolve("raise.txt")));
  }

  @Test
  void savedConfigurationLoadsBack() throws Exception {
    String globals = props(dir, "globals.xml", "dir", dir.toString());
    Configuration configuration = Configuration.load(config(dir, globals, job("a", "t.j2", "", "p.xml")));
    File saved = dir.resolve("saved.json").toFile();
    configuration.save(saved);

    Job job = Configuration.load(saved).getJobs().get(0);
    assertEquals("a", job.getJobId());
    // Saved paths come back with ${dir} resolved, so save stores substituted values, not
    // placeholders.
    assertEquals(dir + "/t.j2", job.getRender().getTemplate());
    assertEquals(RAW, job.getTransformers().get(0).getTransformerClass());
    assertEquals(dir + "/p.xml", job.getTransformers().get(0).getUserProperties());
  }
}
