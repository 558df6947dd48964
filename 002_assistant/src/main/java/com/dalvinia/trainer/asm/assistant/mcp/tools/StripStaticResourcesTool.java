/*
 * Removes static-resource transactions (scripts, styles, images, fonts, source maps) from the
 * active test case, or only previews the removal. A real run hands the test case to
 * StripStaticResourcesProcessor.process on the SWT thread through syncExec. The dry run instead
 * counts with this class's own extension check in countStaticResources and leaves the test case
 * untouched. Both paths report found, removed and skipped counts, under "wouldRemove"/"wouldSkip"
 * for a dry run and "removed"/"skipped" otherwise. With forceRemove false, static transactions
 * that have extractors are kept.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.wizards.configurator.StripStaticResourcesProcessor;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool to strip static resources from a test case.
 * 
 * Static resources include JavaScript, CSS, images, and other non-essential
 * resources that can be removed to simplify test cases for load testing.
 * 
 * Supports optional extractor awareness to preserve transactions with
 * extractors (which may be participating in correlations).
 */
public class StripStaticResourcesTool implements McpTool {

	/**
	 * Source of the test case that execute reads and, on a real run, changes.
	 */
	private final ActiveTestCaseProvider testCaseProvider;

	public StripStaticResourcesTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "strip_static_resources";
	}

	@Override
	public String getDescription() {
		return "Remove static resource transactions (JS, CSS, images, fonts) from the test case. " +
				"Static resources are often served by CDNs and are not critical for load testing. " +
				"Transactions with extractors are preserved by default to avoid breaking correlations.";
	}

	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			JSONObject forceRemoveProp = new JSONObject();
			forceRemoveProp.put("type", "boolean");
			forceRemoveProp.put("description",
					"If true, remove static resources even if they have extractors configured. " +
							"Default is false (preserve transactions with extractors).");
			properties.put("forceRemove", forceRemoveProp);

			JSONObject dryRunProp = new JSONObject();
			dryRunProp.put("type", "boolean");
			dryRunProp.put("description",
					"If true, only report what would be removed without actually removing. " +
							"Useful for previewing the impact before committing.");
			properties.put("dryRun", dryRunProp);

			schema.put("properties", properties);
			// An empty required list makes both flags optional; execute defaults each to false.
			schema.put("required", new JSONArray());

			return schema;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		try {
			// Missing or non-boolean values fall back to false, so a call with no arguments does a
			// real removal that keeps transactions with extractors.
			boolean forceRemove = args.optBoolean("forceRemove", false);
			boolean dryRun = args.optBoolean("dryRun", false);

			HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
			// This reply carries only success and error, with no message field.
			if (testCase == null) {
				JSONObject result = new JSONObject();
				result.put("success", false);
				result.put("error", "No active test case. Please open a test case first.");
				return result;
			}

			// Create the processor
			StripStaticResourcesProcessor processor = new StripStaticResourcesProcessor();

			// For dry run, we just count what would be removed
			if (dryRun) {
				// forceRemove is inverted into preserveExtractors, so the default false means
				// extractor transactions are counted as skipped.
				StripStaticResourcesProcessor.ProcessingResult previewResult = countStaticResources(testCase,
						!forceRemove);
				JSONObject result = new JSONObject();
				result.put("success", true);
				result.put("dryRun", true);
				result.put("staticResourcesFound", previewResult.getTotalStaticFound());
				result.put("wouldRemove", previewResult.getRemovedCount());
				result.put("wouldSkip", previewResult.getSkippedCount());
				result.put("message", String.format(
						"Dry run: Found %d static resources. Would remove %d, skip %d (have extractors).",
						previewResult.getTotalStaticFound(),
						previewResult.getRemovedCount(),
						previewResult.getSkippedCount()));
				return result;
			}

			// Actually perform the removal on the UI thread
			final StripStaticResourcesProcessor.ProcessingResult[] resultHolder = new StripStaticResourcesProcessor.ProcessingResult[1];

			// Final copies let the lambda below capture them.
			final HTTPTestCase finalTestCase = testCase;
			final boolean finalPreserveExtractors = !forceRemove;

			// syncExec blocks until process returns on the UI thread, so resultHolder[0] is set
			// when read on the next line.
			Display.getDefault().syncExec(() -> {
				resultHolder[0] = processor.process(finalTestCase, finalPreserveExtractors);
			});

			final StripStaticResourcesProcessor.ProcessingResult actualResult = resultHolder[0];

			JSONObject result = new JSONObject();
			result.put("success", true);
			result.put("staticResourcesFound", actualResult.getTotalStaticFound());
			result.put("removed", actualResult.getRemovedCount());
			result.put("skipped", actualResult.getSkippedCount());

			// Order matters: any removal wins first, then zero found, then the case where
			// everything found was skipped, e.g. found 4, removed 0, skipped 4 gives the
			// forceRemove hint.
			if (actualResult.getRemovedCount() > 0) {
				result.put("message", String.format(
						"Removed %d static resource transactions. %d were skipped (have extractors).",
						actualResult.getRemovedCount(),
						actualResult.getSkippedCount()));
			} else if (actualResult.getTotalStaticFound() == 0) {
				result.put("message", "No static resources found in the test case.");
			} else {
				result.put("message", String.format(
						"Found %d static resources but all were skipped (have extractors). " +
								"Use forceRemove=true to remove them anyway.",
						actualResult.getTotalStaticFound()));
			}

			return result;

		} catch (JSONException e) {
			// Rethrown unchecked; other exceptions pass through the throws clause of execute.
			throw new RuntimeException("Failed to process JSON", e);
		}
	}

	/**
	 * Count static resources without removing them (for dry run).
	 */
	private StripStaticResourcesProcessor.ProcessingResult countStaticResources(HTTPTestCase testcase,
			boolean preserveExtractors) {
		// Each static transaction bumps totalFound and exactly one of the other two, so totalFound
		// always equals wouldRemove plus wouldSkip.
		int totalFound = 0;
		int wouldRemove = 0;
		int wouldSkip = 0;

		for (WebPage page : testcase.getWebPages()) {
			// Transactions are read by position from 0 up to getCompositeSize.
			for (int i = 0; i < page.getCompositeSize(); i++) {
				HttpTransaction txn = page.getTransaction(i);

				if (isStaticResource(txn)) {
					totalFound++;

					// Skipped only when preserving and at least one extractor is attached; with
					// forceRemove every static transaction counts as removable.
					if (preserveExtractors && txn.getExtractors().size() > 0) {
						wouldSkip++;
					} else {
						wouldRemove++;
					}
				}
			}
		}

		return new StripStaticResourcesProcessor.ProcessingResult(
				totalFound, wouldRemove, wouldSkip);
	}

	/**
	 * Check if a transaction is for a static resource based on file extension.
	 */
	private boolean isStaticResource(HttpTransaction txn) {
		// A null transaction, request or URL counts as not static, so it is never counted or
		// reported.
		if (txn == null || txn.getRequest() == null) {
			return false;
		}

		// The scheme comes from isSecure, though only the path ending matters to the check below.
		String url = txn.getRequest().getFullURL(txn.isSecure());
		if (url == null) {
			return false;
		}

		// Get file extension (before query string)
		int queryIndex = url.indexOf('?');
		if (queryIndex > 0) {
			url = url.substring(0, queryIndex);
		}

		// Lowercasing makes the match case-insensitive, so "LOGO.PNG" counts as ".png".
		url = url.toLowerCase();

		// Static resource extensions
		return url.endsWith(".js") ||
				url.endsWith(".mjs") ||
				url.endsWith(".css") ||
				url.endsWith(".png") ||
				url.endsWith(".jpg") ||
				url.endsWith(".jpeg") ||
				url.endsWith(".gif") ||
				url.endsWith(".ico") ||
				url.endsWith(".svg") ||
				url.endsWith(".webp") ||
				url.endsWith(".bmp") ||
				url.endsWith(".woff") ||
				url.endsWith(".woff2") ||
				url.endsWith(".ttf") ||
				url.endsWith(".otf") ||
				url.endsWith(".eot") ||
				url.endsWith(".map");
	}
}
