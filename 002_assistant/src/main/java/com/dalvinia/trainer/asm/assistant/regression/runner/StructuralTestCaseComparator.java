/*
 * Compares two HTTP test cases transaction by transaction and collects every difference as a
 * Divergence, without stopping at the first one. The compare method stops early on a null case or
 * on unequal page counts. It skips a page whose transaction counts differ. Otherwise it passes
 * each aligned transaction pair to the extractor check and the datasource check, which both append
 * to one shared output list. Extractors are reduced to signature strings and compared as sorted
 * sets, while query, form and header fields are keyed by position and name and their bound value
 * sources are compared as strings. Reflection and caught exceptions turn unreadable members into
 * placeholder text, so the comparison keeps going.
 */
package com.dalvinia.trainer.asm.assistant.regression.runner;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.JsonArrayCollectorExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.BodyFacade;
import com.dalvinia.trainer.playback.fields.ComponentBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Structural diff between two {@link HTTPTestCase}s: the AI-configured test
 * case and the known-good reference. Reports:
 * <ul>
 *   <li>Different number of pages / transactions.</li>
 *   <li>Extractors present in one transaction but not in the other, compared
 *       by their structural signature.</li>
 *   <li>Query, form field and header datasource bindings that differ.</li>
 * </ul>
 *
 * <p>The return is a list of human-readable deltas. Empty list means
 * structurally equivalent.
 */
public final class StructuralTestCaseComparator {

    /** A single delta between AI-configured and known-good. */
    public static final class Divergence {
        /**
         * Indexes are 1-based when they point at a real page or transaction; 0 means the delta
         * concerns the whole test case, or the whole page when only transactionIndex is 0.
         */
        public final int pageIndex;
        public final int transactionIndex;
        /**
         * Within this class, aspect is one of "structure", "extractors", "field-datasources" or
         * "header-datasources".
         */
        public final String aspect;
        public final String message;
        public Divergence(int pageIndex, int transactionIndex, String aspect, String message) {
            this.pageIndex = pageIndex;
            this.transactionIndex = transactionIndex;
            this.aspect = aspect;
            this.message = message;
        }
        @Override
        public String toString() {
            // For example, page 2, transaction 3 renders as "[p2/t3 extractors] MISSING in AI
            // output (gold has): ...".
            return "[p" + pageIndex + "/t" + transactionIndex + " " + aspect + "] " + message;
        }
    }

    /**
     * Only static methods are used, so no instance is ever created.
     */
    private StructuralTestCaseComparator() {}

    /**
     * Results are ordered by page and then by transaction; within one transaction, extractor
     * deltas come before field deltas, and field deltas come before header deltas.
     */
    public static List<Divergence> compare(HTTPTestCase aiConfigured, HTTPTestCase knownGood) {
        List<Divergence> out = new ArrayList<>();
        if (aiConfigured == null || knownGood == null) {
            // A single divergence records which side is null, and the method returns at once
            // because there is nothing to walk.
            out.add(new Divergence(0, 0, "structure",
                "null test case (ai=" + (aiConfigured != null) + ", gold=" + (knownGood != null) + ")"));
            return out;
        }
        int aiPages = aiConfigured.getNumberPages();
        int goldPages = knownGood.getNumberPages();
        if (aiPages != goldPages) {
            out.add(new Divergence(0, 0, "structure",
                "page count differs: ai=" + aiPages + " gold=" + goldPages));
            // Pages are paired by index, so once the counts differ no pairing is meaningful and no
            // further deltas are reported.
            return out;
        }
        for (int p = 0; p < aiPages; p++) {
            WebPage aiPage = aiConfigured.getPage(p);
            WebPage goldPage = knownGood.getPage(p);
            int aiTxns = aiPage.getCompositeSize();
            int goldTxns = goldPage.getCompositeSize();
            if (aiTxns != goldTxns) {
                out.add(new Divergence(p + 1, 0, "structure",
                    "transaction count differs on page " + (p + 1)
                        + ": ai=" + aiTxns + " gold=" + goldTxns));
                // Only this page is skipped; later pages with matching transaction counts are
                // still compared.
                continue;
            }
            for (int t = 0; t < aiTxns; t++) {
                HttpTransaction aiTxn = aiPage.getTransaction(t);
                HttpTransaction goldTxn = goldPage.getTransaction(t);
                // Both comparisons receive 1-based indexes and append to the same list.
                compareExtractors(p + 1, t + 1, aiTxn, goldTxn, out);
                compareFieldAndHeaderDatasources(p + 1, t + 1, aiTxn, goldTxn, out);
            }
        }
        return out;
    }

