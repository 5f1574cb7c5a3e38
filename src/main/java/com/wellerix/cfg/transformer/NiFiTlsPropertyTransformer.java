/*
 * Chooses, from the service.name option, an HttpsEnabler for nifi or registry, then calls enable
 * or disable on it depending on the ssl.enable global. The enabler rewrites, in place, the
 * property map stored in the context under the properties.input.value option. New values come from
 * the globals map stored under ContextBuilder.GLOBALS_KEY. Cleared properties are set to "" rather
 * than removed, so they stay present in the map.
 */
package com.wellerix.cfg.transformer;

import com.wellerix.cfg.ContextBuilder;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Toggles the TLS related properties depending on the "ssl.enable" flag in the globals.
 * When TLS is enabled, the plain http host and port are cleared and the https settings are taken from the globals.
 * When TLS is disabled, the https, keystore and truststore properties are cleared and the http port is taken
 * from the globals.
 */
public final class NiFiTlsPropertyTransformer extends AbstractTransformer {

  /**
   * Keys of the NiFi web and cluster settings that are switched between http and https.
   */
  public static final String NIFI_WEB_HTTP_HOST = "nifi.web.http.host";
  public static final String NIFI_WEB_HTTP_PORT = "nifi.web.http.port";
  public static final String NIFI_CLUSTER_PROTOCOL_IS_SECURE = "nifi.cluster.protocol.is.secure";
  public static final String NIFI_WEB_HTTPS_PORT = "nifi.web.https.port";
  public static final String NIFI_REMOTE_INPUT_SECURE = "nifi.remote.input.secure";
  public static final String NIFI_WEB_HTTPS_HOST = "nifi.web.https.host";

  /**
   * NiFi keystore and truststore keys, which are blanked when TLS is off.
   */
  public static final String NIFI_SECURITY_KEYSTORE = "nifi.security.keystore";
  public static final String NIFI_SECURITY_KEYSTORE_TYPE = "nifi.security.keystoreType";
  public static final String NIFI_SECURITY_KEYSTORE_PASSWD = "nifi.security.keystorePasswd";
  public static final String NIFI_SECURITY_KEY_PASSWD = "nifi.security.keyPasswd";
  public static final String NIFI_SECURITY_TRUSTSTORE = "nifi.security.truststore";
  public static final String NIFI_SECURITY_TRUSTSTORE_PASSWD = "nifi.security.truststorePasswd";
  public static final String NIFI_SECURITY_TRUSTSTORE_TYPE = "nifi.security.truststoreType";

  /**
   * Registry equivalents of the web and store keys above.
   */
  public static final String NIFI_REGISTRY_WEB_HTTP_HOST = "nifi.registry.web.http.host";
  public static final String NIFI_REGISTRY_WEB_HTTP_PORT = "nifi.registry.web.http.port";
  public static final String NIFI_REGISTRY_WEB_HTTPS_PORT = "nifi.registry.web.https.port";
  public static final String NIFI_REGISTRY_WEB_HTTPS_HOST = "nifi.registry.web.https.host";
  public static final String NIFI_REGISTRY_SECURITY_KEYSTORE = "nifi.registry.security.keystore";
  public static final String NIFI_REGISTRY_SECURITY_KEYSTORE_TYPE = "nifi.registry.security.keystoreType";
  public static final String NIFI_REGISTRY_SECURITY_KEYSTORE_PASSWD = "nifi.registry.security.keystorePasswd";
  public static final String NIFI_REGISTRY_SECURITY_KEY_PASSWD = "nifi.registry.security.keyPasswd";
  public static final String NIFI_REGISTRY_SECURITY_TRUSTSTORE = "nifi.registry.security.truststore";
  public static final String NIFI_REGISTRY_SECURITY_TRUSTSTORE_PASSWD = "nifi.registry.security.truststorePasswd";
  public static final String NIFI_REGISTRY_SECURITY_TRUSTSTORE_TYPE = "nifi.registry.security.truststoreType";

  private static Logger LOG = LoggerFactory.getLogger(NiFiTlsPropertyTransformer.class);

  @Option(name = "properties.input.value")
  protected String propertiesInputName = "properties";

  @Option(name = "service.name")
  protected String serviceName = "nifi";

  protected static final String SECURITY_ENABLED_KEY = "ssl.enable";

  /**
   * Global key read for the registry https host; it differs from the property it is copied into.
   */
  protected static final String NIFI_REGISTRY_SECURE_HOST = "nifi.registry.security.host";

