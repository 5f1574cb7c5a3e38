/*
 * Loads the JSON configuration once, then handles each job in order. For each job it builds the
 * context, reads the template, renders it with one shared Jinjava instance and writes the output
 * file. Any exception in a job stops processing, so later jobs do not run. Output files are given
 * owner read-write and group read-only permissions before content is written.
 */
package com.wellerix.cfg;

import com.wellerix.cfg.configuration.Configuration;
import com.wellerix.cfg.configuration.Job;
import com.wellerix.cfg.configuration.Render;
import com.wellerix.cfg.jinjava.JinjavaFactory;
import com.wellerix.cfg.tools.FileTools;
import com.hubspot.jinjava.Jinjava;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the configuration and processes every job.
 */
public class JobProcessor {
    private static Logger LOG = LoggerFactory.getLogger(JobProcessor.class);

    private Configuration configuration;
    private ContextBuilder templateContextBuilder;
    /**
     * A single Jinjava instance from the factory is reused for rendering every job.
     */
    private Jinjava jinjava = JinjavaFactory.create();

    /**
     * Loads the configuration from file.
     *
     * <p>This calls the Configuration.load() method that performs substitution, so by the time this method is done
     * loading, everything is already in place.</p>
     *
     * @param configFile The file to load
     */
    public JobProcessor(File configFile) {
        // Only FileNotFoundException is turned into IllegalArgumentException; other failures from
        // load propagate unchanged.
        try {
            this.configuration = Configuration.load(configFile);
            this.templateContextBuilder = new ContextBuilder(configuration);
            LOG.info("Loaded configuration '{}'", configFile.getAbsolutePath());
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException(String.format("'%s' is not a valid configuration file", configFile.getAbsolutePath()));
        }
    }

    /**
     * Iterates through jobs and performs transformers, creates the context and then renders the files as required.
     */
    public void processJobs() {
        for (Job job : configuration.getJobs()) {
            LOG.info("Executing job '{}'", job.getJobId());
            // Key clashes found while building the context throw IllegalArgumentException here,
            // which aborts all remaining jobs.
            Map<String, Object> templateContext = templateContextBuilder.buildContextForJob(job);
            LOG.info("Context successfully created for job '{}'", job.getJobId());
            Render render = job.getRender();
            String template;
            try {
                template = FileTools.readFileContent(render.getTemplate());
                LOG.info("Loaded template '{}' for job '{}'", render.getTemplate(), job.getJobId());
            } catch (IOException e) {
                String message = String.format("Failed to load template content from file '%s'", render.getTemplate());
                LOG.error(message);
                throw new IllegalArgumentException(message, e);
            }
            String resultingContent = jinjava.render(
                    template,
                    templateContext
            );

            try {
                Path path = Paths.get(render.getOutput());
                // Owner read-write, group read, others nothing; setting these requires a
                // filesystem with POSIX attribute support.
                Set<PosixFilePermission> permissions = PosixFilePermissions.fromString("rw-r-----");

                // Existing files get their permissions reset before being overwritten; new files
                // are created with the permissions already set, so content is never written under
                // default permissions.
                if (Files.exists(path)) {
                    Files.setPosixFilePermissions(path, permissions);
                } else {
                    Files.createFile(path, PosixFilePermissions.asFileAttribute(
                            permissions
                    ));
                }
                // With default options Files.write truncates existing content. getBytes uses the
                // platform default charset.
                Files.write(path, resultingContent.getBytes());
                LOG.info("Written file '{}' for job '{}'", render.getOutput(), job.getJobId());
            } catch (IOException e) {
                throw new IllegalArgumentException(String.format("Failed to write file '%s'", render.getOutput()), e);
            }
        }
    }
}