    // ---- extractors ----

    private static void compareExtractors(int pageIndex, int txIndex,
                                            HttpTransaction ai, HttpTransaction gold,
                                            List<Divergence> out) {
        // Signatures are held in sets, so duplicates collapse: two identical extractors on the AI
        // side against one on the gold side produce no divergence.
        Set<String> aiSigs = extractorSignatures(ai.getExtractors());
        Set<String> goldSigs = extractorSignatures(gold.getExtractors());

        // Gold signatures are checked first, so all MISSING entries come before any EXTRA entries,
        // and the TreeSet keeps each group in alphabetical order.
        for (String s : goldSigs) {
            if (!aiSigs.contains(s)) {
                out.add(new Divergence(pageIndex, txIndex, "extractors",
                    "MISSING in AI output (gold has): " + s));
            }
        }
        for (String s : aiSigs) {
            if (!goldSigs.contains(s)) {
                out.add(new Divergence(pageIndex, txIndex, "extractors",
                    "EXTRA in AI output (gold lacks): " + s));
            }
        }
    }

    private static Set<String> extractorSignatures(HttpExtractorList list) {
        // A null list yields an empty set, so a transaction without extractors compares as having
        // none.
        Set<String> out = new TreeSet<>();
        if (list == null) return out;
        for (int i = 0; i < list.size(); i++) {
            HttpExtractor x = list.get(i);
            out.add(extractorSignature(x));
        }
        return out;
    }

    /** Structural fingerprint of an extractor, including its variable name(s). */
    private static String extractorSignature(HttpExtractor x) {
        // Boundary: variable/prefix/suffix/match-count
        if (x instanceof StringDelimitedExtractor) {
            StringDelimitedExtractor sde = (StringDelimitedExtractor) x;
            // Anchors are decoded as UTF-8, and a null anchor becomes "(none)", which keeps it
            // apart from an empty anchor; var "sid", prefix "id=", suffix "&" and match 1 give
            // "boundary|var=sid|prefix=id=|suffix=&|match=1".
            return "boundary|var=" + nullToEmpty(sde.getVariableName())
                + "|prefix=" + bufferToString(sde.getPrefixAnchor())
                + "|suffix=" + bufferToString(sde.getSuffixAnchor())
                + "|match=" + sde.getMatchCount();
        }
        if (x instanceof RegExExtractor) {
            RegExExtractor re = (RegExExtractor) x;
            // Sorted variable names disambiguate multi-capture extractors.
            Set<String> vars = re.getUserVariableNames();
            // The variable names are printed through TreeSet's toString, for example "[a, b]", so
            // the order in which the extractor reports them does not change the signature.
            return "regex|pattern=" + (re.getPattern() == null ? "" : re.getPattern().pattern())
                + "|vars=" + new TreeSet<>(vars == null ? Collections.<String>emptySet() : vars);
        }
        if (x instanceof JsonArrayCollectorExtractor) {
            JsonArrayCollectorExtractor j = (JsonArrayCollectorExtractor) x;
            return "json_array|var=" + nullToEmpty(j.getVariableBaseName())
                + "|arrayPath=" + nullToEmpty(j.getJsonArrayPath())
                + "|fieldPath=" + nullToEmpty(j.getJsonFieldPath());
        }
        // Generic "other": class name + variable name + description.
        return "other|class=" + x.getClass().getSimpleName()
            + "|var=" + nullToEmpty(x.getVariableName())
            + "|desc=" + safeDescription(x);
    }

    // ---- field datasources + headers ----

    private static void compareFieldAndHeaderDatasources(int pageIndex, int txIndex,
                                                           HttpTransaction ai, HttpTransaction gold,
                                                           List<Divergence> out) {
        // If the facade cannot be built, this becomes a "structure" divergence and both the field
        // and header comparisons are skipped for this transaction.
        HttpRequestFieldFacade aiReq;
        HttpRequestFieldFacade goldReq;
        try {
            aiReq = new HttpRequestFieldFacade(ai);
            goldReq = new HttpRequestFieldFacade(gold);
        } catch (RuntimeException re) {
            out.add(new Divergence(pageIndex, txIndex, "structure",
                "could not build HttpRequestFieldFacade: " + re.getMessage()));
            return;
        }

        // Fields and headers are diffed in separate passes, so each delta carries its own aspect.
        Map<String, String> aiFields = fieldDatasourceMap(aiReq);
        Map<String, String> goldFields = fieldDatasourceMap(goldReq);
        diffMap(pageIndex, txIndex, "field-datasources", aiFields, goldFields, out);

        Map<String, String> aiHeaders = headerDatasourceMap(aiReq);
        Map<String, String> goldHeaders = headerDatasourceMap(goldReq);
        diffMap(pageIndex, txIndex, "header-datasources", aiHeaders, goldHeaders, out);
    }

