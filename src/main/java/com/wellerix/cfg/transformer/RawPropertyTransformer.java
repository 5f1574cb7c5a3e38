/*
 * Publishes the input properties under one context name, "properties" by default, after
 * filterIgnoredProperties. That name is the one it reports as forbidden.
 */
package com.wellerix.cfg.transformer;

import com.google.common.collect.Sets;

import java.util.Map;
import java.util.Set;

public final class RawPropertyTransformer extends AbstractTransformer {
  @Option(name = "properties.output.name")
  private String propertiesOutputName = "properties";

  @Override
  public void transform(Map<String, Object> context, Map<String, String> properties) {
    context.put(propertiesOutputName, filterIgnoredProperties(properties));
  }

  @Override
  public Set<String> getForbiddenTopLevelNames() {
    return Sets.newHashSet(propertiesOutputName);
  }

  @Override
  public boolean isLateEvaluation() {
    return false;
  }
}
