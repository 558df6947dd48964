package com.dalvinia.trainer.asm.assistant.report;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Versioned wrapper for AI-generated report output.
 *
 * <p>This class carries an explicit format version and format type alongside the payload so that
 * different payload types can be stored and read back.</p>
 */
public final class AiReportEnvelope implements Serializable {

  /**
   * Stored envelopes are read back with Java serialization, so changing this value makes
   * previously encoded bytes fail to decode with an InvalidClassException.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Only ofMarkdownWithCharts uses this value. ofV1 always writes 1 and ofHtml always writes 2, so
   * the version and the format type move together.
   */
  public static final int CURRENT_FORMAT_VERSION = 3;

  /** Report draft format (v1): the {@link ReportDraft} itself, with its sections and charts. */
  public static final String FORMAT_REPORT_DRAFT_V1 = "REPORT_DRAFT_V1";

  /** HTML string report format. */
  public static final String FORMAT_HTML_STRING_V1 = "HTML_STRING_V1";

  /** Report format (v3) with Markdown + chart images. */
  public static final String FORMAT_MARKDOWN_WITH_CHARTS_V1 = "MARKDOWN_WITH_CHARTS_V1";

  /** Classes that may appear in the serialized form of an envelope. */
  private static final Set<String> DECODABLE_CLASS_NAMES =
      new HashSet<>(
          Arrays.asList(
              "com.dalvinia.trainer.asm.assistant.report.AiReportEnvelope",
              "com.dalvinia.trainer.asm.assistant.report.AiReportEnvelope$MarkdownWithCharts",
              String.class.getName(),
              HashMap.class.getName(),
              byte[].class.getName(),
              // v1: the report draft and what it holds
              "com.dalvinia.trainer.asm.assistant.report.ReportDraft",
              "com.dalvinia.trainer.asm.assistant.report.ReportDraft$LifecycleState",
              "com.dalvinia.trainer.asm.assistant.report.ReportConfiguration",
              "com.dalvinia.trainer.asm.assistant.report.ReportData",
              "com.dalvinia.trainer.asm.assistant.report.ReportData$TimePoint",
              "com.dalvinia.trainer.asm.assistant.report.ReportData$UserLevelPoint",
              "com.dalvinia.trainer.asm.assistant.report.ReportData$PageMetric",
              "com.dalvinia.trainer.asm.assistant.report.ReportData$TransactionMetric",
              "com.dalvinia.trainer.asm.assistant.report.ReportData$ErrorCategory",
              "com.dalvinia.trainer.asm.assistant.report.ReportData$ServerMetric",
              "com.dalvinia.trainer.asm.assistant.report.ReportData$CapacityResult",
              "com.dalvinia.trainer.asm.assistant.report.AnalysisWindow",
              "com.dalvinia.trainer.asm.assistant.report.AnalysisWindow$DetectionMethod",
              "com.dalvinia.trainer.asm.assistant.report.SectionContent",
              "com.dalvinia.trainer.asm.assistant.report.SectionContent$Status",
              "com.dalvinia.trainer.asm.assistant.report.ContentBlock",
              "com.dalvinia.trainer.asm.assistant.report.ContentBlock$Tier",
              Enum.class.getName(),
              Boolean.class.getName(),
              "java.util.ArrayList",
              "java.util.LinkedHashMap",
              "java.util.Collections$EmptyList",
              "java.util.Collections$UnmodifiableList",
              "java.util.Collections$UnmodifiableCollection"));

  /**
   * Objects built through the constructor always have a positive version, a non-empty type and a
   * non-null payload.
   */
  private final int _formatVersion;
  private final String _formatType;
  private final Serializable _payload;

  /**
   * Serializable payload for the v3 report format.
   */
  public static final class MarkdownWithCharts implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String _markdown;
    /**
     * This is declared as a concrete HashMap so that the serialized form only contains HashMap,
     * String and byte[], all of which are in DECODABLE_CLASS_NAMES.
     */
    private final HashMap<String, byte[]> _chartBytes;

    /**
     * Optional HTML preview generated from Markdown.
     */
    private final String _htmlPreview;

