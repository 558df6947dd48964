package com.dalvinia.trainer.asm.assistant.manual;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * In-memory search index over the public Webperformance manual.
 *
 * <p>The manual (docs.webperformance.com, version 7.0) ships a MkDocs search
 * index ({@code search_index.json}) listing every page. This class downloads
 * that index once, then answers queries with an Okapi BM25 ranking.</p>
 *
 * <p>If the index cannot be fetched, the index is left empty and
 * {@link #search(String, int)} simply returns no results.</p>
 */
public final class ManualIndex {

  /** Manual base URL (version 7.0). */
  public static final String BASE_DOC_URL = "https://docs.webperformance.com/7.0/";
  /** MkDocs search index. */
  public static final String INDEX_URL = BASE_DOC_URL + "search/search_index.json";
  /** System property naming another URL to fetch the search index from; default {@link #INDEX_URL}. */
  public static final String KEY_INDEX_URL = "AsmAssistant.manual.indexUrl";

  private static final int CONNECT_TIMEOUT_MS = 5000;
  private static final int READ_TIMEOUT_MS = 15000;

  // BM25 tuning.
  private static final double K1 = 1.2;
  private static final double B = 0.75;
  /** Title field boost: each title token counts this many times toward the ranking. */
  private static final int TITLE_BOOST = 3;
  /** Snippet size (characters) on each side of the best match. */
  private static final int SNIPPET_RADIUS = 125;

  private static final Set<String> STOPWORDS = new HashSet<String>(Arrays.asList(
      "a", "an", "and", "are", "as", "at", "be", "by", "for", "from", "how", "i", "in", "is", "it",
      "of", "on", "or", "that", "the", "to", "was", "what", "when", "where", "which", "with", "you", "your"));

  /** A single indexed manual page. */
  private static final class Doc {
    final String title;
    final String url;
    final String text;        // body text (already HTML-stripped), used for snippets
    final Map<String, Integer> tf; // term -> frequency, body + boosted title
    final int length;         // total token weight

    Doc(String title, String url, String text, Map<String, Integer> tf, int length) {
      this.title = title;
      this.url = url;
      this.text = text;
      this.tf = tf;
      this.length = length;
    }
  }

  /** A search result. */
  public static final class Hit {
    private final String title;
    private final String url;
    private final String snippet;
    private final double score;

    Hit(String title, String url, String snippet, double score) {
      this.title = title;
      this.url = url;
      this.snippet = snippet;
      this.score = score;
    }

    public String getTitle() {
      return title;
    }

    public String getUrl() {
      return url;
    }

    public String getSnippet() {
      return snippet;
    }

    public double getScore() {
      return score;
    }
  }

  private static volatile ManualIndex instance;

  private final List<Doc> docs;
  private final Map<String, Integer> docFreq; // term -> number of docs containing it
  private final double avgDocLength;
  private final boolean available;

  private ManualIndex(List<Doc> docs, Map<String, Integer> docFreq, double avgDocLength, boolean available) {
    this.docs = docs;
    this.docFreq = docFreq;
    this.avgDocLength = avgDocLength;
    this.available = available;
  }

  /**
   * Returns the lazily-initialised singleton index. Blocks until the remote
   * index is fetched (or fails) the first time.
   */
  public static ManualIndex getInstance() {
    ManualIndex local = instance;
    if (local == null) {
      synchronized (ManualIndex.class) {
        local = instance;
        if (local == null) {
          // The build and fetch run under the class lock, so concurrent first callers wait for
          // this single fetch. The timeouts bound how long they block.
          local = build();
          instance = local;
        }
      }
    }
    return local;
  }

  /** Drops the cached index (next {@link #getInstance()} re-fetches). */
  public static synchronized void refresh() {
    // Uses the same class lock as getInstance, so a reset cannot interleave with a build in
    // progress.
    instance = null;
  }

  /**
   * Builds an index directly from a MkDocs search-index {@code docs} array,
   * without any network fetch.
   */
  public static ManualIndex forRecords(JSONArray records) {
    List<Doc> docs = new ArrayList<Doc>();
    Map<String, Integer> docFreq = new HashMap<String, Integer>();
    long totalLength = 0;

    for (int i = 0; i < records.length(); i++) {
      JSONObject rec = records.optJSONObject(i);
      if (rec == null) {
        continue;
      }
      String location = rec.optString("location", "");
      String title = rec.optString("title", "");
      String text = stripHtml(rec.optString("text", ""));

      // body tokens + boosted title tokens
      List<String> bag = new ArrayList<String>(tokenize(text));
      List<String> titleTokens = tokenize(title);
      // The title is added TITLE_BOOST times. A title giving the tokens "recording" and "tips"
      // adds each 3 times, so tf rises by 3 per token and the length by 6.
      for (int b = 0; b < TITLE_BOOST; b++) {
        bag.addAll(titleTokens);
      }
      // Skipping pages with no tokens keeps every length at 1 or more. That keeps avgDocLength
      // above zero whenever docs is non-empty.
      if (bag.isEmpty()) {
        continue;
      }

      Map<String, Integer> tf = new HashMap<String, Integer>();
      for (String term : bag) {
        Integer c = tf.get(term);
        tf.put(term, c == null ? 1 : c + 1);
      }
      // Each distinct term counts once per page toward docFreq, however often it occurs in that
      // page.
      for (String term : tf.keySet()) {
        Integer df = docFreq.get(term);
        docFreq.put(term, df == null ? 1 : df + 1);
      }

      // Page links always use BASE_DOC_URL, even when the index is fetched from the URL in
      // KEY_INDEX_URL.
      String url = BASE_DOC_URL + location;
      docs.add(new Doc(title, url, text, tf, bag.size()));
      totalLength += bag.size();
    }

    double avg = docs.isEmpty() ? 0.0 : (double) totalLength / docs.size();
    return new ManualIndex(docs, docFreq, avg, true);
  }

  /** True when the index was built successfully. */
  public boolean isAvailable() {
    return available;
  }

  /** Number of indexed manual pages. */
  public int size() {
    return docs.size();
  }

  /**
   * Searches the manual.
   *
   * @param query user question / search terms
   * @param maxResults maximum number of hits to return
   * @return ranked hits (may be empty)
   */
  public List<Hit> search(String query, int maxResults) {
    List<Hit> results = new ArrayList<Hit>();
    if (!available || query == null || maxResults <= 0 || docs.isEmpty()) {
      return results;
    }
    // A set, so a word repeated in the query is not scored twice.
    Set<String> queryTerms = new HashSet<String>(tokenize(query));
    if (queryTerms.isEmpty()) {
      return results;
    }

    int n = docs.size();
    List<Scored> scored = new ArrayList<Scored>();
    for (Doc doc : docs) {
      double score = 0.0;
      for (String term : queryTerms) {
        Integer tf = doc.tf.get(term);
        if (tf == null) {
          continue;
        }
        Integer df = docFreq.get(term);
        int dfi = (df == null) ? 1 : df;
        // The 1 + inside the log keeps idf positive even for a term found in every page, so a
        // match never lowers a score. With n = 10 and df = 10, idf = log(1 + 0.5 / 10.5) ≈ 0.047.
        double idf = Math.log(1.0 + (n - dfi + 0.5) / (dfi + 0.5));
        // avgDocLength is never zero here, because pages with no tokens are skipped when the index
        // is built and search returns early when there are no pages. Pages longer than average get
        // a larger denominator.
        double denom = tf + K1 * (1 - B + B * (doc.length / avgDocLength));
        score += idf * (tf * (K1 + 1)) / denom;
      }
      // Only pages matching at least one query term are kept. Since idf and tf are both positive,
      // any match gives a score above zero.
      if (score > 0) {
        scored.add(new Scored(doc, score));
      }
    }
    // Highest score first. The sort is stable, so pages with equal scores keep their index order.
    Collections.sort(scored, (x, y) -> Double.compare(y.score, x.score));

    int limit = Math.min(maxResults, scored.size());
    for (int i = 0; i < limit; i++) {
      Scored s = scored.get(i);
      Doc d = s.doc;
      results.add(new Hit(d.title, d.url, snippet(d.text, queryTerms), s.score));
    }
    return results;
  }

  // ------------------------------------------------------------------

  private static ManualIndex build() {
    try {
      String body = fetch(System.getProperty(KEY_INDEX_URL, INDEX_URL));
      JSONObject root = new JSONObject(body);
      JSONArray records = root.optJSONArray("docs");
      if (records == null) {
        records = new JSONArray(body);
      }
      return forRecords(records);
    } catch (Exception e) {
      // A failed fetch or parse leaves an unavailable, empty index. It stays cached as the
      // singleton until refresh() is called.
      return new ManualIndex(Collections.<Doc>emptyList(), Collections.<String, Integer>emptyMap(), 0.0, false);
    }
  }

  private static String fetch(String urlStr) throws Exception {
    HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
    try {
      conn.setRequestMethod("GET");
      conn.setConnectTimeout(CONNECT_TIMEOUT_MS);
      conn.setReadTimeout(READ_TIMEOUT_MS);
      conn.setRequestProperty("Accept", "application/json");
      int code = conn.getResponseCode();
      if (code != 200) {
        throw new IllegalStateException("HTTP " + code + " from " + urlStr);
      }
      InputStream in = conn.getInputStream();
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      int read;
      while ((read = in.read(buf)) != -1) {
        out.write(buf, 0, read);
      }
      return new String(out.toByteArray(), StandardCharsets.UTF_8);
    } finally {
      conn.disconnect();
    }
  }

  private static String stripHtml(String s) {
    if (s == null) {
      return "";
    }
    return s.replaceAll("<[^>]*>", " ");
  }

  private static List<String> tokenize(String s) {
    List<String> tokens = new ArrayList<String>();
    if (s == null || s.isEmpty()) {
      return tokens;
    }
    // Lowercases the text and splits it on anything other than a-z and 0-9, so accented or
    // non-Latin letters act as separators. A leading separator yields an empty first element,
    // which is skipped below.
    String[] raw = stripHtml(s).toLowerCase().split("[^a-z0-9]+");
    for (String t : raw) {
      if (t.isEmpty()) {
        continue;
      }
      if (STOPWORDS.contains(t)) {
        continue;
      }
      tokens.add(t);
    }
    return tokens;
  }

  /** Extracts a short window of text around the first occurrence of any query term. */
  private static String snippet(String text, Set<String> queryTerms) {
    if (text == null || text.isEmpty()) {
      return "";
    }
    String lower = text.toLowerCase();
    int hit = -1;
    for (String term : queryTerms) {
      int idx = indexOfWord(lower, term);
      if (idx >= 0 && (hit < 0 || idx < hit)) {
        hit = idx;
      }
    }
    // If no term occurs in the body (for example, it appears only in the title), the snippet
    // starts at the beginning of the text.
    int center = hit >= 0 ? hit : 0;
    int start = Math.max(0, center - SNIPPET_RADIUS);
    int end = Math.min(text.length(), center + SNIPPET_RADIUS);
    // Moves the start past the next space so the snippet does not open mid-word, but only if that
    // space lies inside the window.
    if (start > 0) {
      int sp = text.indexOf(' ', start);
      if (sp >= 0 && sp < end) {
        start = sp + 1;
      }
    }
    // Likewise pulls the end back to the last space so the snippet does not cut a word.
    if (end < text.length()) {
      int sp = text.lastIndexOf(' ', end);
      if (sp > start) {
        end = sp;
      }
    }
    String window = text.substring(start, end).trim();
    if (start > 0) {
      window = "\u2026" + window;
    }
    if (end < text.length()) {
      window = window + "\u2026";
    }
    return window;
  }

  private static int indexOfWord(String lower, String term) {
    int from = 0;
    // Finds whole-word matches only. After a match inside a longer word, the search resumes one
    // character later, so "log" skips "catalog" and finds a later standalone "log".
    while (from <= lower.length() - term.length()) {
      int idx = lower.indexOf(term, from);
      if (idx < 0) {
        return -1;
      }
      boolean leftOk = idx == 0 || !Character.isLetterOrDigit(lower.charAt(idx - 1));
      int after = idx + term.length();
      boolean rightOk = after >= lower.length() || !Character.isLetterOrDigit(lower.charAt(after));
      if (leftOk && rightOk) {
        return idx;
      }
      from = idx + 1;
    }
    return -1;
  }

  private static final class Scored {
    final Doc doc;
    final double score;

    Scored(Doc doc, double score) {
      this.doc = doc;
      this.score = score;
    }
  }
}
