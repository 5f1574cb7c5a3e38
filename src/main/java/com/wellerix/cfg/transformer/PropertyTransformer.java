package com.wellerix.cfg.transformer;

import java.util.Map;
import java.util.Set;

/**
 * Implementations put their results into the context under the names they return from
 * getForbiddenTopLevelNames. transform may also add to the given properties, as
 * PeerConfigTransformer does with the host count.
 */
public interface PropertyTransformer {
  /**
   * This method is responsible for transformation.
   *
   * @param context    Context to put transformation results.
   * @param properties Properties for transformation.
   */
  void transform(Map<String, Object> context, Map<String, String> properties);

  /**
   * This method should return set of output variables, produced by transformation.
   */
  Set<String> getForbiddenTopLevelNames();

  /**
   * Loads options for the transformer.
   *
   * @param options Options to load.
   */
  void loadOptions(Map<String, String> options);

  /**
   * Sets protected properties of configuration to the transformer.
   *
   * @param protectedProperties Protected properties.
   */
  void setProtectedProperties(Map<String, String> protectedProperties);

  /**
   * @return Value of lateEvaluation property.
   */
  boolean isLateEvaluation();

  /**
   * Set actual "fail on missing substitution" flag
   */
  void setFailOnMissingSubstitutions(boolean failOnMissingSubstitution);

  /**
   * Get "fail on missing substitution" flag value
   */
  boolean isFailOnMissingSubstitutions();
}