    /** Identifier-keyed map of (path -> datasource signature) for URL query + form fields. */
    private static Map<String, String> fieldDatasourceMap(HttpRequestFieldFacade req) {
        // Insertion order is kept so that deltas follow request order. Keys include the position,
        // so repeated names do not overwrite each other: two "id" parameters become "query[0]:id"
        // and "query[1]:id". Inserting one parameter shifts every later key, so each later entry
        // shows up as a delta.
        Map<String, String> out = new LinkedHashMap<>();
        // Query parameters: name=value on the URL.
        List<NameValueBinaryFieldFacade> qp = collectQueryParameters(req);
        for (int i = 0; i < qp.size(); i++) {
            NameValueBinaryFieldFacade f = qp.get(i);
            out.put("query[" + i + "]:" + safeName(f), datasourceSignature(f.getValue()));
        }
        // Form fields: name/value children of the body.
        List<NameValueBinaryFieldFacade> ff = collectFormFields(req);
        for (int i = 0; i < ff.size(); i++) {
            NameValueBinaryFieldFacade f = ff.get(i);
            out.put("form[" + i + "]:" + safeName(f), datasourceSignature(f.getValue()));
        }
        return out;
    }

    private static Map<String, String> headerDatasourceMap(HttpRequestFieldFacade req) {
        Map<String, String> out = new LinkedHashMap<>();
        List<NameValueFieldFacade> headers = collectHeaders(req);
        for (int i = 0; i < headers.size(); i++) {
            NameValueFieldFacade h = headers.get(i);
            String name = safeName(h);
            // Header names are lower-cased with Locale.ROOT, so "Content-Type" and "content-type"
            // match; query and form names keep their case.
            out.put("header[" + i + "]:" + name.toLowerCase(Locale.ROOT), datasourceSignature(h.getValue()));
        }
        return out;
    }

    /**
     * Only NameValueFieldFacade children of the header set are kept; any other kind of child is
     * ignored.
     */
    private static List<NameValueFieldFacade> collectHeaders(HttpRequestFieldFacade req) {
        List<NameValueFieldFacade> out = new ArrayList<>();
        HeaderSetFacade headerSet = req.getHeaderSet();
        if (headerSet == null) return out;
        Collection<? extends FieldFacade> children = headerSet.getChildren();
        if (children == null) return out;
        for (FieldFacade child : children) {
            if (child instanceof NameValueFieldFacade) {
                out.add((NameValueFieldFacade) child);
            }
        }
        return out;
    }

    private static List<NameValueBinaryFieldFacade> collectQueryParameters(HttpRequestFieldFacade req) {
        List<NameValueBinaryFieldFacade> out = new ArrayList<>();
        UrlFieldFacade urlFacade = req.getUrl();
        if (urlFacade == null) return out;
        Map<String, ? extends FieldFacade> components = urlFacade.getComponents();
        if (components == null) return out;
        // The walk goes from the URL components to PATHQUERY, then to QUERY, then to its children;
        // a missing or mistyped level yields an empty list instead of an error.
        FieldFacade pathQuery = components.get("PATHQUERY");
        if (!(pathQuery instanceof ComponentBinaryFieldFacade)) return out;
        Map<String, ? extends FieldFacade> pathQueryChildren =
            ((ComponentBinaryFieldFacade) pathQuery).getComponents();
        if (pathQueryChildren == null) return out;
        FieldFacade queryComponent = pathQueryChildren.get("QUERY");
        if (queryComponent == null) return out;
        Collection<? extends FieldFacade> queryChildren = queryComponent.getChildren();
        if (queryChildren == null) return out;
        for (FieldFacade child : queryChildren) {
            if (child instanceof NameValueBinaryFieldFacade) {
                out.add((NameValueBinaryFieldFacade) child);
            }
        }
        return out;
    }

    private static List<NameValueBinaryFieldFacade> collectFormFields(HttpRequestFieldFacade req) {
        List<NameValueBinaryFieldFacade> out = new ArrayList<>();
        BodyFacade body = req.getBody();
        if (body == null) return out;
        // Only direct name/value children of the body count as form fields, so any other body
        // shape contributes no entries.
        Collection<? extends FieldFacade> children = ((FieldFacade) body).getChildren();
        if (children == null) return out;
        for (FieldFacade child : children) {
            if (child instanceof NameValueBinaryFieldFacade) {
                out.add((NameValueBinaryFieldFacade) child);
            }
        }
        return out;
    }