  class NiFiHttpsEnabler implements HttpsEnabler {
    @Override
    public void enable(Map<String, String> properties, Map<String, String> globals) {
      // enable clears only the http host and port. The https port is copied from globals; when it
      // is missing there, the value becomes null.
      NiFiTlsPropertyTransformer.clearProperties(properties, Arrays.asList(new String[]{NIFI_WEB_HTTP_HOST, NIFI_WEB_HTTP_PORT}));
      properties.put(NIFI_WEB_HTTPS_PORT, globals.get(NIFI_WEB_HTTPS_PORT));
      // Secure flags are written as the strings "true" or "false".
      properties.put(NIFI_CLUSTER_PROTOCOL_IS_SECURE, Boolean.toString(true));
      properties.put(NIFI_REMOTE_INPUT_SECURE,        Boolean.toString(true));
    }
    @Override
    public void disable(Map<String, String> properties, Map<String, String> globals) {

      NiFiTlsPropertyTransformer.clearProperties(properties, Arrays.asList(new String[]{
          NIFI_WEB_HTTPS_PORT, NIFI_WEB_HTTPS_HOST,
          NIFI_SECURITY_KEYSTORE, NIFI_SECURITY_KEYSTORE_TYPE,
          NIFI_SECURITY_KEYSTORE_PASSWD, NIFI_SECURITY_KEY_PASSWD,
          NIFI_SECURITY_TRUSTSTORE, NIFI_SECURITY_TRUSTSTORE_PASSWD, NIFI_SECURITY_TRUSTSTORE_TYPE
      }));
      // The http port comes from globals, while the http host is left as it was.
      properties.put(NIFI_WEB_HTTP_PORT,              globals.get(NIFI_WEB_HTTP_PORT));

      properties.put(NIFI_CLUSTER_PROTOCOL_IS_SECURE, Boolean.toString(false));
      properties.put(NIFI_REMOTE_INPUT_SECURE,        Boolean.toString(false));
    }
  }

  class NiFiRegistryHttpsEnabler implements HttpsEnabler {
    @Override
    public void enable(Map<String, String> properties, Map<String, String> globals) {

      NiFiTlsPropertyTransformer.clearProperties(properties, Arrays.asList(new String[]{NIFI_REGISTRY_WEB_HTTP_HOST, NIFI_REGISTRY_WEB_HTTP_PORT}));

      properties.put(NIFI_REGISTRY_WEB_HTTPS_PORT,         globals.get(NIFI_REGISTRY_WEB_HTTPS_PORT));
      // Unlike the NiFi enabler, the registry enabler also sets the https host and writes no
      // secure flags.
      properties.put(NIFI_REGISTRY_WEB_HTTPS_HOST,         globals.get(NIFI_REGISTRY_SECURE_HOST));
    }

    @Override
    public void disable(Map<String, String> properties, Map<String, String> globals) {

      NiFiTlsPropertyTransformer.clearProperties(properties, Arrays.asList(new String[]{
          NIFI_REGISTRY_WEB_HTTPS_PORT, NIFI_REGISTRY_WEB_HTTPS_HOST,
          NIFI_REGISTRY_SECURITY_KEYSTORE, NIFI_REGISTRY_SECURITY_KEYSTORE_TYPE,
          NIFI_REGISTRY_SECURITY_KEYSTORE_PASSWD, NIFI_REGISTRY_SECURITY_KEY_PASSWD,
          NIFI_REGISTRY_SECURITY_TRUSTSTORE, NIFI_REGISTRY_SECURITY_TRUSTSTORE_PASSWD, NIFI_REGISTRY_SECURITY_TRUSTSTORE_TYPE
      }));

      // Only the http port is restored; the registry has no secure flags to reset.
      properties.put(NIFI_REGISTRY_WEB_HTTP_PORT,          globals.get(NIFI_REGISTRY_WEB_HTTP_PORT));
    }
  }

  @Override
  public void transform(Map<String, Object> context, Map<String, String> properties) {
    Map<String, String> contextProperties = (Map<String, String>) context.get(propertiesInputName);
    Map<String, String> globals           = (Map<String, String>) context.get(ContextBuilder.GLOBALS_KEY);

    HttpsEnabler httpsEnabler;
    // The service is checked before ssl.enable, so an unknown service.name fails first.
    if ("nifi".equals(serviceName)) {
      httpsEnabler = new NiFiHttpsEnabler();
    } else if ("registry".equals(serviceName)) {
      httpsEnabler = new NiFiRegistryHttpsEnabler();
    } else {
      throw new RuntimeException(String.format("unknown service '%s'", serviceName));
    }

    // parseBoolean ignores case, so "TRUE" enables TLS; "yes" or an empty value disables it.
    if (isSecured(globals)) {
      httpsEnabler.enable(contextProperties, globals);
    } else {
      httpsEnabler.disable(contextProperties, globals);
    }

    LOG.trace("Properties after all updating in {} are {}", NiFiTlsPropertyTransformer.class, contextProperties);
  }

  @Override
  public Set<String> getForbiddenTopLevelNames() {
    return Sets.newHashSet();
  }

  @Override public boolean isLateEvaluation() {
    return false;
  }

  /**
   * Sets each of the given properties to an empty value.
   *
   * @param properties Properties to update.
   * @param propertiesToClear Properties which have to be cleared.
   */
  private static void clearProperties(Map<String, String> properties, Collection<String> propertiesToClear) {
    for (String property : propertiesToClear) {
      // put also adds keys that were absent, so each listed key ends up present with "" and none
      // is removed.
      properties.put(property, "");
    }
  }

  /**
   * Tells whether TLS is enabled according to the given globals.
   *
   * @param properties global properties.
   * @return If tls is enabled.
   */
  private static boolean isSecured(Map<String, String> properties){
    // A missing ssl.enable fails here instead of silently choosing the disabled branch.
    if(!properties.containsKey(SECURITY_ENABLED_KEY)) {
      throw new IllegalStateException(SECURITY_ENABLED_KEY + " is not found for provided properties to determine security.");
    }
    return Boolean.parseBoolean(properties.get(SECURITY_ENABLED_KEY));
  }

  /**
   * Both methods change the property map in place and only read from globals.
   */
  interface HttpsEnabler {
    void enable(Map<String, String> properties, Map<String, String> globals);
    void disable(Map<String, String> properties, Map<String, String> globals);
  }
}
