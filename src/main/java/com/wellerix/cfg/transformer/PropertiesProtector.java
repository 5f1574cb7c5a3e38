/*
 * Derives a hex key from a password and uses an AESSensitivePropertyProvider built on that key to
 * replace sensitive values in place. A flat property gets a "<name>.protected" companion set to
 * the provider's identifier key, while an XML property records that identifier in its encryption
 * field. The derived key can also be written into bootstrap properties, and the static block tries
 * to register the BouncyCastle provider first.
 */
package com.wellerix.cfg.transformer;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.Provider;
import java.security.Security;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.nifi.properties.AESSensitivePropertyProvider;
import org.apache.nifi.properties.ConfigEncryptionTool;

class PropertiesProtector {
  private String hexKey;
  private AESSensitivePropertyProvider spp;

  static {
    // Register the BouncyCastle provider if it is on the classpath.
    try {
      // The provider is loaded and created by reflection, so a failure of any kind is ignored.
      Security.addProvider((Provider) PropertiesProtector.class.getClassLoader().loadClass("org.bouncycastle.jce.provider.BouncyCastleProvider").newInstance());
    } catch (Exception ignore) {
      // Keep the already registered providers if it is not available
    }
  }

  public PropertiesProtector(String password) {
    hexKey = getKeyFromPassword(password);

    try {
      spp = new AESSensitivePropertyProvider(hexKey);
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public void protectProperties(Map<String, String> properties, Collection<String> sensitiveProperties) {
    for(String sensitivePropertyName : sensitiveProperties) {
      String protectedPropertyRawValue = properties.get(sensitivePropertyName);

      // Missing values and values that are only whitespace are left as they are, with no companion
      // key.
      if (null != protectedPropertyRawValue && !StringUtils.strip(protectedPropertyRawValue).equals("")) {
        // For example, "nifi.security.keystorePasswd" gets
        // "nifi.security.keystorePasswd.protected".
        String protectionPropertyName = String.format("%s.protected", sensitivePropertyName);
        String protectionPropertyValue = spp.getIdentifierKey();

        properties.put(protectionPropertyName, protectionPropertyValue);
        properties.put(sensitivePropertyName, spp.protect(protectedPropertyRawValue));
      }
    }

    // The master key passwords are always dropped from the output
    properties.remove("nifi.registry.master.key.password");
    properties.remove("nifi.master.key.password");
  }

  public void protectBootstrap(Map<String, String> bootstrapProperties, String keyPropertyName) {
    // The derived hex key, not the password, is stored under the given bootstrap key.
    bootstrapProperties.put(keyPropertyName, hexKey);
  }

  public void protectXmlProperties(Collection<NiFiXmlTransformer.XmlEntity> xmlEntities) {
    for(NiFiXmlTransformer.XmlEntity entity : xmlEntities) {
      for(NiFiXmlTransformer.XmlProperty property : entity.getProperties().values()) {
        // The name match is case-sensitive: "Manager Password" matches and "password" does not.
        // Empty values are skipped.
        if (property.getName().contains("Password") && !property.getValue().isEmpty()) {
          property.setEncryption(spp.getIdentifierKey());
          property.setValue(spp.protect(property.getValue()));
        }
      }
    }
  }

  private String getKeyFromPassword(String password) {
    try {
      // The method is non-public, so access is forced, and invoke gets a null target because the
      // method is static.
      Method deriveKeyFromPasswordMethod = ConfigEncryptionTool.class.getDeclaredMethod("deriveKeyFromPassword", String.class);

      deriveKeyFromPasswordMethod.setAccessible(true);

      return (String) deriveKeyFromPasswordMethod.invoke(null, password);
    } catch (NoSuchMethodException|IllegalAccessException|InvocationTargetException e) {
      throw new RuntimeException(e);
    }
  }
}