    /**
     * Signature for the datasource a field's VALUE is bound to: its kind plus
     * the variable name, dataset parameter id or constant value.
     */
    private static String datasourceSignature(FieldFacade valueFacade) {
        if (valueFacade == null) return "(no facade)";
        DataSource src;
        try {
            // A failure is reported by naming the exception class, so the same failure on both
            // sides compares as equal instead of aborting the run.
            src = valueFacade.getCurrentSource(true);
        } catch (RuntimeException re) {
            return "(facade-error:" + re.getClass().getSimpleName() + ")";
        }
        // A null source is labelled "recorded"; the other labels are prefixed with their kind, so
        // values from different kinds never compare as equal.
        if (src == null) return "recorded";
        if (src instanceof UserStateSource) {
            UserStateSource uss = (UserStateSource) src;
            return "variable|" + nullToEmpty(uss.getVariableName());
        }
        if (src instanceof DatasetParameterSource) {
            DatasetParameterSource d = (DatasetParameterSource) src;
            return "dataset|" + (d.getParamID() == null ? "" : d.getParamID().toString());
        }
        if (src instanceof FixedValueSource) {
            FixedValueSource f = (FixedValueSource) src;
            return "constant|" + nullToEmpty(safeFixedValue(f));
        }
        // Unrecognised source kinds are compared only by class name, so two sources of the same
        // kind with different settings count as equal.
        return "other|" + src.getClass().getSimpleName();
    }

    private static String safeFixedValue(FixedValueSource f) {
        // Reads getValue() reflectively; byte arrays are Base64-encoded.
        try {
            // Throwable is caught, so even an error raised by the invoked method yields the
            // placeholder text.
            Object v = f.getClass().getMethod("getValue").invoke(f);
            if (v == null) return "";
            if (v instanceof byte[]) {
                return Base64.getEncoder().encodeToString((byte[]) v);
            }
            return v.toString();
        } catch (Throwable e) {
            return "(value-unavailable)";
        }
    }

    private static void diffMap(int pageIndex, int txIndex, String aspect,
                                  Map<String, String> ai, Map<String, String> gold,
                                  List<Divergence> out) {
        // The key union puts gold keys first in their own order and then appends AI-only keys,
        // which sets the reporting order.
        Set<String> keys = new LinkedHashSet<>();
        keys.addAll(gold.keySet());
        keys.addAll(ai.keySet());
        for (String k : keys) {
            String av = ai.get(k);
            String gv = gold.get(k);
            // The values come from datasourceSignature, which never returns null, so a null here
            // means the key is absent. With ai {"query[0]:id"="variable|sid"} and gold
            // {"query[0]:id"="recorded"}, the result is "DIFFERS query[0]:id: ai=variable|sid
            // gold=recorded".
            if (gv == null) {
                out.add(new Divergence(pageIndex, txIndex, aspect,
                    "EXTRA " + k + " (ai-only) = " + av));
            } else if (av == null) {
                out.add(new Divergence(pageIndex, txIndex, aspect,
                    "MISSING " + k + " (gold-only) = " + gv));
            } else if (!av.equals(gv)) {
                out.add(new Divergence(pageIndex, txIndex, aspect,
                    "DIFFERS " + k + ": ai=" + av + " gold=" + gv));
            }
        }
    }

    // ---- helpers ----

    private static String safeName(Object f) {
        try {
            // The method tries getDisplayName, then getName, then toString; a missing method, a
            // thrown error or a null result moves on to the next option.
            Object n = f.getClass().getMethod("getDisplayName").invoke(f);
            if (n != null) return n.toString();
        } catch (Throwable ignored) {}
        try {
            Object n = f.getClass().getMethod("getName").invoke(f);
            if (n != null) return n.toString();
        } catch (Throwable ignored) {}
        return f.toString();
    }

    private static String safeDescription(HttpExtractor x) {
        try {
            // The description object is stringified, and a runtime failure is replaced by a
            // placeholder, so one broken extractor cannot abort the diff.
            return x.getDescription() == null ? "" : x.getDescription().toString();
        } catch (RuntimeException e) {
            return "(desc-unavailable)";
        }
    }

    private static String bufferToString(ByteBuffer b) {
        if (b == null) return "(none)";
        // Working on a duplicate leaves the caller's buffer position untouched; only the bytes
        // between position and limit are read.
        ByteBuffer dup = b.duplicate();
        byte[] bytes = new byte[dup.remaining()];
        dup.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static String nullToEmpty(String s) { return s == null ? "" : s; }
}
