/*
 * Reads Hadoop-style XML configuration, where each child of the root holds a name and a value,
 * into a map sorted by name. Parsing goes through parseXml and createBuilder, which share one
 * static factory and give every call a fresh builder whose handler rethrows errors. The map then
 * passes through Configuration.replaceProtectedProperties and, when substitute is set, has the
 * ${name} references in its values expanded. The shorter overloads pass no protected properties
 * and, for the one-argument form, no substitution.
 */
package com.wellerix.cfg.tools;

import com.wellerix.cfg.configuration.Configuration;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlTools {
  public static Map<String, String> parseHadoopXmlConf
      (File file, Map<String, String> protectedProperties, boolean substitute, boolean failOnMissing) {
    Map<String, String> result = new TreeMap<>();

    Document doc;
    try {
      // A malformed or invalid file surfaces as an unchecked RuntimeException wrapping the
      // SAXException; read failures are wrapped inside parseXml.
      doc = parseXml(file);
    } catch (SAXException e) {
      throw new RuntimeException(e);
    }

    Element root = doc.getDocumentElement();
    NodeList properties = root.getChildNodes();
    for (int i = 0; i< properties.getLength(); i++) {
      // Only element children count, so whitespace text and comments between properties are
      // skipped.
      if (properties.item(i).getNodeType() == Node.ELEMENT_NODE) {
        Element propertyElement = (Element) properties.item(i);

        // getElementsByTagName searches all descendants, so the first name and value found win. A
        // property element with neither gets a null item, and getTextContent then throws.
        String propertyName = propertyElement.getElementsByTagName("name").item(0).getTextContent();
        String propertyValue = propertyElement.getElementsByTagName("value").item(0).getTextContent();

        result.put(propertyName, propertyValue);
      }
    }

    Configuration.replaceProtectedProperties(result, protectedProperties);

    // Protected properties are looked up first, then this map, then the environment. Mapping the
    // entry's own key to 2 makes a self-reference such as ${PATH} inside PATH resolve from the
    // environment only. Replacing the value of an existing key does not change the map's
    // structure, so iteration continues.
    if (substitute) {
      for (Map.Entry<String, String> entry : result.entrySet()) {
        result.put(entry.getKey(), SubstitutionTools.substitute(protectedProperties, result, entry.getValue(), failOnMissing,
            Collections.singletonMap(entry.getKey(), 2)));
      }
    }

    return result;
  }
  public static Map<String, String> parseHadoopXmlConf
      (File file, boolean substitute, boolean failOnMissing) {
    return parseHadoopXmlConf(file, Collections.<String, String>emptyMap(), substitute, failOnMissing);
  }



  public static Map<String, String> parseHadoopXmlConf
      (File file) {
    return parseHadoopXmlConf(file, false, false);
  }

  /**
   * Warnings are dropped, while errors and fatal errors are rethrown, so a parse stops on any
   * error instead of only on malformed input.
   */
  private static class SilentErrorHandler implements ErrorHandler {

    @Override public void warning(SAXParseException e) throws SAXException {
    }

    @Override public void fatalError(SAXParseException e) throws SAXException {
      throw e;
    }

    @Override public void error(SAXParseException e) throws SAXException {
      throw e;
    }
  }

  private static DocumentBuilderFactory factory = createFactory();

  // External entities and DTDs are not resolved while parsing
  private static DocumentBuilderFactory createFactory() {
    DocumentBuilderFactory result = DocumentBuilderFactory.newInstance();
    try {
      result.setFeature("http://xml.org/sax/features/external-general-entities", false);
      result.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      result.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    } catch (ParserConfigurationException e) {
      throw new RuntimeException(e);
    }
    // XInclude and entity-reference expansion are also turned off, so parsed documents keep such
    // references unresolved.
    result.setXIncludeAware(false);
    result.setExpandEntityReferences(false);
    return result;
  }

  public static DocumentBuilder createBuilder() {
    try {
      DocumentBuilder instance = factory.newDocumentBuilder();
      instance.setErrorHandler(new SilentErrorHandler());
      return instance;
    } catch (ParserConfigurationException e) {
      throw new RuntimeException(e);
    }
  }

  public static Document parseXml(File file) throws SAXException {
    DocumentBuilder dBuilder = createBuilder();

    try {
      return dBuilder.parse(file);
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
  }
}
