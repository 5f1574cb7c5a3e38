/*
 * Reads the configuration path from the "configuration" system property, expands placeholders in
 * it using an empty map without failing on missing ones, and then runs every job.
 */
package com.wellerix.cfg;

import com.wellerix.cfg.tools.SubstitutionTools;

import java.io.File;
import java.util.Collections;

/**
 * Entrypoint
 */
public class Main {


    public static void main(String[] args) {
        String configFilePath = System.getProperty("configuration");
        JobProcessor jobProcessor = new JobProcessor(new File(SubstitutionTools.substitute(
                Collections.<String, String>emptyMap(),
                configFilePath,
                false
        )));
        jobProcessor.processJobs();
    }

}
