/*
 * Suggests replacements for a static resource URL that now returns 404, by fetching one page of a
 * site and ranking the resources it references by how closely their names match. The execute
 * method drives the flow: it validates the base URL and refuses local or private hosts, then
 * splits the old URL into directory, basename and a hash-free clean name. It then downloads the
 * page while checking each redirect hop, pulls resource references out of the HTML with regexes,
 * and scores each one against the old resource. The static patterns and the shared HTTP client are
 * the only shared state, and nothing mutable is kept between calls.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool for finding renamed static resources (CSS, JS, images) when a 404 error occurs.
 * This tool fetches the current website, parses resource references, and uses similarity
 * matching to suggest replacement URLs for resources that have been renamed with new hashes.
 */
public class FindRenamedResourceTool implements McpTool {

    // Patterns for extracting resource references from HTML
    private static final Pattern CSS_PATTERN = Pattern.compile(
        "<link[^>]+href=[\"']([^\"']+\\.css[^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Only the src attribute of script tags is captured, and group 1 keeps any query string that
     * follows the .js.
     */
    private static final Pattern JS_PATTERN = Pattern.compile(
        "<script[^>]+src=[\"']([^\"']+\\.js[^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Group 2 captures the image extension, but only group 1, the full reference, is read by
     * extractByPattern.
     */
    private static final Pattern IMG_PATTERN = Pattern.compile(
        "<img[^>]+src=[\"']([^\"']+\\.(png|jpg|jpeg|gif|svg|webp|ico)[^\"']*)[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Matches url(...) anywhere in the page, such as inline style blocks. Group 1 stops at the
     * font extension, so a suffix like ?v=3 after font.woff2 is dropped from the captured
     * reference.
     */
    private static final Pattern FONT_PATTERN = Pattern.compile(
        "url\\([\"']?([^\"')]+\\.(woff2?|ttf|eot|otf))[^\"')]*[\"']?\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Applied only when resourceType is all, to catch href or src references on tags the specific
     * patterns above do not cover.
     */
    private static final Pattern GENERIC_RESOURCE_PATTERN = Pattern.compile(
        "(?:href|src)=[\"']([^\"']+\\.(css|js|png|jpg|jpeg|gif|svg|webp|ico|woff2?|ttf|eot|otf)[^\"']*)[\"']", 
        Pattern.CASE_INSENSITIVE);
    
    // Pattern to find hash-like segments in filenames (6-32 hex chars or 20+ mixed alphanumeric) and query strings
    private static final Pattern HASH_PATTERN = Pattern.compile(
        "[._-]([a-f0-9]{6,32}|[A-Za-z0-9_-]{20,})[._-]|\\?[a-zA-Z0-9=&_-]+$|\\?mac=[^&]+"
    );
    
    /**
     * Applied once to the shared client, so it limits only how long establishing each connection
     * may take.
     */
    private static final int CONNECT_TIMEOUT_SECONDS = 10;
    /**
     * Set per request in fetchWebsite, covering each single request, including each redirect hop.
     */
    private static final int READ_TIMEOUT_SECONDS = 10;
    /**
     * Counted in characters of the decoded body, which fetchWebsite reads in full before
     * truncating it.
     */
    private static final int MAX_RESPONSE_SIZE = 5 * 1024 * 1024; // 5MB max
    /**
     * Caps only the suggestions array in the result; resourcesFound still reports every distinct
     * extracted reference.
     */
    private static final int MAX_SUGGESTIONS = 10;
    /**
     * fetchWebsite follows at most this many hops; a further redirect response after that throws
     * an IOException.
     */
    private static final int MAX_REDIRECTS = 5; // same as the HttpClient default redirect limit
    
    /**
     * Redirects are disabled so fetchWebsite can inspect each Location header and check the target
     * host before following it.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(CONNECT_TIMEOUT_SECONDS))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();
    
    // Private IP ranges to block
    private static final String[] PRIVATE_IP_PREFIXES = {
        "127.", "10.", "192.168.", 
        "172.16.", "172.17.", "172.18.", "172.19.", "172.20.", "172.21.", "172.22.", "172.23.",
        "172.24.", "172.25.", "172.26.", "172.27.", "172.28.", "172.29.", "172.30.", "172.31."
    };

    /**
     * Name under which the tool is registered and called.
     */
    @Override
    public String getName() {
        return "find_renamed_resource";
    }

    @Override
    public String getDescription() {
        // Text shown to the caller to decide when to use the tool; it states the 404-with-hash use
        // case the scoring is built for.
        return "Find renamed static resources (CSS, JS, images) on a website. " +
               "Use this when a 404 error occurs for a static resource that likely has a cache-busting hash " +
               "in its filename (e.g., main.abc123.css). The tool fetches the current website and finds " +
               "similar resources that may be the renamed version. Returns suggestions ranked by confidence.";
    }

    @Override
    public JSONObject getInputSchema() {
        // Builds a JSON Schema object with two required string properties and an optional
        // resourceType limited to five values.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();
            
            // oldUrl parameter
            JSONObject oldUrl = new JSONObject();
            oldUrl.put("type", "string");
            oldUrl.put("description", "The broken URL path that's returning 404 (e.g., /css/main.abc123.css or full URL)");
            properties.put("oldUrl", oldUrl);

            // baseUrl parameter
            JSONObject baseUrl = new JSONObject();
            baseUrl.put("type", "string");
            baseUrl.put("description", "The base URL of the website to fetch (e.g., https://www.example.com)");
            properties.put("baseUrl", baseUrl);

            // resourceType filter
            JSONObject resourceType = new JSONObject();
            resourceType.put("type", "string");
            resourceType.put("description", "Type of resource to search for: css, js, image, font, or all (default: all)");
            // The enum is only advertised here; execute does not check it, and any other value
            // makes extractResources return nothing.
            resourceType.put("enum", new JSONArray()
                .put("css").put("js").put("image").put("font").put("all"));
            properties.put("resourceType", resourceType);

            schema.put("properties", properties);
            schema.put("required", new JSONArray().put("oldUrl").put("baseUrl"));

            return schema;
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped to keep the method signature free of it.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        // getString throws when oldUrl or baseUrl is missing, before the try block, so those
        // failures propagate to the caller instead of becoming a success false result.
        String oldUrl = args.getString("oldUrl");
        String baseUrl = args.getString("baseUrl");
        // Comparisons against this value are case-sensitive, so CSS matches no branch in
        // extractResources.
        String resourceType = args.optString("resourceType", "all");

        JSONObject result = new JSONObject();

        try {
            // Validate baseUrl
            URL base = validateAndNormalizeUrl(baseUrl);
            if (base == null) {
                result.put("success", false);
                result.put("error", "Invalid base URL: must be http:// or https://");
                return result;
            }

            // Check for private IP
            if (isPrivateAddress(base.getHost())) {
                result.put("success", false);
                result.put("error", "Cannot fetch private/internal addresses for security reasons");
                return result;
            }

            // Parse the old URL to extract key components
            ParsedResource oldResource = parseResourceUrl(oldUrl);
            // Added before the fetch, so error results produced later in the try block still
            // include the parsed old resource.
            result.put("oldResource", oldResource.toJSON());

            // Fetch the website
            String html = fetchWebsite(base.toString());
            // Non-200 responses never reach here, because fetchWebsite throws on them and the
            // catch below turns that into an error result.
            if (html == null || html.isEmpty()) {
                result.put("success", false);
                result.put("error", "Failed to fetch website or received empty response");
                return result;
            }

            // Extract all resource references
            Set<String> foundResources = extractResources(html, resourceType);

            // Score and rank suggestions
            List<ResourceSuggestion> suggestions = scoreSuggestions(
                oldResource, foundResources, base.toString());

            result.put("success", true);
            result.put("fetchedUrl", base.toString());
            result.put("resourcesFound", foundResources.size());
            
            JSONArray suggestionsArray = new JSONArray();
            int count = 0;
            // The list is already sorted by score, so the first ten entries are the best ten.
            for (ResourceSuggestion suggestion : suggestions) {
                if (count >= MAX_SUGGESTIONS) break;
                suggestionsArray.put(suggestion.toJSON(base.toString()));
                count++;
            }
            result.put("suggestions", suggestionsArray);

            if (suggestions.isEmpty()) {
                result.put("tip", "No similar resources found on the homepage. " +
                    "The resource may have been removed entirely, or it may be loaded dynamically. " +
                    "Consider re-recording the test case.");
            } else if (suggestions.get(0).confidence.equals("HIGH")) {
                result.put("tip", "Found a likely match! To fix this, you can either: " +
                    "(1) Update the URL in the test case manually, or " +
                    "(2) Delete the transaction if the resource is no longer needed, or " +
                    "(3) Re-record the test case to capture all current resource names.");
            } else {
                result.put("tip", "Found potential matches but confidence is not high. " +
                    "Verify the suggestions match the expected resource before applying changes.");
            }

            return result;

        } catch (Exception e) {
            // Any failure in the try block, including an IOException from fetching, becomes
            // success false with the exception message as the error.
            result.put("success", false);
            result.put("error", e.getMessage());
            return result;
        }
    }

    /**
     * Validates and normalizes the base URL.
     */
    private URL validateAndNormalizeUrl(String urlString) {
        try {
            if (!urlString.startsWith("http://") && !urlString.startsWith("https://")) {
                urlString = "https://" + urlString;
            }
            
            URL url = new URL(urlString);
            String protocol = url.getProtocol();
            // Rejects anything that parses with a protocol other than http or https; a parse
            // failure also yields null, which execute reports as an invalid base URL.
            if (!protocol.equals("http") && !protocol.equals("https")) {
                return null;
            }
            return url;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Checks if a host is a local name or resolves to a private/internal IP address.
     */
    private boolean isPrivateAddress(String host) {
        // These name checks run before any DNS lookup; endsWith is case-sensitive, unlike the
        // localhost check.
        if (host.equalsIgnoreCase("localhost") || 
            host.endsWith(".local") || 
            host.endsWith(".internal")) {
            return true;
        }

        try {
            // Every resolved address is checked, so a host with one public and one private address
            // still counts as private.
            for (InetAddress addr : InetAddress.getAllByName(host)) {
                if (addr.isLoopbackAddress() || addr.isAnyLocalAddress() ||
                    addr.isLinkLocalAddress() || addr.isSiteLocalAddress() ||
                    addr.isMulticastAddress()) {
                    return true;
                }
                // Masks the top seven bits of the first byte, so any address in the IPv6 unique
                // local range fc00::/7 counts as private.
                if (addr instanceof Inet6Address && (addr.getAddress()[0] & 0xfe) == 0xfc) {
                    return true;
                }
                
                String ip = addr.getHostAddress();
                for (String prefix : PRIVATE_IP_PREFIXES) {
                    if (ip.startsWith(prefix)) {
                        return true;
                    }
                }
            }
            
            return false;
        } catch (Exception e) {
            // A lookup failure counts as private, so an unresolvable host is refused rather than
            // fetched.
            return true;
        }
    }

    private static boolean isRedirectStatus(int status) {
        // Only these five codes make fetchWebsite look for a Location header; other 3xx codes end
        // the loop and then fail the status 200 check.
        return status == 301 || status == 302 || status == 303 || status == 307 || status == 308;
    }

    /**
     * Parses a resource URL to extract its components.
     */
    private ParsedResource parseResourceUrl(String url) {
        ParsedResource resource = new ParsedResource();
        resource.originalUrl = url;
        
        // Extract path from URL
        String path = url;
        // Only absolute URLs are parsed; a relative path, or a protocol-relative //host/path with
        // no scheme, is kept as the path unchanged.
        if (url.contains("://")) {
            try {
                URL parsed = new URL(url);
                path = parsed.getPath();
                if (parsed.getQuery() != null) {
                    // The query is kept in path but stripped from the basename further down.
                    path += "?" + parsed.getQuery();
                }
            } catch (Exception e) {
                // Not a valid URL, use as-is
            }
        }
        resource.path = path;
        
        // Extract directory and basename
        int lastSlash = path.lastIndexOf('/');
        // A trailing slash fails this test, so /css/ keeps the whole string as basename with
        // directory /; a bare main.css also gets directory /. In every case the directory ends
        // with a slash.
        if (lastSlash >= 0 && lastSlash < path.length() - 1) {
            resource.basename = path.substring(lastSlash + 1);
            resource.directory = path.substring(0, lastSlash + 1);
        } else {
            resource.basename = path;
            resource.directory = "/";
        }
        
        // Handle query strings in basename
        int queryStart = resource.basename.indexOf('?');
        // Uses greater than zero, so a basename that begins with ? keeps its query text.
        if (queryStart > 0) {
            resource.basename = resource.basename.substring(0, queryStart);
        }
        
        // Extract the "clean" filename without hash
        resource.cleanName = removeHash(resource.basename);
        
        return resource;
    }

    /**
     * Removes hash-like segments from a filename.
     */
    private String removeHash(String filename) {
        // Remove query string first
        int queryStart = filename.indexOf('?');
        if (queryStart > 0) {
            filename = filename.substring(0, queryStart);
        }
        
        // Find the extension
        int extStart = filename.lastIndexOf('.');
        // Splits at the last dot, so main.abc123.css gives name main.abc123 and extension .css; a
        // leading dot, as in .htaccess, is not treated as an extension.
        String name = extStart > 0 ? filename.substring(0, extStart) : filename;
        String ext = extStart > 0 ? filename.substring(extStart) : "";
        
        // Remove hash patterns from name part
        String cleaned = HASH_PATTERN.matcher(name).replaceAll("");
        
        // Also try removing common hash patterns like main.abc123 or styles-hash
        String[] separators = {".", "-", "_"};
        // Each separator is tried once in this order, taking the text after its last occurrence.
        // For main.abc123 the dot gives abc123, which matches the hex rule, leaving main, so the
        // result is main.css.
        for (String sep : separators) {
            int sepPos = cleaned.lastIndexOf(sep);
            if (sepPos > 0) {
                String afterSep = cleaned.substring(sepPos + 1);
                // If it looks like a hash (all hex or mixed alphanumeric), remove it
                if (afterSep.matches("[a-f0-9]{6,}|[A-Za-z0-9_-]{20,}")) {
                    cleaned = cleaned.substring(0, sepPos);
                }
            }
        }
        
        return cleaned + ext;
    }

    /**
     * Fetches the website HTML content.
     */
    private String fetchWebsite(String url) throws IOException, InterruptedException {
        // Each loop pass sends one request and either stops or moves uri to the validated redirect
        // target.
        URI uri = URI.create(url);
        HttpResponse<String> response;
        int redirects = 0;
        while (true) {
            HttpRequest request = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(Duration.ofSeconds(READ_TIMEOUT_SECONDS))
                .header("User-Agent", "Web Performance Load Tester/7.0 Resource Discovery")
                .header("Accept", "text/html,application/xhtml+xml,*/*")
                .GET()
                .build();

            response = HTTP_CLIENT.send(request, 
                HttpResponse.BodyHandlers.ofString());

            if (!isRedirectStatus(response.statusCode())) {
                break;
            }
            String location = response.headers().firstValue("Location").orElse(null);
            if (location == null) {
                break;
            }
            // Checked before following, so with redirects counting from zero the sixth redirect
            // response throws.
            if (redirects >= MAX_REDIRECTS) {
                throw new IOException("Too many redirects fetching " + url);
            }
            URI next = uri.resolve(location.trim());
            String scheme = next.getScheme();
            if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                throw new IOException("Unsupported redirect target fetching " + url);
            }
            // A downgrade from https to http is not followed; the loop ends with the redirect
            // response, which then fails the status 200 check below.
            if ("https".equalsIgnoreCase(uri.getScheme()) && scheme.equalsIgnoreCase("http")) {
                break;
            }
            // Each redirect target host is checked again, since execute only checked the original
            // base host.
            if (next.getHost() == null || isPrivateAddress(next.getHost())) {
                throw new IOException("Cannot fetch private/internal addresses for security reasons");
            }
            uri = next;
            redirects++;
        }

        // Reached with the last response received, so a redirect that was not followed also ends
        // up here as an error.
        if (response.statusCode() != 200) {
            throw new IOException("HTTP " + response.statusCode() + " fetching " + url);
        }

        String body = response.body();
        if (body != null && body.length() > MAX_RESPONSE_SIZE) {
            body = body.substring(0, MAX_RESPONSE_SIZE);
        }
        return body;
    }

    /**
     * Extracts all resource URLs from the HTML.
     */
    private Set<String> extractResources(String html, String resourceType) {
        // A HashSet keeps only one copy of each exact reference string found by several patterns,
        // so resourcesFound counts distinct strings.
        Set<String> resources = new HashSet<>();
        
        if (resourceType.equals("all") || resourceType.equals("css")) {
            extractByPattern(html, CSS_PATTERN, resources);
        }
        
        if (resourceType.equals("all") || resourceType.equals("js")) {
            extractByPattern(html, JS_PATTERN, resources);
        }
        
        if (resourceType.equals("all") || resourceType.equals("image")) {
            extractByPattern(html, IMG_PATTERN, resources);
        }
        
        if (resourceType.equals("all") || resourceType.equals("font")) {
            extractByPattern(html, FONT_PATTERN, resources);
        }
        
        // Also catch any href/src attributes that look like resources we might have missed
        if (resourceType.equals("all")) {
            extractByPattern(html, GENERIC_RESOURCE_PATTERN, resources);
        }
        
        return resources;
    }

    private void extractByPattern(String html, Pattern pattern, Set<String> resources) {
        Matcher matcher = pattern.matcher(html);
        while (matcher.find()) {
            String url = matcher.group(1);
            // Inline data: URIs are skipped because they have no file name to compare.
            if (url != null && !url.isEmpty() && !url.startsWith("data:")) {
                resources.add(url);
            }
        }
    }

    /**
     * Scores and ranks resource suggestions based on similarity to the old resource.
     */
    private List<ResourceSuggestion> scoreSuggestions(ParsedResource oldResource, 
            Set<String> foundResources, String baseUrl) {
        
        List<ResourceSuggestion> suggestions = new ArrayList<>();
        
        for (String found : foundResources) {
            // Found references go through the same parsing as the old URL, so relative and
            // absolute references are split the same way.
            ParsedResource foundResource = parseResourceUrl(found);
            int score = calculateSimilarityScore(oldResource, foundResource);
            
            // A name match always adds at least 20, so every reference that passes the name check
            // in calculateSimilarityScore is kept.
            if (score > 0) {
                ResourceSuggestion suggestion = new ResourceSuggestion();
                suggestion.url = found;
                suggestion.score = score;
                suggestion.basename = foundResource.basename;
                suggestion.cleanName = foundResource.cleanName;
                
                // The maximum possible score is 90, reached only with the same clean name, the
                // same directory and the same extension. Scores from 70 upward also need a name
                // match plus a matching or very similar directory.
                if (score >= 90) {
                    suggestion.confidence = "HIGH";
                    suggestion.reason = "Same filename (different hash/version)";
                } else if (score >= 70) {
                    suggestion.confidence = "HIGH";
                    suggestion.reason = "Same core filename in similar path";
                } else if (score >= 50) {
                    suggestion.confidence = "MEDIUM";
                    suggestion.reason = "Same base filename, different path";
                } else if (score >= 30) {
                    suggestion.confidence = "LOW";
                    suggestion.reason = "Similar path pattern";
                } else {
                    suggestion.confidence = "LOW";
                    suggestion.reason = "Partial filename match";
                }
                
                suggestions.add(suggestion);
            }
        }
        
        // Sort by score descending
        Collections.sort(suggestions, (a, b) -> Integer.compare(b.score, a.score));
        
        return suggestions;
    }

    /**
     * Calculates similarity score between old and found resources.
     */
    private int calculateSimilarityScore(ParsedResource old, ParsedResource found) {
        // Worked example: old /css/main.abc123.css and found /css/main.def456.css share clean name
        // main.css (50), directory /css/ (30) and extension .css (10), so 90 is HIGH. Found under
        // /assets/css/ instead scores 50 plus 5 for the shared css segment plus 10, so 65 is
        // MEDIUM.
        int score = 0;
        
        // Same clean name (without hash) - highest confidence for renamed files
        if (old.cleanName.equalsIgnoreCase(found.cleanName)) {
            score += 50;
        } else {
            // Check if base names match (without extension)
            String oldNameNoExt = removeExtension(old.cleanName);
            String foundNameNoExt = removeExtension(found.cleanName);
            
            if (oldNameNoExt.equalsIgnoreCase(foundNameNoExt)) {
                score += 40;
            } else if (foundNameNoExt.toLowerCase().contains(oldNameNoExt.toLowerCase()) ||
                       oldNameNoExt.toLowerCase().contains(foundNameNoExt.toLowerCase())) {
                score += 20;
            } else {
                // Names that share nothing end scoring at once, however alike the paths are.
                return 0; // No name similarity at all
            }
        }
        
        // Same directory path - bonus points
        if (old.directory.equalsIgnoreCase(found.directory)) {
            score += 30;
        } else {
            // Compare path segments
            String[] oldParts = old.directory.split("/");
            String[] foundParts = found.directory.split("/");
            int matchingParts = 0;
            for (String oldPart : oldParts) {
                if (!oldPart.isEmpty()) {
                    for (String foundPart : foundParts) {
                        // Each old segment counts at most once, but several old segments may match
                        // the same found segment.
                        if (oldPart.equalsIgnoreCase(foundPart)) {
                            matchingParts++;
                            break;
                        }
                    }
                }
            }
            score += matchingParts * 5;
        }
        
        // Same file extension - bonus points
        String oldExt = getExtension(old.basename);
        String foundExt = getExtension(found.basename);
        if (oldExt.equalsIgnoreCase(foundExt)) {
            score += 10;
        }
        
        return score;
    }

    private String removeExtension(String filename) {
        int dotPos = filename.lastIndexOf('.');
        // A dot at position zero is not treated as a separator, so .css is returned unchanged.
        return dotPos > 0 ? filename.substring(0, dotPos) : filename;
    }

    private String getExtension(String filename) {
        int dotPos = filename.lastIndexOf('.');
        return dotPos > 0 ? filename.substring(dotPos) : "";
    }

    /**
     * Represents a parsed resource URL with its components.
     */
    private static class ParsedResource {
        /**
         * All fields are filled by parseResourceUrl; directory always ends with a slash, and
         * basename has any query removed unless it starts with ?.
         */
        String originalUrl;
        String path;
        String directory;
        String basename;
        String cleanName; // Basename without hash

        /**
         * Sent back as oldResource so the caller can see how the broken URL was split.
         */
        JSONObject toJSON() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("originalUrl", originalUrl);
            json.put("path", path);
            json.put("directory", directory);
            json.put("basename", basename);
            json.put("cleanName", cleanName);
            return json;
        }
    }

    /**
     * Represents a suggested replacement resource.
     */
    private static class ResourceSuggestion {
        /**
         * The reference string exactly as it appeared in the fetched HTML.
         */
        String url;
        int score;
        String confidence;
        String reason;
        String basename;
        String cleanName;

        JSONObject toJSON(String baseUrl) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("url", url);
            
            // Also provide full URL if we can construct it
            if (url.startsWith("http://") || url.startsWith("https://")) {
                json.put("fullUrl", url);
            } else {
                try {
                    URL base = new URL(baseUrl);
                    URL full = new URL(base, url);
                    json.put("fullUrl", full.toString());
                } catch (Exception e) {
                    // If the reference cannot be resolved, the raw reference is reported as the
                    // full URL.
                    json.put("fullUrl", url);
                }
            }
            
            json.put("confidence", confidence);
            json.put("reason", reason);
            json.put("basename", basename);
            json.put("cleanName", cleanName);
            json.put("score", score);
            return json;
        }
    }
}
