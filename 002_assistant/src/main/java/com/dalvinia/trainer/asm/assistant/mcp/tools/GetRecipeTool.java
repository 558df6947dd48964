/*
 * Either lists the recipe IDs known to this class or returns the text of one recipe loaded through
 * PromptManager. The static RECIPES table feeds the schema's description and enum, the list
 * response and the error response, so all three show the same IDs and descriptions. Recipe content
 * itself comes only from PromptManager. When listAvailable is true it takes precedence over
 * recipeName.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.prompts.PromptManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool for loading recipes on-demand.
 * 
 * Recipes contain exact scripts and step-by-step instructions for specific
 * scenarios like PKCE parameters or JavaScript-set cookies.
 */
public class GetRecipeTool implements McpTool {

    /**
     * Each row is {id, description}: index 0 serves as the ID and enum value, index 1 as the
     * description. Adding a row exposes it in the schema and the lists. execute does not check
     * names against this table, so loading depends only on what PromptManager returns.
     */
    private static final String[][] RECIPES = {
        {"pkce", "PKCE (code_verifier + code_challenge) generator script and field wiring"},
        {"nonce_state", "Random string generator for OAuth2 state/nonce parameters"},
        {"saml", "SAML 2.0 SP-initiated federation: SAMLRequest/SAMLResponse/RelayState round-trip and signed-envelope handling"},
        {"entra", "Microsoft Entra / Azure AD anti-replay (rotating flowToken, canary, ctx, GetCredentialType, KMSI). Layer on top of saml."},
        {"rhino_reference", "Rhino JavaScript engine syntax, pitfalls, and available Java classes"},
        {"js_cookies", "Detecting and fixing JavaScript-set cookies (orphan cookies)"},
        {"client_generated_values", "Classification and handling of client-generated dynamic values"},
        {"missing_variables", "Diagnosing 'Missing user variable' errors and the legacy Filter API vs DataSource API distinction"},
    };

    @Override
    public String getName() {
        return "get_recipe";
    }

    @Override
    public String getDescription() {
        // The instruction to load rhino_reference before writing JavaScript is repeated in the
        // list usage text as well.
        return "Load a specialized recipe with exact scripts and step-by-step instructions. " +
               "Call with listAvailable=true to see available recipes. " +
               "Use when you encounter PKCE, JavaScript cookies, client-generated values, " +
               "or need the Rhino JavaScript reference. " +
               "IMPORTANT: Always call get_recipe('rhino_reference') before writing any JavaScript.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();
            
            JSONObject nameProp = new JSONObject();
            nameProp.put("type", "string");
            StringBuilder availableNames = new StringBuilder();
            // Joins the IDs with commas and no trailing separator, e.g. "pkce, nonce_state, saml,
            // ...".
            for (int i = 0; i < RECIPES.length; i++) {
                availableNames.append(RECIPES[i][0]);
                if (i < RECIPES.length - 1) availableNames.append(", ");
            }
            nameProp.put("description", "Recipe ID to load. Available: " + availableNames.toString() + ". Required unless listAvailable=true.");
            // The enum limits the value only for clients that honour the schema; execute accepts
            // any string and relies on PromptManager to reject unknown names.
            JSONArray nameEnum = new JSONArray();
            for (String[] recipe : RECIPES) {
                nameEnum.put(recipe[0]);
            }
            nameProp.put("enum", nameEnum);
            properties.put("recipeName", nameProp);
            
            JSONObject listProp = new JSONObject();
            listProp.put("type", "boolean");
            listProp.put("description", "If true, returns a list of available recipes with descriptions instead of recipe content.");
            properties.put("listAvailable", listProp);
            
            schema.put("properties", properties);
            // No required fields - either recipeName or listAvailable
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // A null default lets an absent name be told apart from a supplied one; the
            // empty-string case is caught separately below.
            String recipeName = args.optString("recipeName", null);
            boolean listAvailable = args.optBoolean("listAvailable", false);

            // Checked before recipeName, so a call with both returns the list and ignores the
            // name.
            if (listAvailable) {
                return listRecipes();
            }

            if (recipeName == null || recipeName.isEmpty()) {
                return createError("Missing 'recipeName' parameter. Use listAvailable=true to see available recipes.");
            }

            // A null return from PromptManager is treated as an unknown recipe name.
            String content = PromptManager.getInstance().getRecipePrompt(recipeName);
            if (content == null) {
                return createError("Recipe not found: '" + recipeName + "'");
            }

            JSONObject result = new JSONObject();
            result.put("recipeName", recipeName);
            result.put("content", content);
            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Returns only IDs and descriptions, never recipe content, along with usage text that shows
     * the call form.
     */
    private JSONObject listRecipes() throws JSONException {
        JSONObject result = new JSONObject();
        JSONArray recipeList = new JSONArray();

        for (String[] recipe : RECIPES) {
            JSONObject entry = new JSONObject();
            entry.put("recipeName", recipe[0]);
            entry.put("description", recipe[1]);
            recipeList.put(entry);
        }

        result.put("recipes", recipeList);
        result.put("usage", "Call get_recipe(recipeName='<name>') to load a recipe. Always call get_recipe('rhino_reference') before writing any JavaScript.");
        return result;
    }

    /**
     * Each error repeats the full recipe list, so a caller can correct the name without making a
     * separate list call.
     */
    private JSONObject createError(String message) throws JSONException {
        JSONObject error = new JSONObject();
        error.put("error", message);

        JSONArray available = new JSONArray();
        for (String[] recipe : RECIPES) {
            JSONObject entry = new JSONObject();
            entry.put("recipeName", recipe[0]);
            entry.put("description", recipe[1]);
            available.put(entry);
        }
        error.put("availableRecipes", available);
        return error;
    }
}
