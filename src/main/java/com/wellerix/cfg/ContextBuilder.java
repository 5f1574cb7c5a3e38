/*
 * Builds one Jinjava context map per job. The configuration's globals go under the "globals" key,
 * the job's render context is merged at top level, and each configured transformer then adds
 * entries in declaration order. For each transformer, default and then user Hadoop-style XML
 * property files are loaded into a fresh map. Protected properties overwrite matching keys,
 * globals are substituted unless the transformer evaluates late, and the transformer writes into
 * the shared result map. Key clashes with the context built so far raise IllegalArgumentException.
 */
package com.wellerix.cfg;

import com.wellerix.cfg.configuration.Configuration;
import com.wellerix.cfg.configuration.Job;
import com.wellerix.cfg.configuration.Transformer;
import com.wellerix.cfg.tools.FileTools;
import com.wellerix.cfg.tools.SubstitutionTools;
import com.wellerix.cfg.tools.XmlTools;
import com.wellerix.cfg.transformer.PropertyTransformer;
import com.google.common.base.Joiner;
import com.google.common.collect.Sets;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Constructs the Jinjava context for every job.
 *
 * <p>This takes the transformers and global context from the configuration and feeds them into the relevant helper
 * classes.</p>
 *
 * @see Configuration, Job
 */
public class ContextBuilder {
    private static Logger LOG = LoggerFactory.getLogger(ContextBuilder.class);

    public static String GLOBALS_KEY = "globals";
    private Map<String, String> globals;
    private Configuration configuration;

    public ContextBuilder(Configuration configuration) {
        this.configuration = configuration;
        // Configuration caches its resolved globals, so this same map instance is placed into
        // every job's context and also used for option substitution.
        this.globals = configuration.getGlobals();
    }

    /**
     * Builds the Jinjava context.
     *
     * <p>This loads up the properties files and iterates all the transformers configured for this job. The globals are
     * available under 'globals' key and *not* directly in the context!</p>
     *
     * @param job The job for which to build the context.
     * @return The Jinjava context.
     */
    public Map<String, Object> buildContextForJob(Job job) {
        Map<String, Object> result = new HashMap<>();
        result.put(GLOBALS_KEY, globals);
        // Runs while the result holds only "globals", so a render context key named "globals" is
        // rejected rather than silently replacing the globals map.
        checkGlobalContextKeys(result, job.getRender().getContext().keySet(), "template context");
        result.putAll(job.getRender().getContext());

        // Every transformer writes into the same result map, so each one sees the entries added by
        // earlier transformers in the list.
        for (Transformer transformerConfiguration : job.getTransformers()) {
            // A fresh map per transformer keeps one transformer's properties from leaking into the
            // next.
            Map<String, String> properties = new HashMap<>();

            if (FileTools.exists(transformerConfiguration.getDefaultProperties())) {
                properties.putAll(XmlTools.parseHadoopXmlConf(transformerConfiguration.getDefaultPropertiesFile()));
                LOG.info("Loaded property file: '{}'", transformerConfiguration.getDefaultProperties());
            }

            // Loaded after the defaults, so putAll lets user values overwrite same-named default
            // values; a file that fails the exists check is skipped.
            if (FileTools.exists(transformerConfiguration.getUserProperties())) {
                properties.putAll(XmlTools.parseHadoopXmlConf(transformerConfiguration.getUserPropertiesFile()));
                LOG.info("Loaded property file: '{}'", transformerConfiguration.getUserProperties());
            }

            PropertyTransformer transformer = instantiateTransformer(transformerConfiguration);
            // Forbidden names are checked against everything built so far: the globals key, the
            // render context and earlier transformers' output. A transformer that forbids
            // "globals" therefore always fails.
            checkGlobalContextKeys(result, transformer.getForbiddenTopLevelNames(), String.format("transformer %s",
                    transformer.getClass().getName()));

            // Lookup lowercases each key, so protected values replace keys case-insensitively, and
            // this happens before substitution.
            Configuration.replaceProtectedProperties(properties, configuration.getProtectedProperties());
            transformer.setFailOnMissingSubstitutions(configuration.getFailOnMissingSubstitution());
            // Late-evaluation transformers receive property values with their placeholders still
            // unresolved.
            if (!transformer.isLateEvaluation()) {
                SubstitutionTools.substituteMapValues(globals, properties, configuration.getFailOnMissingSubstitution());
            }
            // Runs after substitution and just before transform, so the credential provider path
            // key never reaches the transformer.
            removeJunkFromProperties(properties);
            transformer.transform(result, properties);
        }

        return result;
    }

    private static void removeJunkFromProperties(Map<String, String> properties) {
        properties.remove("hadoop.security.credential.provider.path");
    }

    /**
     * Any overlap throws with the clashing keys comma-joined, e.g. "Conflicting keys in global
     * context with template context: 'globals'".
     */
    private static void checkGlobalContextKeys(Map<String, Object> globalContext, Set<String> keysToCheck, String
            info) {

        Set<String> keysIntersection = Sets.intersection(
                globalContext.keySet(),
                keysToCheck
        );
        if (keysIntersection.size() != 0) {
            String message = String.format("Conflicting keys in global context with %s: '%s'",
                    info, Joiner.on(",").join(keysIntersection));
            LOG.error(message);
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * The class is loaded by name and created through its no-argument constructor. Options are
     * substituted against globals in place before loadOptions, so the Transformer's own options
     * map is changed.
     */
    private PropertyTransformer instantiateTransformer(Transformer transformer) {
        try {
            Class transformerClass = Class.forName(transformer.getTransformerClass());
            PropertyTransformer result = (PropertyTransformer) transformerClass.newInstance();
            Map<String, String> options = transformer.getOptions();
            SubstitutionTools.substituteMapValues(configuration.getGlobals(), options, configuration.getFailOnMissingSubstitution());
            result.loadOptions(options);
            result.setProtectedProperties(configuration.getProtectedProperties());
            LOG.info("Created '{}' transformer", transformer.getTransformerClass());
            return result;
        } catch (ClassNotFoundException e) {
            // The message names the class, but the original exception is not attached as the
            // cause.
            throw new RuntimeException(String.format("Failed to load transformer '%s'", transformer.getTransformerClass()));
        } catch (IllegalAccessException | InstantiationException e) {
            throw new RuntimeException(e);
        }
    }

}
