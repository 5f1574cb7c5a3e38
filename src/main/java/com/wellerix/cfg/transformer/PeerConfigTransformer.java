/*
 * Reads a peer file of "host:name=value" lines and builds one property map per host. Each map
 * starts as a copy of the input properties plus the host name. After values are substituted from
 * globals, the host maps go into the context. The host count can optionally be written into the
 * input properties, into globals, or into both.
 */
package com.wellerix.cfg.transformer;

import com.wellerix.cfg.ContextBuilder;
import com.wellerix.cfg.tools.SubstitutionTools;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PeerConfigTransformer extends AbstractTransformer {
  private static Logger LOG = LoggerFactory.getLogger(PeerConfigTransformer.class);

  /**
   * For "node1:nifi.web.http.port=8080" the groups are host "node1", name "nifi.web.http.port" and
   * value "8080". The name runs to the last '=' that has at least one character after it, and the
   * value may contain ':'.
   */
  private static Pattern PEER_PROPERTY_RE = Pattern.compile("([^:]+):([^:]+)=(.+)");

  @Option(name = "properties.output.name")
  private String propertiesOutputName = "client";

  @Option(name = "peer.input.file", mandatory = true)
  private String peerInputFile;

  /**
   * The key added to each host map, holding that host's name.
   */
  @Option(name = "hostname.property.name")
  private String hostnamePropertyName = "CSD_HOST";

  /**
   * When this is null, no host count is written anywhere.
   */
  @Option(name = "hosts.count.property.name")
  private String hostsCountPropertyName = null;

  @Option(name = "hosts.count.put.to.properties")
  private Boolean putToProperties = true;

  @Option(name = "hosts.count.put.to.globals")
  private Boolean putToGlobals = true;

  @Override
  public void transform(Map<String, Object> context, Map<String, String> properties) {
    Map<String, String> globals = (Map<String, String>)context.get(ContextBuilder.GLOBALS_KEY);

    List<String> peerProperties;

    try {
      // The file path may refer to globals, which are substituted before the whole file is read as
      // UTF-8.
      peerProperties = Files.readAllLines(Paths.get(SubstitutionTools.substitute(globals, peerInputFile, isFailOnMissingSubstitutions())), Charset.forName("UTF-8"));
    } catch (IOException e) {
      String message = String.format("Failed to load peer configuration file '%s'", peerInputFile);
      LOG.error(message);

      throw new RuntimeException(message);
    }

    Map<String, Map<String, String>> result = new TreeMap<>();

    for(String property : peerProperties) {
      // Lines starting with '#' are skipped. Blank lines still reach the matcher, fail to match
      // and throw.
      if (!property.startsWith("#")) {
        Matcher peerPropertyMatcher = PEER_PROPERTY_RE.matcher(property);

        if (peerPropertyMatcher.matches()) {
          String hostname = peerPropertyMatcher.group(1);
          String propertyName = peerPropertyMatcher.group(2);
          String propertyValue = peerPropertyMatcher.group(3);

          Map<String, String> currentHostProperties;
          if (!result.containsKey(hostname)) {
            // A host's first line seeds its map with a copy of the shared properties, so entries
            // from the file override shared ones for that host only.
            currentHostProperties = new TreeMap<>(properties);
            currentHostProperties.put(hostnamePropertyName, hostname);

            result.put(hostname, currentHostProperties);

          }
          else {
            currentHostProperties = result.get(hostname);
          }

          // A later line with the same host and name overwrites the earlier value.
          currentHostProperties.put(propertyName, propertyValue);
        }
        else {
          throw new RuntimeException("Unknown peer file format");
        }
      }
    }

    // Globals are substituted in host values only when the result is published.
    if (propertiesOutputName != null) {
      for (Map<String, String> hostMap : result.values()) {
        SubstitutionTools.substituteMapValues(globals, hostMap, isFailOnMissingSubstitutions());
      }

      context.put(propertiesOutputName, result);
    }

    if (hostsCountPropertyName != null) {
      if (putToProperties) {
        if (properties.containsKey(hostsCountPropertyName)) {
          throw new RuntimeException("properties already contains property with name '"+hostsCountPropertyName+"'");
        }

        // With three distinct hosts this writes "3". The host maps were copied earlier, so none of
        // them contains the count, and an existing key of that name throws instead of being
        // replaced.
        properties.put(hostsCountPropertyName, Integer.toString(result.size()));
      }

      if (putToGlobals) {
        if (globals.containsKey(hostsCountPropertyName)) {
          throw new RuntimeException("globals already contains property with name '"+hostsCountPropertyName+"'");
        }

        globals.put(hostsCountPropertyName, Integer.toString(result.size()));
      }
    }
  }

  @Override
  public Set<String> getForbiddenTopLevelNames() {
    return Sets.newHashSet(propertiesOutputName);
  }

  @Override
  public boolean isLateEvaluation() {
    return true;
  }
}
