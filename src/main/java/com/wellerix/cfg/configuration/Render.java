package com.wellerix.cfg.configuration;

import com.wellerix.cfg.tools.SubstitutionTools;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Holds the instructions on what to render, where to get it and what to render into.
 */
public class Render {
    private String template;
    private String output;
    /**
     * Stays an empty map when the JSON has no "context" entry.
     */
    private Map<String, String> context = Maps.newHashMap();

    /**
     * Default constructor. Used to de-serialize from JSON.
     */
    public Render() {
    }

    /**
     * Constructing this object from memory.
     */
    public Render(String template, String output, Map<String, String> context) {
        this.template = template;
        this.output = output;
        this.context = context;
    }

    public String getTemplate() {
        return template;
    }

    public String getOutput() {
        return output;
    }

    public Map<String, String> getContext() {
        return context;
    }

    /**
     * The parameter shadows the field. The globals passed in fill the render's own context values
     * in place via this.context.
     */
    void substitute(Map<String, String> context, boolean failOnMissing) {
        template = SubstitutionTools.substitute(context, template, failOnMissing);
        output = SubstitutionTools.substitute(context, output, failOnMissing);
        SubstitutionTools.substituteMapValues(context, this.context, failOnMissing);
    }

}
