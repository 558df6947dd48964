package com.dalvinia.trainer.asm.assistant.regression.engine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * The sample pool of one comparison case (its {@code samples} directory), against which a
 * {@link ComparisonEngine} runs both configurations: strings the regexes are matched on,
 * (request, response) tuples the detection rules are fired on, and response bodies the
 * extractors capture from.
 */
public final class CaseSamples {

    private final List<String> strings;
    private final List<JSONObject> tuples;
    private final List<String> bodies;

    public CaseSamples(List<String> strings, List<JSONObject> tuples, List<String> bodies) {
        this.strings = copy(strings);
        this.tuples = copy(tuples);
        this.bodies = copy(bodies);
    }

    public List<String> getStrings()     { return strings; }
    public List<JSONObject> getTuples()  { return tuples; }
    public List<String> getBodies()      { return bodies; }

    private static <T> List<T> copy(List<T> in) {
        return in == null ? Collections.<T>emptyList() : Collections.unmodifiableList(new ArrayList<T>(in));
    }
}
