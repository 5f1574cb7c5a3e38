package com.wellerix.cfg.configuration;

import com.wellerix.cfg.tools.FileTools;
import com.wellerix.cfg.tools.SubstitutionTools;
import com.wellerix.cfg.tools.XmlTools;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.SecretKey;

/**
 * Holds the configuration for all the transformations, render jobs and defaults for this service.
 */
public class Configuration {
    private List<Job> jobs;
    /**
     * Path to a Hadoop-style XML file, not the globals themselves. The resolved map is in
     * resolvedGlobals.
     */
    private String globals;
    /**
     * Gson uses the no-argument constructor, so these defaults apply whenever the JSON omits the
     * field. They are resolved in substitute().
     */
    private String protectedPropertiesFile = "${CONF_DIR}/creds.localjceks";
    private String protectedPropertiesPassword = "${HADOOP_CREDSTORE_PASSWORD}";
    private Boolean failOnMissingSubstitution = true;

    /**
     * Transient, so Gson neither reads nor writes these. Both are filled lazily by their getters.
     */
    private transient Map<String, String> resolvedGlobals;
    private transient Map<String, String> protectedProperties;

    /**
     * Default constructor. Used to deserialize the configuration from JSON.
     */
    public Configuration() {
    }

    /**
     * Creates the configuration from an absolute path.
     *
     * @param globals                     Path to the Hadoop style XML file to load up
     * @param jobs                        Jobs to execute
     * @param failOnMissingSubstitutions  Whether a missing substitution variable is an error
     */
    public Configuration(String globals, List<Job> jobs, boolean failOnMissingSubstitutions) {
        this.jobs = jobs;
        this.globals = globals;
        this.failOnMissingSubstitution = failOnMissingSubstitutions;
    }

    /**
     * Creates the configuration from already substituted globals.
     *
     * @param resolvedGlobals             Already substituted globals
     * @param jobs                        List of jobs to execute
     * @param failOnMissingSubstitutions  Whether a missing substitution variable is an error
     */
    public Configuration(Map<String, String> resolvedGlobals, List<Job> jobs, boolean failOnMissingSubstitutions) {
        // With resolvedGlobals set directly, getGlobals() returns it and never reads the globals
        // path.
        this.resolvedGlobals = resolvedGlobals;
        this.jobs = jobs;
        this.failOnMissingSubstitution = failOnMissingSubstitutions;
    }

    /**
     * Loads up the configuration from JSON file and performs substitution on all paths and substitution parameters.
     *
     * @param configurationFile JSON file to load
     * @return Parsed configuration
     * @throws FileNotFoundException
     */
    public static Configuration load(File configurationFile) throws FileNotFoundException {
        Gson gson = new GsonBuilder().create();
        Configuration configuration;
        try (Reader reader = Files.newReader(configurationFile, Charset.forName("UTF-8"))) {
            configuration = gson.fromJson(reader, Configuration.class);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Fields hold substituted values from here on, so save() writes resolved strings rather
        // than placeholders.
        configuration.substitute();
        return configuration;
    }

    /**
     * Saves the configuration to a JSON file.
     *
     * @param configurationFile The file to save into
     * @throws IOException
     */
    public void save(File configurationFile) throws IOException {
        Gson gson = new GsonBuilder().create();
        FileTools.writeFileContent(
                configurationFile,
                gson.toJson(this)
        );
    }

    public List<Job> getJobs() {
        return jobs;
    }

    public Map<String, String> getGlobals() {
        // Parsed once and cached. A null or empty path yields an empty TreeMap rather than an
        // error.
        if (resolvedGlobals == null) {
            if (globals != null && globals.length() > 0) {
                // Needs getProtectedProperties(), so the protected file and password must already
                // be substituted before the first call.
                resolvedGlobals = XmlTools.parseHadoopXmlConf(new File(globals), getProtectedProperties(), true, failOnMissingSubstitution);
            } else {
                resolvedGlobals = new TreeMap<>();
            }
        }
        return resolvedGlobals;
    }

    public Boolean getFailOnMissingSubstitution() {
        return failOnMissingSubstitution;
    }

    public Map<String, String> getProtectedProperties() {
        // Loaded once. A missing keystore file gives an empty map, silently.
        if (protectedProperties == null) {
            protectedProperties = new HashMap<>();
            File protectedPropertiesFO = new File(protectedPropertiesFile);
            if (protectedPropertiesFO.exists()) {
                try {
                    KeyStore ks = KeyStore.getInstance("JCEKS");
                    // The same password opens the store and every key in it.
                    ks.load(new FileInputStream(protectedPropertiesFO), protectedPropertiesPassword.toCharArray());
                    Enumeration<String> aliases = ks.aliases();
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        SecretKey key = (SecretKey) ks.getKey(alias, protectedPropertiesPassword.toCharArray());
                        // Aliases are lowercased so lookups can be case-insensitive. The value is
                        // the raw key bytes decoded with the platform charset.
                        protectedProperties.put(alias.toLowerCase(), new String(key.getEncoded()));
                    }
                } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return protectedProperties;
    }

    /**
     * Given a map of key/values this loads up every one of the passed keys into the provided map of protected properties
     * and overwrite the original value with the one from the map.
     *
     * @param map                 Map to scan
     * @param protectedProperties Map of protected properties overwrites
     */
    public static void replaceProtectedProperties(Map<String, String> map, Map<String, String> protectedProperties) {
        // Changes values in place. Keys keep their original case and only the lookup is
        // lowercased, so "Foo.Pass" matches alias "foo.pass".
        for (Map.Entry<String, String> entry : map.entrySet()) {
            if (protectedProperties.containsKey(entry.getKey().toLowerCase())) {
                entry.setValue(protectedProperties.get(entry.getKey().toLowerCase()));
            }
        }
    }

    /**
     * The order matters. The protected file and password are resolved first, then the globals
     * path, because getGlobals() reads both. The loop can then reuse the cached globals.
     */
    private void substitute() {
        protectedPropertiesFile = SubstitutionTools.substitute(Collections.<String, String>emptyMap(), protectedPropertiesFile, failOnMissingSubstitution);
        protectedPropertiesPassword = SubstitutionTools.substitute(Collections.<String, String>emptyMap(), protectedPropertiesPassword, failOnMissingSubstitution);
        globals = SubstitutionTools.substitute(Collections.<String, String>emptyMap(), globals, failOnMissingSubstitution);
        for (Job job : jobs) {
            job.substitute(getGlobals(), failOnMissingSubstitution);
        }
    }

}
