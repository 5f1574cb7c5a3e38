package com.wellerix.cfg.tools;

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
   * becomes "x".
   */
  public static String substitute(Map<String, String> context,
                                 Map<String, String> secondaryContext,
                                 String value,
                                 boolean failOnMissing) {
    if (value == null) {
      return null;
    }

    StringBuffer result = new StringBuffer(value.length());
    // The name must be at least one character and cannot contain '}', so "${}" is left untouched.
    Matcher matcher = Pattern.compile("\\$\\{([^}]+)}").matcher(value);

    while (matcher.find()) {
      String what = matcher.group();
      String propertyName = matcher.group(1);
      if (context.containsKey(propertyName)) {
        // quoteReplacement makes '$' and '\' in the resolved value copy literally instead of being
        // read as group references.
        matcher.appendReplacement(result, Matcher.quoteReplacement(substitute(context, secondaryContext, context.get(propertyName), failOnMissing)));
      } else if (secondaryContext.containsKey(propertyName)) {
        matcher.appendReplacement(result, Matcher.quoteReplacement(substitute(context, secondaryContext, secondaryContext.get(propertyName), failOnMissing)));
      } else {
        String envValue = System.getenv(propertyName);
        if (envValue != null) {
          matcher.appendReplacement(result, Matcher.quoteReplacement(substitute(context, secondaryContext, envValue, failOnMissing)));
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

  /**
   * The map's own entries are looked up before context. Values are rewritten in place in iteration
   * order, so later entries see earlier ones already expanded.
   */
  public static void substituteMapValues(Map<String, String> context, Map<String, String> map, boolean failOnMissing) {
    for (Map.Entry<String, String> property : map.entrySet()) {
      property.setValue(substitute(map, context, property.getValue(), failOnMissing));
    }
  }
}
