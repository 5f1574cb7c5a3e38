/*
 * Builds a Jinjava engine that fails on unknown tokens and registers the two Functions methods as
 * template functions under an empty namespace, so templates call them unprefixed as raise(...) and
 * formatNiFiXmlProperty(...).
 */
package com.wellerix.cfg.jinjava;

import com.wellerix.cfg.transformer.NiFiXmlTransformer;
import com.hubspot.jinjava.Jinjava;
import com.hubspot.jinjava.JinjavaConfig;
import com.hubspot.jinjava.lib.fn.ELFunctionDefinition;

public class JinjavaFactory {

  public static Jinjava create() {
    final Jinjava result = new Jinjava(JinjavaConfig.newBuilder().withFailOnUnknownTokens(true).build());
    result.getGlobalContext().registerFunction(new ELFunctionDefinition("", "raise", Functions.class, "raise", String.class));
    result.getGlobalContext().registerFunction(new ELFunctionDefinition("", "formatNiFiXmlProperty", Functions.class, "formatNiFiXmlProperty", NiFiXmlTransformer.XmlProperty.class));
    return result;
  }
}
