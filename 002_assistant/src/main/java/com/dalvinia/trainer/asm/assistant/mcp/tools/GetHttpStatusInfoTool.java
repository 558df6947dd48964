package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.net.http.status.HttpStatusCodeInfo;
import com.dalvinia.net.http.status.HttpStatusCodes;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to get detailed information about an HTTP status code.
 * <p>
 * This tool provides comprehensive information about an HTTP status code,
 * including its meaning, common causes in load testing, and recommended fix strategies.
 * Use this when encountering unexpected status codes.
 */
public class GetHttpStatusInfoTool implements McpTool {

	/**
	 * This tool keeps no state, so each call depends only on its arguments.
	 */
	@Override
	public String getName() {
		return "get_http_status_info";
	}

	@Override
	public String getDescription() {
		return "Get detailed information about an HTTP status code including its meaning, common causes in load testing, " +
			"and recommended fix strategies. Use this when you encounter an unexpected status code to understand what it means.";
	}

	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			// statusCode parameter
			JSONObject statusCode = new JSONObject();
			// The schema gives no minimum or maximum, so any integer is passed to
			// HttpStatusCodes.getInfo unchecked.
			statusCode.put("type", "integer");
			statusCode.put("description", "The HTTP status code to look up (e.g., 304, 401, 403, 404, 500)");
			properties.put("statusCode", statusCode);

			schema.put("properties", properties);

			// Required parameter
			JSONArray required = new JSONArray();
			required.put("statusCode");
			schema.put("required", required);

			return schema;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		// Extract status code parameter
		int statusCode = args.getInt("statusCode");

		// Get the status code information
		HttpStatusCodeInfo info = HttpStatusCodes.getInfo(statusCode);

		// Build result
		JSONObject result = new JSONObject();
		// There is no catch in this method, so a missing or non-integer statusCode makes getInt
		// throw a JSONException out of execute.
		result.put("statusCode", statusCode);
		result.put("name", info.getName());
		result.put("category", info.getCategory());
		result.put("description", info.getDescription());
		result.put("loadTestImplications", info.getLoadTestImplications());
		result.put("commonCauses", new JSONArray(info.getCommonCauses()));
		result.put("fixStrategy", info.getFixStrategy());

		// Add handling flags
		result.put("shouldAcceptStatusCode", info.shouldAcceptStatusCode());
		result.put("requiresCorrelation", info.requiresCorrelation());

		return result;
	}
}
