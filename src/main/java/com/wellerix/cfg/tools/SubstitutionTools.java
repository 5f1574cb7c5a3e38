package com.wellerix.cfg.tools;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubstitutionTools {
  /**
   * With an empty secondary context, lookup falls through from context straight to environment
   * variables.
   */
  public static String substitute(Map<String, String> context, String value, boolean failOnMissing) {
    Map<String, String> secondaryContext = new TreeMap<>();
    return substitute(context, secondaryContext, value, failOnMissing);
  }

  /**
   * Replaces every ${name} in value, looking the name up in context, then secondaryContext, then
   * the environment. A found value is expanded again before use, so with a=${b} and b=x, "${a}"
   * becomes "x". A value that refers to its own name, directly or through others, takes that name
   * from the next source instead, so "${PATH}:/x" under PATH extends the environment's PATH.
   */
  public static String substitute(Map<String, String> context,
                                 Map<String, String> secondaryContext,
                                 String value,
                                 boolean failOnMissing) {
    return substitute(context, secondaryContext, value, failOnMissing, Collections.<String, Integer>emptyMap());
  }

  /**
   * expanding maps each name being expanded to the first source it may still come from: 1 for
   * secondaryContext, 2 for the environment, 3 for none. A caller substituting the value of a
   * named entry passes that name with the source after the entry's own.
   */
  static String substitute(Map<String, String> context,
                           Map<String, String> secondaryContext,
                           String value,
                           boolean failOnMissing,
                           Map<String, Integer> expanding) {
    if (value == null) {
      return null;
    }

    StringBuffer result = new StringBuffer(value.length());
    // The name must be at least one character and cannot contain '}', so "${}" is left untouched.
    Matcher matcher = Pattern.compile("\\$\\{([^}]+)}").matcher(value);

    while (matcher.find()) {
      String what = matcher.group();
      String propertyName = matcher.group(1);
      int source = expanding.getOrDefault(propertyName, 0);
      if (source < 1 && context.containsKey(propertyName)) {
        // quoteReplacement makes '$' and '\' in the resolved value copy literally instead of being
        // read as group references.
        matcher.appendReplacement(result, Matcher.quoteReplacement(substitute(context, secondaryContext, context.get(propertyName), failOnMissing, expand(expanding, propertyName, 1))));
      } else if (source < 2 && secondaryContext.containsKey(propertyName)) {
        matcher.appendReplacement(result, Matcher.quoteReplacement(substitute(context, secondaryContext, secondaryContext.get(propertyName), failOnMissing, expand(expanding, propertyName, 2))));
      } else {
        String envValue = source < 3 ? System.getenv(propertyName) : null;
        if (envValue != null) {
          matcher.appendReplacement(result, Matcher.quoteReplacement(substitute(context, secondaryContext, envValue, failOnMissing, expand(expanding, propertyName, 3))));
        } else {
          if (failOnMissing) {
            String message = String.format("Failed to substitute value for '%s'", propertyName);
            throw new IllegalArgumentException(message);
          } else {
            // The unresolved placeholder is kept verbatim so a later pass can still fill it.
            matcher.appendReplacement(result, Matcher.quoteReplacement(what));
          }
        }
      }
    }

    matcher.appendTail(result);

    return result.toString();
  }

  private static Map<String, Integer> expand(Map<String, Integer> expanding, String name, int nextSource) {
    Map<String, Integer> result = new HashMap<>(expanding);
    result.put(name, nextSource);
    return result;
  }

  /**
   * The map's own entries are looked up before context. Values are rewritten in place in iteration
   * order, so later entries see earlier ones already expanded.
   */
  public static void substituteMapValues(Map<String, String> context, Map<String, String> map, boolean failOnMissing) {
    for (Map.Entry<String, String> property : map.entrySet()) {
      property.setValue(substitute(map, context, property.getValue(), failOnMissing, Collections.singletonMap(property.getKey(), 1)));
    }
  }
}
