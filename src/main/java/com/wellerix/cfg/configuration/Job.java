package com.wellerix.cfg.configuration;

import com.google.gson.annotations.SerializedName;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Represents a specific rendering job.
 *
 * <p>Each job consists of a set of transformations to be performed, context and template to render and the output file
 * path to render to. The job context is a combination of the keys defined directly on the `render` field and the
 * contexts of all the transformers. The transformers are executed in the order they are declared in, so optionally
 * transformers may depend on each other.</p>
 *
 * @see Render, Transformer
 */
public class Job {
    private Render render;
    /**
     * Stays an empty list when the JSON has no "transformers" entry.
     */
    private List<Transformer> transformers = Collections.emptyList();
    /**
     * The JSON key is "id".
     */
    @SerializedName("id")
    private String jobId;

    /**
     * Default constructor. Used to de-serialize form JSON file.
     */
    public Job() {
    }

    /**
     * Constructing the Job from arguments.
     */
    public Job(String jobId, Render render, List<Transformer> transformers) {
        this.jobId = jobId;
        this.render = render;
        this.transformers = transformers;
    }

    public Render getRender() {
        return render;
    }

    public List<Transformer> getTransformers() {
        return transformers;
    }

    public String getJobId() {
        return jobId;
    }

    /**
     * The render is substituted first, then the transformers in declared order. The render must be
     * non-null.
     */
    void substitute(Map<String, String> context, boolean failOnMissing) {
        render.substitute(context, failOnMissing);
        for (Transformer transformer : transformers) {
            transformer.substitute(context, failOnMissing);
        }
    }

}
