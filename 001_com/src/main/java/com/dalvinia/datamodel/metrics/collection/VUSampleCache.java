package com.dalvinia.datamodel.metrics.collection;

/**
 * Receives the samples a running {@link VUSampler} takes, each sample period; the last is
 * {@link VUSampler#NO_MORE_SAMPLES}.
 */
public interface VUSampleCache
{
	void cacheSamples(EngineSampleList samples);
}
