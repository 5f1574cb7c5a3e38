/*
 * Builds schema entities from properties keyed "xml.<schemaName>.<tag>.<id>...", where each entity
 * is identified by its id and takes its class from the mandatory "...<tag>.<id>.class" key. Each
 * "...<tag>.<id>.property.<name>" key adds a named XmlProperty to that entity. Keys outside the
 * schema prefix are collected unchanged as defaults. The entities go into the context under one
 * name, ordered by identifier or by the configured tag order through TagXmlComparator, and the
 * defaults go in under another. PropertiesProtector can later encrypt entity properties in place
 * by changing their value and encryption.
 */
package com.wellerix.cfg.transformer;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NiFiXmlTransformer extends AbstractTransformer {
  /**
   * Context keys for the entity collection and for the properties that fall outside the schema
   * prefix.
   */
  @Option(name = "entities.output.name")
  private String entitiesOutputName = "entities";

  @Option(name = "default.output.name")
  private String defaultOutputName = "default";

  /**
   * The second segment of every entity key; it is put into both patterns below unquoted, so any
   * regex characters in it act as regex.
   */
  @Option(name = "schema.name", mandatory = true)
  private String schemaName;

  /**
   * Comma-separated tag order for the output; when null, entities stay in identifier order.
   */
  @Option(name = "sort.entities.by.tags")
  private String sortEntitiesByTag = null;

  /**
   * One name/value pair of an entity; transform always creates it with a null encryption, and
   * PropertiesProtector fills encryption in when it replaces the value with its protected form.
   */
  public static class XmlProperty {
    private String name;
    private String value;
    private String encryption;

    public XmlProperty(String name, String value, String encryption) {
      this.name = name;
      this.value = value;
      this.encryption = encryption;
    }

    public String getName() {
      return name;
    }

    public void setName(String name) {
      this.name = name;
    }

    public String getValue() {
      return value;
    }

    public void setValue(String value) {
      this.value = value;
    }

    public String getEncryption() {
      return encryption;
    }

    public void setEncryption(String encryption) {
      this.encryption = encryption;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      if (o == null || getClass() != o.getClass()) {
        return false;
      }
      XmlProperty that = (XmlProperty) o;
      // Name and value are compared directly and encryption null-tolerantly; hashCode hashes the
      // same three fields.
      return name.equals(that.name) &&
              value.equals(that.value) &&
              (Objects.equals(encryption, that.encryption));
    }

    @Override
    public int hashCode() {
      return Objects.hash(name, value, encryption);
    }
  }

  /**
   * One entity with its tag, the value of its class key, its identifier, and its properties mapped
   * by name.
   */
  public static class XmlEntity {
    private String tagName;
    private String className;
    private String identifier;
    private Map<String, XmlProperty> properties;

    public XmlEntity(String tagName, String className, String identifier) {
      this.tagName = tagName;
      this.className = className;
      this.identifier = identifier;
      properties = new HashMap<>();
    }

    public String getIdentifier() {
      return identifier;
    }

    public String getTagName() {
      return tagName;
    }

    public String getClassName() {
      return className;
    }

    public Map<String, XmlProperty> getProperties() {
      return properties;
    }

    /**
     * A second value for the same name is rejected instead of overwriting the first.
     */
    public void addProperty(String key, XmlProperty value) {
      if (properties.containsKey(key)) {
        throw new IllegalArgumentException(String.format("Redefining property '%s' in authorizer '%s'", key, getIdentifier()));
      }
      properties.put(key, value);
    }

    public boolean containProperty(String key) {
      return properties.containsKey(key);
    }
  }

  @Override
  public void transform(Map<String, Object> context, Map<String, String> properties) {
    // Everything below uses the filtered map, the class lookup included, so a filtered-out class
    // key counts as missing.
    properties = filterIgnoredProperties(properties);

    // Both maps are TreeMaps, so entities come out ordered by identifier and defaults ordered by
    // key.
    Map<String, XmlEntity> currentSchemaEntities = new TreeMap<>();
    Map<String, String> currentDefaultProperties = new TreeMap<>();

    // With schemaName "auth", the key "xml.auth.userGroupProvider.file-provider.property.Users
    // File" gives tag "userGroupProvider", id "file-provider" and property name "Users File".
    Pattern propertyPattern = Pattern.compile("xml\\." + schemaName + "\\.([^\\.]+)\\.([^\\.]+)\\.property\\.([^\\.]+)");
    Pattern generalPattern = Pattern.compile("xml\\." + schemaName + "\\.([^\\.]+)\\.([^\\.]+)\\..+");

    for (Map.Entry<String, String> property : properties.entrySet()) {
      String propertyKey = property.getKey();
      String propertyValue = property.getValue();

      Matcher generalInfoMatch = generalPattern.matcher(propertyKey);
      // Any key with at least one segment after the id creates or reuses the entity, and that
      // includes the .class key itself.
      if (generalInfoMatch.matches()) {
        String entityIdentifier = generalInfoMatch.group(2);
        String entityTag = generalInfoMatch.group(1);

        XmlEntity currentEntity;
        if (currentSchemaEntities.containsKey(entityIdentifier)) {
          currentEntity = currentSchemaEntities.get(entityIdentifier);

          // An identifier may belong to only one tag, so the same id under a second tag throws.
          if (!currentEntity.getTagName().equals(entityTag)) {
            String message = String.format("Duplicate id for entities: '%s'", entityIdentifier);
            throw new IllegalArgumentException(message);
          }
        }
        else {
          // The class key is read directly because iteration may reach another key of the entity
          // before the class key.
          String classPropertyName = String.format("xml.%s.%s.%s.class", schemaName, entityTag, entityIdentifier);

          if (!properties.containsKey(classPropertyName)) {
            throw new IllegalArgumentException(String.format("Mandatory property '%s' not found", classPropertyName));
          }

          String classPropertyValue = properties.get(classPropertyName);

          currentEntity = new XmlEntity(entityTag, classPropertyValue, entityIdentifier);
          currentSchemaEntities.put(entityIdentifier, currentEntity);
        }

        Matcher propertyMatcher = propertyPattern.matcher(propertyKey);
        if (propertyMatcher.matches()) {
          String propertyName = propertyMatcher.group(3);

          if (!currentEntity.containProperty(propertyName)) {
            currentEntity.addProperty(propertyName, new XmlProperty(propertyName, propertyValue, null));
          }
        }
      } else {
        currentDefaultProperties.put(propertyKey, propertyValue);
      }
    }

    if (sortEntitiesByTag != null) {
      ArrayList<XmlEntity> entities = new ArrayList<>(currentSchemaEntities.values());

      // Spaces around the commas are not part of the tag names.
      Collections.sort(entities, new TagXmlComparator(Arrays.asList(sortEntitiesByTag.trim().split("\\s*,\\s*"))));

      context.put(entitiesOutputName, entities);
    }
    else {
      // Without sorting, the TreeMap's values view is published as it is, in identifier order.
      context.put(entitiesOutputName, currentSchemaEntities.values());
    }
    context.put(defaultOutputName, currentDefaultProperties);
  }

  @Override
  public Set<String> getForbiddenTopLevelNames() {
    return Sets.newHashSet(entitiesOutputName);
  }

  @Override
  public boolean isLateEvaluation() {
    return false;
  }
}