    /**
     * Null text arguments become "". Chart entries are copied into a new HashMap, so the caller's
     * map class never reaches the serialized form. That matters because a class not listed in
     * DECODABLE_CLASS_NAMES would make decode fail.
     */
    public MarkdownWithCharts(String markdown, Map<String, byte[]> chartBytes, String htmlPreview) {
      _markdown = (markdown != null) ? markdown : "";
      _chartBytes = new HashMap<>();
      if (chartBytes != null) {
        _chartBytes.putAll(chartBytes);
      }
      _htmlPreview = (htmlPreview != null) ? htmlPreview : "";
    }

    public String getMarkdown() {
      return _markdown;
    }

    public Map<String, byte[]> getChartBytes() {
      // The view is read-only, but the byte arrays it returns are the ones held by this payload.
      return Collections.unmodifiableMap(_chartBytes);
    }

    public String getHtmlPreview() {
      return _htmlPreview;
    }
  }

  /**
   * The version and type are not checked against each other here, so any positive version may be
   * paired with any non-empty type.
   */
  public AiReportEnvelope(int formatVersion, String formatType, Serializable payload) {
    if (formatVersion <= 0) {
      throw new IllegalArgumentException("formatVersion must be positive");
    }
    if (formatType == null || formatType.isEmpty()) {
      throw new IllegalArgumentException("formatType must not be null or empty");
    }
    if (payload == null) {
      throw new IllegalArgumentException("payload must not be null");
    }
    _formatVersion = formatVersion;
    _formatType = formatType;
    _payload = payload;
  }

  /**
   * Wraps a report draft (v1), so that it can be stored and shown again as it was.
   */
  public static AiReportEnvelope ofV1(ReportDraft draft) {
    return new AiReportEnvelope(1, FORMAT_REPORT_DRAFT_V1, draft);
  }

  public static AiReportEnvelope ofHtml(String html) {
    // A null html becomes "", which keeps the payload non-null so the constructor does not throw.
    return new AiReportEnvelope(2, FORMAT_HTML_STRING_V1, (html != null) ? html : "");
  }

  public static AiReportEnvelope ofMarkdownWithCharts(
      String markdown, Map<String, byte[]> chartBytes, String htmlPreview) {
    return new AiReportEnvelope(
        CURRENT_FORMAT_VERSION,
        FORMAT_MARKDOWN_WITH_CHARTS_V1,
        new MarkdownWithCharts(markdown, chartBytes, htmlPreview));
  }

  /**
   * Returns the payload as a report draft (v1).
   *
   * <p>This method fails fast when the envelope does not contain the expected payload type.</p>
   */
  public ReportDraft asReportDraft() {
    // Both the type tag and the runtime class must match. A REPORT_DRAFT_V1 tag wrapping some
    // other class is rejected instead of failing with a ClassCastException.
    if (!FORMAT_REPORT_DRAFT_V1.equals(_formatType) || !(_payload instanceof ReportDraft)) {
      throw new IllegalStateException(
          "Envelope is not a ReportDraft payload: "
              + "version="
              + _formatVersion
              + " type="
              + _formatType
              + " payloadClass="
              + ((_payload != null) ? _payload.getClass().getName() : "null"));
    }
    return (ReportDraft) _payload;
  }

  public MarkdownWithCharts asMarkdownWithCharts() {
    if (!FORMAT_MARKDOWN_WITH_CHARTS_V1.equals(_formatType) || !(_payload instanceof MarkdownWithCharts)) {
      throw new IllegalStateException(
          "Envelope is not a MarkdownWithCharts payload: "
              + "version="
              + _formatVersion
              + " type="
              + _formatType
              + " payloadClass="
              + ((_payload != null) ? _payload.getClass().getName() : "null"));
    }
    return (MarkdownWithCharts) _payload;
  }

  public int getFormatVersion() {
    return _formatVersion;
  }

  public String getFormatType() {
    return _formatType;
  }

  public Serializable getPayload() {
    return _payload;
  }

  /**
   * Returns the payload as an HTML string.
   *
   * <p>This method fails fast when the envelope does not contain the expected payload type.</p>
   */
  public String asHtmlString() {
    if (!FORMAT_HTML_STRING_V1.equals(_formatType) || !(_payload instanceof String)) {
      throw new IllegalStateException(
          "Envelope is not an HTML string: "
              + "version="
              + _formatVersion
              + " type="
              + _formatType
              + " payloadClass="
              + ((_payload != null) ? _payload.getClass().getName() : "null"));
    }
    return (String) _payload;
  }

  /**
   * Renders this envelope to an HTML representation.
   *
   * <p>For HTML payloads, returns the stored HTML string. For Markdown+charts payloads (v3),
   * returns the stored HTML preview.</p>
   *
   * <p>Returns {@code null} when the payload type is unknown or invalid.</p>
   */
  public String renderToHtml() {
    // The two checks match the ones in asHtmlString and asMarkdownWithCharts. Envelopes of type
    // REPORT_DRAFT_V1 fall through to null.
    if (FORMAT_HTML_STRING_V1.equals(_formatType) && (_payload instanceof String)) {
      return (String) _payload;
    }

    if (FORMAT_MARKDOWN_WITH_CHARTS_V1.equals(_formatType) && (_payload instanceof MarkdownWithCharts)) {
      final MarkdownWithCharts md = (MarkdownWithCharts) _payload;
      return md.getHtmlPreview();
    }

    return null;
  }

  /**
   * Serializes the envelope to bytes using Java native serialization.
   *
   * @param envelope envelope to serialize
   * @return byte array containing the serialized envelope, or null if envelope is null
   * @throws IOException if serialization fails
   */
  public static byte[] encode(AiReportEnvelope envelope) throws IOException {
    // A null envelope gives null, mirroring decode, which turns null or empty bytes back into
    // null.
    if (envelope == null) {
      return null;
    }
    // 8192 is only the starting capacity; the buffer grows as needed.
    final ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
    final ObjectOutputStream oos = new ObjectOutputStream(baos);
    try {
      oos.writeObject(envelope);
      oos.flush();
    } finally {
      // Closing the object stream also closes the ByteArrayOutputStream. toByteArray still works
      // after that, because closing a ByteArrayOutputStream has no effect.
      oos.close();
    }
    return baos.toByteArray();
  }

  /**
   * Deserializes an envelope from bytes using Java native serialization.
   *
   * @param bytes serialized envelope bytes
   * @return decoded envelope, or null if bytes is null or empty
   * @throws IOException if deserialization fails or the decoded object is not an envelope
   * @throws ClassNotFoundException if a serialized class cannot be found
   */
  public static AiReportEnvelope decode(byte[] bytes) throws IOException, ClassNotFoundException {
    // Null or empty input gives null rather than an EOFException from the stream header read.
    if ((bytes == null) || (bytes.length == 0)) {
      return null;
    }
    final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
    final ObjectInputStream ois = new ObjectInputStream(bais) {
      @Override
      protected Class<?> resolveClass(java.io.ObjectStreamClass desc) throws IOException, ClassNotFoundException {
        // Only the classes that make up an envelope are accepted. Resolve the class with this
        // class's loader first; if that fails, fall back to the default behavior.
        if (!DECODABLE_CLASS_NAMES.contains(desc.getName())) {
          // The name is checked before any class is loaded. Any new class reachable from a
          // payload, including nested types, collection types and enums, must be added to
          // DECODABLE_CLASS_NAMES, or stored envelopes containing it fail to decode.
          throw new InvalidClassException(desc.getName(), "Unexpected class in report envelope data");
        }
        try {
          // Passing false means the class is loaded without running its static initializers.
          return Class.forName(desc.getName(), false, AiReportEnvelope.class.getClassLoader());
        } catch (ClassNotFoundException e) {
          return super.resolveClass(desc);
        }
      }
    };
    try {
      final Object o = ois.readObject();
      // This check only applies to the top-level object. The payload's type is checked later by
      // the as... accessors.
      if (!(o instanceof AiReportEnvelope)) {
        throw new IOException(
            "Decoded payload is not an AiReportEnvelope: "
                + ((o != null) ? o.getClass().getName() : "null"));
      }
      return (AiReportEnvelope) o;
    } finally {
      ois.close();
    }
  }
}
