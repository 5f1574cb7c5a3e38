/*
 * Static helpers that JinjavaFactory exposes to templates. raise records a fatal error on the
 * interpreter that is rendering the current template. formatNiFiXmlProperty renders a transformer
 * XML property as a property element, adding an encryption attribute only when one is set.
 */
package com.wellerix.cfg.jinjava;

import com.wellerix.cfg.transformer.NiFiXmlTransformer;
import com.hubspot.jinjava.interpret.JinjavaInterpreter;
import com.hubspot.jinjava.interpret.TemplateError;

public class Functions {

  public static String raise(String message) {
    JinjavaInterpreter interpreter = JinjavaInterpreter.getCurrent();
    TemplateError error = new TemplateError( TemplateError.ErrorType.FATAL,
                                             TemplateError.ErrorReason.MISSING,
                                             message,
                                             "",
                                             0,
                                             0,
                                             null);
    // The interpreter comes from getCurrent, so raise only works while a template is rendering.
    // Returning "" leaves no text where the call stood.
    interpreter.addError(error);

    return "";

  }

  public static String formatNiFiXmlProperty(NiFiXmlTransformer.XmlProperty property) {
    // Values are inserted unchanged; for example, name a, value 1 and encryption e give <property
    // encryption="e" name="a">1</property>.
    if (property.getEncryption() != null) {
      return String.format("<property encryption=\"%s\" name=\"%s\">%s</property>",
          property.getEncryption(),
          property.getName(),
          property.getValue());
    }

    return String.format("<property name=\"%s\">%s</property>",
        property.getName(),
        property.getValue());

  }
}
