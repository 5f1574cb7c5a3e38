/*
 * Hands sensitive configuration values to a PropertiesProtector built from the mandatory
 * master.key option. config.name chooses what is handled. For nifi-properties and
 * registry-properties, a fixed list of sensitive names plus any names listed in the map is used.
 * For the bootstrap configs, the name of the bootstrap key property is used. For xml, a collection
 * of XML entities is used. The data is read from the context entry named by properties.input.name
 * and changed there, so loadOptions must run before transform.
 */
package com.wellerix.cfg.transformer;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NiFiProtectedPropertiesTransformer extends AbstractTransformer {
  static final String NIFI_PROPERTIES = "nifi-properties";
  static final String NIFI_BOOTSTRAP = "nifi-bootstrap";
  static final String REGISTRY_PROPERTIES = "registry-properties";
  static final String REGISTRY_BOOTSTRAP = "registry-bootstrap";
  static final String XML = "xml";

  /**
   * Sensitive names always handled, keyed by config name; only the two properties configs have
   * entries.
   */
  static final Map<String, Collection<String>> SENSITIVE_PROPERTIES = new HashMap<String, Collection<String>>()
  {{
    put(NIFI_PROPERTIES, new ArrayList<String>() {{
      add("nifi.security.keyPasswd");
      add("nifi.security.keystorePasswd");
      add("nifi.security.truststorePasswd");
      add("nifi.sensitive.props.key");
      add("nifi.provenance.repository.encryption.key");
    }});
    put(REGISTRY_PROPERTIES, new ArrayList<String>()
    {{
      add("nifi.registry.security.keystorePasswd");
      add("nifi.registry.security.keyPasswd");
      add("nifi.registry.security.truststorePasswd");
      add("nifi.registry.db.password");
    }});
  }};

  /**
   * For each bootstrap config, the property that protectBootstrap receives.
   */
  static final Map<String, String> BOOTSTRAP_KEY_PROPERTY_NAMES = new HashMap<String, String>()
  {{
    put(NIFI_BOOTSTRAP, "nifi.bootstrap.sensitive.key");
    put(REGISTRY_BOOTSTRAP, "nifi.registry.bootstrap.sensitive.key");
  }};

  /**
   * For each properties config, the property whose comma-separated value lists extra sensitive
   * names.
   */
  static final Map<String, String> ADDITIONAL_SENSITIVE_PROPS_KEY = new HashMap<String, String>()
  {{
    put(NIFI_PROPERTIES, "nifi.sensitive.props.additional.keys");
    put(REGISTRY_PROPERTIES, "nifi.registry.sensitive.props.additional.keys");
  }};

  @Option(name = "properties.input.name")
  private String propertiesInputName = "properties";

  @Option(name = "master.key", mandatory = true)
  private String masterKey;

  @Option(name = "config.name", mandatory = true)
  private String configName = null;


  @Override
  public void transform(Map<String, Object> context, Map<String, String> properties) {
    PropertiesProtector protector = new PropertiesProtector(masterKey);

    // configName is mandatory, so after loadOptions it is never null; an unknown name ends in the
    // RuntimeException below.
    if (configName.equals(NIFI_PROPERTIES) || configName.equals(REGISTRY_PROPERTIES)) {
      Map<String, String> propertiesMap = (Map<String, String>) context.get(propertiesInputName);
      protector.protectProperties(propertiesMap, getSensitiveProperties(configName, propertiesMap));
    } else if (configName.equals(NIFI_BOOTSTRAP) || configName.equals(REGISTRY_BOOTSTRAP)) {
      Map<String, String> propertiesMap = (Map<String, String>) context.get(propertiesInputName);
      protector.protectBootstrap(propertiesMap, BOOTSTRAP_KEY_PROPERTY_NAMES.get(configName));
    } else if (configName.equals(XML)) {
      // For xml, the context entry is cast to a collection of XML entities instead of a string
      // map.
      Collection<NiFiXmlTransformer.XmlEntity> xmlEntities = (Collection<NiFiXmlTransformer.XmlEntity>) context.get(propertiesInputName);
      protector.protectXmlProperties(xmlEntities);
    } else {
      throw new RuntimeException("unsupported config:" + configName);
    }
  }

  @Override
  public Set<String> getForbiddenTopLevelNames() {
    return Sets.newHashSet();
  }

  @Override public boolean isLateEvaluation() {
    return false;
  }

  protected Collection<String> getSensitiveProperties(String key, Map<String, String> propertiesMap) {
    // Only the two properties configs have a base list. A copy is taken so that added names never
    // reach the shared static list.
    HashSet<String> result = new HashSet<>(SENSITIVE_PROPERTIES.get(key));

    if (propertiesMap.containsKey(ADDITIONAL_SENSITIVE_PROPS_KEY.get(key))) {
      // Split on commas, trimming the names: "a,b" and "a, b" both add "a" and "b". Duplicates
      // collapse in the set.
      String[] additionalProperties = propertiesMap.get(ADDITIONAL_SENSITIVE_PROPS_KEY.get(key)).trim().split("\\s*,\\s*");

      // A blank value yields one empty name, which is added as well.
      result.addAll(Arrays.asList(additionalProperties));
    }

    return result;
  }
}
