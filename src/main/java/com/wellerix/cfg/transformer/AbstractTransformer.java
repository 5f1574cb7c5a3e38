/*
 * Shared base for property transformers. loadOptions fills the @Option fields of the runtime class
 * and of every superclass up to Object from a name-to-string map. filterIgnoredProperties drops
 * the properties listed under a configurable key. It also stores the missing-substitution flag and
 * the protected properties passed in through the PropertyTransformer setters. Subclass options
 * keep their initial values until loadOptions runs.
 */
package com.wellerix.cfg.transformer;

import com.google.common.base.Strings;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public abstract class AbstractTransformer implements PropertyTransformer {
  @Option(name = "ignore.property.name")
  private String ignorePropertyName = "cfm.ignore.properties";

  private boolean failOnMissingSubstitutions;
  private Map<String, String> protectedProperties = Collections.emptyMap();

  /**
   * Declared fields of the given class are handled first, then the recursion moves to the
   * superclass. A subclass option and this class's ignorePropertyName are therefore read from the
   * same map.
   */
  private void loadOptionsForClass(Class cls, Map<String, String> options) {
    if (cls == Object.class) {
      return;
    }

    for (Field field : cls.getDeclaredFields()) {
      if (field.isAnnotationPresent(Option.class)) {
        // An annotated field of any type other than String, boolean or Boolean fails even when its
        // option is absent.
        if (optionTypeSupported(field.getType())) {
          Option optionAnnotation = field.getAnnotation(Option.class);

          // A mandatory option that is absent fails before any value is set; an optional absent
          // option leaves the field's initializer in place.
          if (optionAnnotation.mandatory() && !options.containsKey(optionAnnotation.name())) {
            throw new IllegalArgumentException(String.format("Option '%s' is mandatory", optionAnnotation.name()));
          }

          if (options.containsKey(optionAnnotation.name())) {
            setField(field, options.get(optionAnnotation.name()));
          }
        } else { // not supported field type
          String message = String.format("Unsupported @Option type '%s'", field.getType().getName());
          throw new IllegalArgumentException(message);
        }
      }
    }

    loadOptionsForClass(cls.getSuperclass(), options);
  }

  private void setField(Field field, String value) {
    if (!field.isAccessible()) {
      field.setAccessible(true);
    }

    try {
      Class fieldType = field.getType();
      if (fieldType == Boolean.class || fieldType == boolean.class) {
        // Only the exact string "true" gives true; "TRUE", "yes" or any other value gives false.
        field.set(this, "true".equals(value));
      } else if (field.getType() == String.class) {
        field.set(this, value);
      } else {
        String message = String.format("Unsupported @Option type '%s'", field.getType().getName());
        throw new IllegalArgumentException(message);
      }
    } catch (IllegalAccessException e) {
      throw new RuntimeException(e);
    }
  }

  private boolean optionTypeSupported(Class type) {
    return (type == boolean.class) || (type == Boolean.class) || (type == String.class);
  }

  /**
   * Works on a sorted copy, so the input map is unchanged. With cfm.ignore.properties="a, b", the
   * result loses that key, "a" and "b". An empty list removes only the key itself.
   */
  protected Map<String, String> filterIgnoredProperties(Map<String, String> properties) {
    Map<String, String> resultingProperties = new TreeMap<>(properties);

    if (properties.containsKey(ignorePropertyName)) {
      String removePropertiesListStr = properties.get(ignorePropertyName);

      resultingProperties.remove(ignorePropertyName);

      if (! Strings.isNullOrEmpty(removePropertiesListStr)) {
        for (String propertyName : removePropertiesListStr.split(",")) {
          resultingProperties.remove(propertyName.trim());
        }
      }
    }

    return resultingProperties;
  }

  @Override
  public void loadOptions(Map<String, String> options) {
    loadOptionsForClass(this.getClass(), options);
  }

  @Override
  public void setFailOnMissingSubstitutions(boolean failOnMissingSubstitutions) {
    this.failOnMissingSubstitutions = failOnMissingSubstitutions;
  }

  @Override
  public boolean isFailOnMissingSubstitutions() {
    return failOnMissingSubstitutions;
  }

  @Override
  public void setProtectedProperties(Map<String, String> protectedProperties) {
    this.protectedProperties = protectedProperties;
  }
}
