package com.wellerix.cfg.configuration;

import com.wellerix.cfg.tools.FileTools;
import com.wellerix.cfg.tools.SubstitutionTools;
import com.google.common.collect.Maps;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.Map;

/**
 * Defines one particular transformation step
 *
 * <p>The transformer is one particular transformation which includes the implementing class, paths to the properties
 * files as well as optional transformer options. The transformer options are used for substitution as well as can be
 * interpreted by the transformer.</p>
 *
 * @see Job
 */
public class Transformer {
	/**
	 * The JSON key is "class". It must be a fully qualified name that Class.forName can load.
	 */
	@SerializedName("class")
	private String transformerClass;
	private String defaultProperties;
	private String userProperties;
	/**
	 * Stays an empty map when the JSON has no "options" entry.
	 */
	private Map<String, String> options = Maps.newHashMap();

	/**
	 * Default constructor. Used to de-serialize from JSON file.
	 */
	public Transformer() {
	}

	/**
	 * Constructing this object from memory.
	 */
	public Transformer(String transformerClass, String defaultProperties, String userProperties, Map<String, String> options) {
		this.transformerClass = transformerClass;
		this.defaultProperties = defaultProperties;
		this.userProperties = userProperties;
		this.options = options;
	}

	public String getTransformerClass() {
		return transformerClass;
	}

	public String getDefaultProperties() {
		return defaultProperties;
	}

	/**
	 * ContextBuilder only calls this after FileTools.exists confirmed the path.
	 */
	public File getDefaultPropertiesFile() {
		return FileTools.checkFile(getDefaultProperties());
	}

	public String getUserProperties() {
		return userProperties;
	}

	public File getUserPropertiesFile() {
		return FileTools.checkFile(getUserProperties());
	}

	public Map<String, String> getOptions() {
		return options;
	}

	/**
	 * Option values are substituted here at load time. ContextBuilder substitutes them again with
	 * the same globals when it creates the transformer.
	 */
	void substitute(Map<String, String> context, boolean failOnMissing) {
		defaultProperties = SubstitutionTools.substitute(context, defaultProperties, failOnMissing);
		userProperties = SubstitutionTools.substitute(context, userProperties, failOnMissing);
		SubstitutionTools.substituteMapValues(context, options, failOnMissing);
	}

}
