/*
 * Tests each transformer in isolation: a Job is wrapped in a Configuration and handed to
 * ContextBuilder, and assertions read the context map it returns. Transformers run in list order,
 * so the protected-properties and TLS transformers rework the properties an earlier
 * RawPropertyTransformer produced, or the entities of a NiFiXmlTransformer. Property files come
 * from TestFiles, and JinjavaFactory renders a few results to check template helpers.
 */
package com.wellerix.cfg;

import static com.wellerix.cfg.TestFiles.props;
import static com.wellerix.cfg.TestFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.wellerix.cfg.configuration.Configuration;
import com.wellerix.cfg.configuration.Job;
import com.wellerix.cfg.configuration.Render;
import com.wellerix.cfg.configuration.Transformer;
import com.wellerix.cfg.jinjava.JinjavaFactory;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.nifi.properties.AESSensitivePropertyProvider;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransformerTest {
  private static final String PACKAGE = "com.wellerix.cfg.transformer.";

  @TempDir
  Path dir;

  /** A transformer of the given class over the default property file, with options as name/value pairs. */
  private static Transformer transformer(String name, String defaults, String... options) {
    // Options alternate name and value; the user-properties argument is left null, so only the
    // defaults file and options feed the transformer.
    Map<String, String> optionMap = new HashMap<>();
    for (int i = 0; i < options.length; i += 2) {
      optionMap.put(options[i], options[i + 1]);
    }
    return new Transformer(PACKAGE + name, defaults, null, optionMap);
  }

  /** The context that ContextBuilder builds for one job of these transformers. */
  private static Map<String, Object> context(Map<String, String> globals, Transformer... transformers) {
    // Only the context is built, so nothing is rendered to the output o.
    Job job = new Job("job", new Render("t", "o", new HashMap<>()), Arrays.asList(transformers));
    // The globals map is used as given, which is how the count that PeerConfigTransformer adds
    // shows up in the caller's map.
    return new ContextBuilder(new Configuration(globals, List.of(job), true)).buildContextForJob(job);
  }

  private static Map<String, String> globals(String... namesAndValues) {
    Map<String, String> result = new TreeMap<>();
    for (int i = 0; i < namesAndValues.length; i += 2) {
      result.put(namesAndValues[i], namesAndValues[i + 1]);
    }
    return result;
  }

  @Test
  void rawPropertiesMergeUserOverDefaultLessIgnored() throws Exception {
    // cfm.ignore.properties in the user file lists keys to drop after merging: b and c vanish
    // though the defaults set them, and a takes the user value 2.
    Transformer raw = new Transformer(PACKAGE + "RawPropertyTransformer", props(dir, "d.xml", "a", "1", "b", "1", "c", "1"),
        props(dir, "u.xml", "a", "2", "cfm.ignore.properties", "b, c"), new HashMap<>());
    assertEquals(Map.of("a", "2"), context(globals(), raw).get("properties"));

    // NiFiXmlTransformer needs the schema.name option even when it has no property file.
    assertEquals("Option 'schema.name' is mandatory", assertThrows(IllegalArgumentException.class,
        () -> context(globals(), transformer("NiFiXmlTransformer", null))).getMessage());
    assertEquals("Failed to load transformer 'com.wellerix.cfg.transformer.None'", assertThrows(RuntimeException.class,
        () -> context(globals(), transformer("None", null))).getMessage());
  }

  @Test
  void xmlEntitiesRenderInTagOrder() throws Exception {
    // Keys follow xml.<schema>.<tag>.<id>.class or .property.<name>, so ids a-file and managed
    // give two entities; other matches no entity key and stays in the default map.
    String file = props(dir, "x.xml", "xml.auth.userGroupProvider.a-file.class", "FileProvider",
        "xml.auth.userGroupProvider.a-file.property.Users File", "users.xml",
        "xml.auth.authorizer.managed.class", "Managed", "xml.auth.authorizer.managed.property.Initial Admin", "admin",
        "other", "x");
    // sort.entities.by.tags orders entities by that tag list, so authorizer renders first although
    // it is declared second.
    Map<String, Object> context = context(globals(), transformer("NiFiXmlTransformer", file,
        "schema.name", "auth", "sort.entities.by.tags", "authorizer, userGroupProvider"));
    // formatNiFiXmlProperty prints each property as a <property name=...> element, keeping the
    // space in names such as Users File.
    String template = "{% for e in entities %}<{{ e.tagName }} class=\"{{ e.className }}\">{% for p in e.properties.values() %}"
        + "{{ formatNiFiXmlProperty(p) }}{% endfor %}</{{ e.tagName }}>{% endfor %} {{ default.other }}";
    assertEquals("<authorizer class=\"Managed\"><property name=\"Initial Admin\">admin</property></authorizer>"
        + "<userGroupProvider class=\"FileProvider\"><property name=\"Users File\">users.xml</property></userGroupProvider> x",
        JinjavaFactory.create().render(template, context));

    String noClass = props(dir, "c.xml", "xml.auth.authorizer.a.property.p", "v");
    // An entity with a property but no .class key is rejected, naming the key it expected.
    assertEquals("Mandatory property 'xml.auth.authorizer.a.class' not found", assertThrows(IllegalArgumentException.class,
        () -> context(globals(), transformer("NiFiXmlTransformer", noClass, "schema.name", "auth"))).getMessage());
    // Ids must be unique across tags: a under authorizer and a under provider collide.
    String duplicate = props(dir, "i.xml", "xml.auth.authorizer.a.class", "A", "xml.auth.provider.a.class", "B");
    assertEquals("Duplicate id for entities: 'a'", assertThrows(IllegalArgumentException.class,
        () -> context(globals(), transformer("NiFiXmlTransformer", duplicate, "schema.name", "auth"))).getMessage());
    // A given sort.entities.by.tags must name every tag in use; userGroupProvider is missing here.
    assertEquals("Tag 'userGroupProvider' is not in 'sort.entities.by.tags' option", assertThrows(RuntimeException.class,
        () -> context(globals(), transformer("NiFiXmlTransformer", file, "schema.name", "auth",
            "sort.entities.by.tags", "authorizer"))).getMessage());
  }

  @Test
  void sensitiveValuesAreEncryptedWithTheBootstrapKey() throws Exception {
    // The additional-keys property adds my.secret to the keys to protect; plain.x is listed but
    // absent, keyPasswd is empty, and the master key password sits among the properties.
    String file = props(dir, "n.xml", "nifi.security.keystorePasswd", "ks", "nifi.sensitive.props.additional.keys", "plain.x, my.secret",
        "my.secret", "s", "nifi.security.keyPasswd", "", "nifi.master.key.password", "mk", "plain", "p");
    // Both runs use master.key mk: nifi-properties encrypts the sensitive values and
    // nifi-bootstrap emits the key as nifi.bootstrap.sensitive.key, which works only if the same
    // master key always yields the same key.
    Map<String, String> properties = (Map<String, String>) context(globals(), transformer("RawPropertyTransformer", file),
        transformer("NiFiProtectedPropertiesTransformer", null, "master.key", "mk", "config.name", "nifi-properties"))
        .get("properties");
    Map<String, String> bootstrap = (Map<String, String>) context(globals(), transformer("RawPropertyTransformer", file),
        transformer("NiFiProtectedPropertiesTransformer", null, "master.key", "mk", "config.name", "nifi-bootstrap"))
        .get("properties");

    // The bootstrap key, passed to NiFi's AES provider, must reverse every encrypted value.
    AESSensitivePropertyProvider provider = new AESSensitivePropertyProvider(bootstrap.get("nifi.bootstrap.sensitive.key"));
    assertEquals("ks", provider.unprotect(properties.get("nifi.security.keystorePasswd")));
    assertEquals("s", provider.unprotect(properties.get("my.secret")));
    // Each encrypted key gains a sibling key ending in .protected that holds the provider's
    // identifier.
    assertEquals(provider.getIdentifierKey(), properties.get("my.secret.protected"));
    // An empty sensitive value stays empty and gets no .protected sibling, and the master key
    // password is dropped from the output.
    assertEquals("", properties.get("nifi.security.keyPasswd"));
    assertEquals("p", properties.get("plain"));
    assertFalse(properties.containsKey("nifi.master.key.password") || properties.containsKey("nifi.security.keyPasswd.protected"));

    String xml = props(dir, "x.xml", "xml.a.provider.p.class", "P", "xml.a.provider.p.property.Manager Password", "pw");
    // In xml mode the transformer works on the context entry named by properties.input.name, here
    // the entities list, rather than the properties map.
    Map<String, Object> entities = context(globals(), transformer("NiFiXmlTransformer", xml, "schema.name", "a"),
        transformer("NiFiProtectedPropertiesTransformer", null, "master.key", "mk", "config.name", "xml",
            "properties.input.name", "entities"));
    String rendered = JinjavaFactory.create().render("{% for e in entities %}{% for p in e.properties.values() %}"
        + "{{ formatNiFiXmlProperty(p) }}{% endfor %}{% endfor %}", entities);
    // The greedy regex keeps only the text between the last "> and </property>, the ciphertext;
    // the next assertion pins the rest of the element.
    String encrypted = rendered.replaceAll(".*\">(.*)</property>", "$1");
    assertEquals("<property encryption=\"aes/gcm/256\" name=\"Manager Password\">" + encrypted + "</property>", rendered);
    assertEquals("pw", provider.unprotect(encrypted));

    assertEquals("unsupported config:other", assertThrows(RuntimeException.class, () -> context(globals(),
        transformer("NiFiProtectedPropertiesTransformer", null, "master.key", "mk", "config.name", "other"))).getMessage());
  }

  @Test
  void tlsSwitchRewritesServiceProperties() throws Exception {
    String file = props(dir, "t.xml", "nifi.web.http.port", "8080", "nifi.security.keystore", "ks.jks",
        "nifi.registry.web.http.port", "18080");
    // ssl.enable in globals picks the mode, and the port and host globals supply the values copied
    // into the properties.
    Map<String, String> globals = globals("ssl.enable", "true", "nifi.web.https.port", "8443", "nifi.web.http.port", "8080",
        "nifi.registry.web.https.port", "18443", "nifi.registry.security.host", "reg.example", "nifi.registry.web.http.port", "18080");
    Map<String, String> on = (Map<String, String>) context(globals, transformer("RawPropertyTransformer", file),
        transformer("NiFiTlsPropertyTransformer", null)).get("properties");
    // TLS on blanks the HTTP port and host, takes the HTTPS port from globals and adds the cluster
    // and remote-input secure flags; the default service leaves the registry port alone.
    assertEquals(Map.of("nifi.web.http.port", "", "nifi.web.http.host", "", "nifi.web.https.port", "8443",
        "nifi.security.keystore", "ks.jks", "nifi.cluster.protocol.is.secure", "true", "nifi.remote.input.secure", "true",
        "nifi.registry.web.http.port", "18080"), on);
    // service.name registry applies the same switch to the nifi.registry.* keys: HTTPS port and
    // host from globals, HTTP port cleared.
    Map<String, String> registryOn = (Map<String, String>) context(globals, transformer("RawPropertyTransformer", file),
        transformer("NiFiTlsPropertyTransformer", null, "service.name", "registry")).get("properties");
    assertEquals("18443 reg.example ", registryOn.get("nifi.registry.web.https.port") + " "
        + registryOn.get("nifi.registry.web.https.host") + " " + registryOn.get("nifi.registry.web.http.port"));

    globals.put("ssl.enable", "false");
    Map<String, String> off = (Map<String, String>) context(globals, transformer("RawPropertyTransformer", file),
        transformer("NiFiTlsPropertyTransformer", null)).get("properties");
    // TLS off keeps the HTTP port, clears the keystore path and marks remote input insecure.
    assertEquals("8080||false", off.get("nifi.web.http.port") + "|" + off.get("nifi.security.keystore") + "|"
        + off.get("nifi.remote.input.secure"));
    Map<String, String> registryOff = (Map<String, String>) context(globals, transformer("RawPropertyTransformer", file),
        transformer("NiFiTlsPropertyTransformer", null, "service.name", "registry")).get("properties");
    // Registry off keeps its HTTP port and leaves the HTTPS port empty.
    assertEquals("18080|", registryOff.get("nifi.registry.web.http.port") + "|" + registryOff.get("nifi.registry.web.https.port"));

    assertEquals("unknown service 'other'", assertThrows(RuntimeException.class, () -> context(globals,
        transformer("RawPropertyTransformer", file), transformer("NiFiTlsPropertyTransformer", null, "service.name", "other")))
        .getMessage());
    assertThrows(IllegalStateException.class, () -> context(globals(),
        transformer("RawPropertyTransformer", file), transformer("NiFiTlsPropertyTransformer", null)));
  }

  @Test
  void peerFileGivesOnePropertyMapPerHost() throws Exception {
    // ${CSD_HOST} and ${port} are filled per host from the peer file.
    String defaults = props(dir, "p.xml", "url", "https://${CSD_HOST}:${port}");
    // Peer lines read host:name=value; the # line is skipped and a repeated host adds to that
    // host's map.
    String peers = write(dir, "peers", "# hosts\nh1:port=80\nh2:port=81\nh1:extra=x\n");
    Map<String, String> globals = globals();
    Map<String, Object> context = context(globals, transformer("PeerConfigTransformer", defaults,
        "peer.input.file", peers, "hosts.count.property.name", "peer.count"));
    assertEquals(Map.of("h1", Map.of("CSD_HOST", "h1", "port", "80", "extra", "x", "url", "https://h1:80"),
        "h2", Map.of("CSD_HOST", "h2", "port", "81", "url", "https://h2:81")), context.get("client"));
    // The host count, 2, lands in the caller's globals under the name given by
    // hosts.count.property.name.
    assertEquals("2", globals.get("peer.count"));

    // A second run on the same globals fails because that count key is already set.
    assertEquals("globals already contains property with name 'peer.count'", assertThrows(RuntimeException.class,
        () -> context(globals, transformer("PeerConfigTransformer", defaults, "peer.input.file", peers,
            "hosts.count.property.name", "peer.count"))).getMessage());
    String malformed = write(dir, "bad", "h1 port 80\n");
    assertEquals("Unknown peer file format", assertThrows(RuntimeException.class,
        () -> context(globals(), transformer("PeerConfigTransformer", null, "peer.input.file", malformed))).getMessage());
    assertEquals("Failed to load peer configuration file 'none'", assertThrows(RuntimeException.class,
        () -> context(globals(), transformer("PeerConfigTransformer", null, "peer.input.file", "none"))).getMessage());
  }
}
