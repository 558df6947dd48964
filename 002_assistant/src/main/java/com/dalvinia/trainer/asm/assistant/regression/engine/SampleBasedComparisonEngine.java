/*
 * Decides whether an AI-produced configuration item behaves like a known-good one by running both
 * against sample data, and returns a pass verdict or a fail verdict tagged with an equivalence
 * class and a readable divergence summary. Regexes, detection rules and correlation extractors are
 * judged by behaviour. Each of these comparators first requires the known-good item to hit at
 * least one sample, then walks the samples in order and stops at the first one where the two items
 * disagree. Structural elements are judged by content: both JSON trees are canonicalised, then
 * walked in parallel to find the path of the first difference. The class keeps no mutable state,
 * and every verdict it builds carries the engine id and version.
 */
package com.dalvinia.trainer.asm.assistant.regression.engine;

import com.aldelix.trainer.model.HTTPTestCase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SampleBasedComparisonEngine implements ComparisonEngine {

    /**
     * Passed, with ENGINE_VERSION, into each pass and fail verdict this class builds.
     */
    public static final String ENGINE_ID = "sample-based-semantic";
    public static final String ENGINE_VERSION = "1.0.0";

    @Override public String getEngineId() { return ENGINE_ID; }
    @Override public String getEngineVersion() { return ENGINE_VERSION; }

    @Override
    public ComparisonVerdict compare(HTTPTestCase aiConfigured, HTTPTestCase knownGood, CaseSamples caseSamples) {
        return ComparisonVerdict.fail(ENGINE_ID, ENGINE_VERSION,
            new ComparisonVerdict.DivergenceSummary(
                ComparisonVerdict.EquivalenceClass.STRUCTURAL, null,
                "WPT_EXTRACTION_NOT_IMPLEMENTED: top-level HTTPTestCase comparison is " +
                "pending the extractor that lifts equivalence-class items from the WPT " +
                "tree. Sub-comparators (compareRegexes / compareDetectionRules / " +
                "compareExtractors / compareStructural) are implemented and exercised " +
                "directly by the conformance test."));
    }

    /**
     * Compiles both patterns and fails early if either is invalid, then requires the known-good
     * pattern to match some sample before comparing. For each sample only the first find() of each
     * pattern is compared: match or no match, then group count, then every group. Example: on
     * sample `xab`, A=`a(b)` and B=`(a)b` both match `ab` with one group each, but group 1 is `b`
     * vs `a`, so the verdict fails at group[1].
     */
    public ComparisonVerdict compareRegexes(String aRegex, String bRegex, List<String> samples) {
        Pattern pa;
        try { pa = Pattern.compile(aRegex); }
        catch (PatternSyntaxException e) { return failRegex("AI regex did not compile: " + e.getMessage()); }
        Pattern pb;
        try { pb = Pattern.compile(bRegex); }
        catch (PatternSyntaxException e) { return failRegex("known-good regex did not compile: " + e.getMessage()); }

        // Without this check, a sample pool that neither pattern touches would pass trivially; a
        // pool where B never matches is reported as a sample problem rather than as a regex
        // divergence.
        if (!anyRegexMatch(pb, samples)) {
            return failRegex("INADEQUATE_SAMPLES_FOR_KNOWN_GOOD: known-good regex `" + bRegex
                + "` produced zero matches across the sample pool. " +
                "Add case-specific samples that exercise the known-good's target.");
        }
        for (String s : samples) {
            Matcher ma = pa.matcher(s);
            Matcher mb = pb.matcher(s);
            boolean fa = ma.find(), fb = mb.find();
            if (fa != fb) {
                return failRegex("match-divergence on sample `" + truncate(s) + "` " +
                    "— A.matches=" + fa + " vs B.matches=" + fb);
            }
            // Both patterns missed this sample, which counts as agreement; groups are only
            // readable after a successful find().
            if (!fa) continue;
            // Checked before the group loop so that group(i) is never asked for beyond either
            // matcher's count.
            if (ma.groupCount() != mb.groupCount()) {
                return failRegex("group-count divergence on sample `" + truncate(s) + "` " +
                    "— A.groups=" + ma.groupCount() + " vs B.groups=" + mb.groupCount());
            }
            // Starts at 0, the whole matched text, so two patterns with equal groups but different
            // overall spans still diverge. A group that took no part in the match is null, and eq
            // treats two nulls as equal.
            for (int i = 0; i <= ma.groupCount(); i++) {
                String ga = ma.group(i), gb = mb.group(i);
                if (!eq(ga, gb)) {
                    return failRegex("group[" + i + "] divergence on sample `" + truncate(s) + "` " +
                        "— A=`" + ga + "` vs B=`" + gb + "`");
                }
            }
        }
        return ComparisonVerdict.pass(ENGINE_ID, ENGINE_VERSION);
    }

    /**
     * Null entries are skipped; a null pool, or one with no matching entry, gives false.
     */
    private static boolean anyRegexMatch(Pattern p, List<String> samples) {
        if (samples == null) return false;
        for (String s : samples) if (s != null && p.matcher(s).find()) return true;
        return false;
    }

    private static ComparisonVerdict failRegex(String summary) {
        return ComparisonVerdict.fail(ENGINE_ID, ENGINE_VERSION,
            new ComparisonVerdict.DivergenceSummary(
                ComparisonVerdict.EquivalenceClass.REGEX, null, summary));
    }

    /**
     * Each rule wrapper has the shape {rule:{name, target:{type,name}, pattern:{type,value}}}, and
     * each tuple has the shape {request:{headers}, response:{headers}}. The known-good rule must
     * fire on at least one tuple. Tuples are then checked in index order, and the first one on
     * which the two rules disagree is reported by its index. Only whether a rule fires is
     * compared, not what it matched.
     */
    public ComparisonVerdict compareDetectionRules(JSONObject aRule, JSONObject bRule,
                                                       List<JSONObject> sampleTuples) {
        int bFires = countRuleFirings(bRule, sampleTuples);
        if (bFires == 0) {
            return failRule("INADEQUATE_SAMPLES_FOR_KNOWN_GOOD: known-good rule `" +
                ruleName(bRule) + "` did not fire on any (request, response) " +
                "tuple. Add samples that exercise the known-good's target.");
        }
        if (sampleTuples == null) sampleTuples = Collections.emptyList();
        for (int i = 0; i < sampleTuples.size(); i++) {
            JSONObject t = sampleTuples.get(i);
            boolean fa = ruleFires(aRule, t);
            boolean fb = ruleFires(bRule, t);
            if (fa != fb) {
                return failRule("fire-divergence on sample[" + i + "] " +
                    "— A.fires=" + fa + " vs B.fires=" + fb);
            }
        }
        return ComparisonVerdict.pass(ENGINE_ID, ENGINE_VERSION);
    }

    private static int countRuleFirings(JSONObject rule, List<JSONObject> samples) {
        if (samples == null) return 0;
        int n = 0;
        for (JSONObject t : samples) if (ruleFires(rule, t)) n++;
        return n;
    }

    /**
     * A missing rule, target, pattern or targeted header makes the rule not fire instead of
     * throwing, so a malformed rule counts as never firing.
     */
    private static boolean ruleFires(JSONObject ruleWrap, JSONObject tuple) {
        JSONObject rule = ruleWrap.optJSONObject("rule");
        if (rule == null) return false;
        JSONObject target = rule.optJSONObject("target");
        JSONObject pattern = rule.optJSONObject("pattern");
        if (target == null || pattern == null) return false;
        String value = extractRuleTarget(target, tuple);
        if (value == null) return false;
        return patternMatches(pattern, value);
    }

    /**
     * Only two target types are recognised: header reads the request headers and response_header
     * reads the response headers, both by exact key. Any other type yields null, which ruleFires
     * treats as not firing.
     */
    private static String extractRuleTarget(JSONObject target, JSONObject t) {
        String type = target.optString("type", "");
        String name = target.optString("name", "");
        if ("header".equals(type)) {
            JSONObject req = t.optJSONObject("request");
            return req == null ? null : optHeader(req.optJSONObject("headers"), name);
        }
        if ("response_header".equals(type)) {
            JSONObject resp = t.optJSONObject("response");
            return resp == null ? null : optHeader(resp.optJSONObject("headers"), name);
        }
        return null;
    }

    /**
     * Non-string header values are turned into text with toString, so a numeric value 200 is
     * matched as the text `200`.
     */
    private static String optHeader(JSONObject headers, String name) {
        if (headers == null) return null;
        Object v = headers.opt(name);
        return v == null ? null : v.toString();
    }

    /**
     * A regex pattern is compiled on every call and matched with find(), so it may match anywhere
     * in the value unless it anchors itself; a regex that does not compile counts as no match.
     * Example: the value `Bearer abc` matches literal_prefix `Bearer` and literal_substring `abc`.
     * An unknown type never matches.
     */
    private static boolean patternMatches(JSONObject pattern, String value) {
        String type = pattern.optString("type", "");
        String pv = pattern.optString("value", "");
        if ("regex".equals(type)) {
            try { return Pattern.compile(pv).matcher(value).find(); }
            catch (PatternSyntaxException e) { return false; }
        }
        if ("literal_prefix".equals(type)) return value.startsWith(pv);
        if ("literal_substring".equals(type)) return value.contains(pv);
        return false;
    }

    /**
     * Only feeds the message text; a null wrapper, a missing rule or a missing name gives
     * `(unnamed)`.
     */
    private static String ruleName(JSONObject ruleWrap) {
        JSONObject r = ruleWrap == null ? null : ruleWrap.optJSONObject("rule");
        return r == null ? "(unnamed)" : r.optString("name", "(unnamed)");
    }

    private static ComparisonVerdict failRule(String summary) {
        return ComparisonVerdict.fail(ENGINE_ID, ENGINE_VERSION,
            new ComparisonVerdict.DivergenceSummary(
                ComparisonVerdict.EquivalenceClass.DETECTION_RULE, null, summary));
    }

    /**
     * Extractor wrappers have the shape {extractor:{name, method:{...}}}. The known-good extractor
     * must capture a value from at least one body. Each body is then run through both extractors,
     * and the captured strings must be equal, with null standing for no capture. A body from which
     * neither extractor captures anything counts as agreement.
     */
    public ComparisonVerdict compareExtractors(JSONObject aExtractor, JSONObject bExtractor,
                                                   List<String> bodies) {
        if (countExtractions(bExtractor, bodies) == 0) {
            return failExtractor("INADEQUATE_SAMPLES_FOR_KNOWN_GOOD: known-good extractor `" +
                extractorName(bExtractor) + "` produced no " +
                "captured value across the sample bodies. Add samples that " +
                "exercise the known-good's target.");
        }
        if (bodies == null) bodies = emptyList();
        for (int i = 0; i < bodies.size(); i++) {
            String body = bodies.get(i);
            String va = extract(aExtractor, body);
            String vb = extract(bExtractor, body);
            if (!eq(va, vb)) {
                return failExtractor("extraction divergence on body[" + i + "] " +
                    "— A=`" + va + "` vs B=`" + vb + "`");
            }
        }
        return ComparisonVerdict.pass(ENGINE_ID, ENGINE_VERSION);
    }

    private static int countExtractions(JSONObject extractor, List<String> bodies) {
        if (bodies == null) return 0;
        int n = 0;
        for (String b : bodies) if (extract(extractor, b) != null) n++;
        return n;
    }

    /**
     * Returns null for a null body, a missing extractor or method, an unknown method type, no
     * match or a pattern that does not compile, so every failure reads as nothing captured.
     */
    private static String extract(JSONObject extractorWrap, String body) {
        if (body == null) return null;
        JSONObject ext = extractorWrap.optJSONObject("extractor");
        if (ext == null) return null;
        JSONObject method = ext.optJSONObject("method");
        if (method == null) return null;
        String type = method.optString("type", "");
        if ("regex".equals(type)) {
            String pat = method.optString("pattern", "");
            // The group defaults to 1, the first capture group. A pattern with no groups therefore
            // captures nothing here, since 1 exceeds groupCount 0. Group 0 returns the whole
            // match.
            int group = method.optInt("group", 1);
            try {
                Matcher m = Pattern.compile(pat).matcher(body);
                if (!m.find()) return null;
                if (group < 0 || group > m.groupCount()) return null;
                return m.group(group);
            } catch (PatternSyntaxException e) {
                return null;
            }
        }
        // The value is the text between the first occurrence of left and the next occurrence of
        // right after it. Example: for body `id=42;x`, left `id=` and right `;`, li=0, start=3,
        // ri=5, and the result is `42`. An empty left starts at index 0, and an empty right yields
        // an empty string.
        if ("boundary".equals(type)) {
            String left = method.optString("left", "");
            String right = method.optString("right", "");
            int li = body.indexOf(left);
            if (li < 0) return null;
            int start = li + left.length();
            int ri = body.indexOf(right, start);
            if (ri < 0) return null;
            return body.substring(start, ri);
        }
        return null;
    }

    private static String extractorName(JSONObject extractorWrap) {
        JSONObject e = extractorWrap == null ? null : extractorWrap.optJSONObject("extractor");
        return e == null ? "(unnamed)" : e.optString("name", "(unnamed)");
    }

    private static ComparisonVerdict failExtractor(String summary) {
        return ComparisonVerdict.fail(ENGINE_ID, ENGINE_VERSION,
            new ComparisonVerdict.DivergenceSummary(
                ComparisonVerdict.EquivalenceClass.CORRELATION_EXTRACTOR, null, summary));
    }

    /**
     * Canonicalises both elements so that object key order, array element order and surrounding
     * whitespace in strings do not count, then looks for the first path, rooted at `$`, where they
     * still differ. Equal trees pass with no path. Otherwise the path is stored as the divergence
     * location and is also repeated in the summary.
     */
    public ComparisonVerdict compareStructural(JSONObject aElement, JSONObject bElement) {
        Object ca = canonicalize(aElement);
        Object cb = canonicalize(bElement);
        String divergencePath = firstDifferingPath(ca, cb, "$");
        if (divergencePath == null) return ComparisonVerdict.pass(ENGINE_ID, ENGINE_VERSION);
        return ComparisonVerdict.fail(ENGINE_ID, ENGINE_VERSION,
            new ComparisonVerdict.DivergenceSummary(
                ComparisonVerdict.EquivalenceClass.STRUCTURAL,
                divergencePath, "structural divergence at " + divergencePath));
    }

    /**
     * Rethrows JSONException as IllegalStateException, keeping it as the cause, so structural
     * comparison reports a canonicalisation failure as an unchecked error.
     */
    private static Object canonicalize(Object o) {
        try { return canonicalizeImpl(o); }
        catch (JSONException e) { throw new IllegalStateException("structural canonicalisation failed", e); }
    }

    private static Object canonicalizeImpl(Object o) throws JSONException {
        // Java null and JSON null both become JSONObject.NULL so that firstDifferingPath can treat
        // them alike. Putting this sentinel into an object also keeps the key present.
        if (o == null || o == JSONObject.NULL) return JSONObject.NULL;
        if (o instanceof JSONObject) {
            JSONObject in = (JSONObject) o;
            JSONObject out = new JSONObject();
            Iterator<String> keys = in.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                out.put(k, canonicalizeImpl(in.opt(k)));
            }
            return out;
        }
        // Arrays are treated as unordered: elements are canonicalised first and then sorted by
        // their stableString. For example, `[" b","a"]` is trimmed and sorted to `["a","b"]` and
        // so equals `["a","b"]`.
        if (o instanceof JSONArray) {
            JSONArray in = (JSONArray) o;
            List<Object> canon = new ArrayList<>(in.length());
            for (int i = 0; i < in.length(); i++) canon.add(canonicalizeImpl(in.opt(i)));
            Collections.sort(canon, (x, y) ->
                stableString(x).compareTo(stableString(y)));
            JSONArray out = new JSONArray();
            for (Object e : canon) out.put(e);
            return out;
        }
        // Only leading and trailing whitespace is removed; case and inner spacing still matter.
        if (o instanceof String) {
            return ((String) o).trim();
        }
        return o;
    }

    /**
     * Builds the deterministic text form used as the array sort key. Object keys are sorted,
     * strings are quoted with inner double quotes escaped, and other values use toString. Nested
     * arrays have already been sorted, so arrays holding the same elements in any order give the
     * same key.
     */
    private static String stableString(Object o) {
        if (o == null || o == JSONObject.NULL) return "null";
        if (o instanceof JSONObject) {
            JSONObject jo = (JSONObject) o;
            List<String> keys = new ArrayList<>();
            Iterator<String> it = jo.keys();
            while (it.hasNext()) keys.add(it.next());
            Collections.sort(keys);
            StringBuilder sb = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) sb.append(',');
                sb.append('"').append(keys.get(i)).append("\":")
                  .append(stableString(jo.opt(keys.get(i))));
            }
            return sb.append('}').toString();
        }
        if (o instanceof JSONArray) {
            JSONArray ja = (JSONArray) o;
            StringBuilder sb = new StringBuilder("[");
            for (int i = 0; i < ja.length(); i++) {
                if (i > 0) sb.append(',');
                sb.append(stableString(ja.opt(i)));
            }
            return sb.append(']').toString();
        }
        if (o instanceof String) return "\"" + ((String) o).replace("\"", "\\\"") + "\"";
        return o.toString();
    }

    /**
     * Walks both canonical trees together and returns null when they are equal, or otherwise a
     * path such as `$.headers[0].(values: ...)`. Objects must have the same sorted key set before
     * any value is visited. Arrays must have the same length, and their elements are then compared
     * pairwise by index, which works because both sides were sorted the same way.
     */
    private static String firstDifferingPath(Object a, Object b, String path) {
        if (a == JSONObject.NULL && b == JSONObject.NULL) return null;
        // One side null and the other not reports the bare path, with no value detail.
        if (a == JSONObject.NULL || b == JSONObject.NULL) return path;
        if (a instanceof JSONObject && b instanceof JSONObject) {
            JSONObject ja = (JSONObject) a;
            JSONObject jb = (JSONObject) b;
            List<String> aKeys = sortedKeys(ja), bKeys = sortedKeys(jb);
            if (!aKeys.equals(bKeys)) return path + ".(keys differ: " + aKeys + " vs " + bKeys + ")";
            for (String k : aKeys) {
                String sub = firstDifferingPath(ja.opt(k), jb.opt(k), path + "." + k);
                if (sub != null) return sub;
            }
            return null;
        }
        if (a instanceof JSONArray && b instanceof JSONArray) {
            JSONArray aa = (JSONArray) a, bb = (JSONArray) b;
            if (aa.length() != bb.length()) {
                return path + ".(array length: " + aa.length() + " vs " + bb.length() + ")";
            }
            for (int i = 0; i < aa.length(); i++) {
                String sub = firstDifferingPath(aa.opt(i), bb.opt(i), path + "[" + i + "]");
                if (sub != null) return sub;
            }
            return null;
        }
        // Reached for scalars and for mismatched kinds, such as an object against a string; these
        // fail equals and are reported with both values.
        if (a == null && b == null) return null;
        if (a == null || b == null) return path;
        if (!a.equals(b)) return path + ".(values: `" + a + "` vs `" + b + "`)";
        return null;
    }

    private static List<String> sortedKeys(JSONObject o) {
        List<String> keys = new ArrayList<>();
        Iterator<String> it = o.keys();
        while (it.hasNext()) keys.add(it.next());
        Collections.sort(keys);
        return keys;
    }

    /**
     * Null-safe string equality: two nulls are equal, while one null against a value is not.
     */
    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Keeps sample text in messages to at most 60 characters; a 100-character sample becomes its
     * first 57 characters plus `...`.
     */
    private static String truncate(String s) {
        if (s == null) return "(null)";
        return s.length() <= 60 ? s : s.substring(0, 57) + "...";
    }

    /**
     * A fixed-size empty list that stands in for a null body list.
     */
    private static List<String> emptyList() {
        return Arrays.asList();
    }
}
