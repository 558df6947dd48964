package com.dalvinia.trainer.asm.assistant.regression.scorecard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Removes credentials from free text before it is written to a scorecard: the providers' API keys
 * and AWS keys as the runner's environment holds them, and anything shaped like a credential
 * (provider key prefixes, AWS access key ids, {@code Authorization} / {@code x-api-key} header
 * values, {@code key=value} pairs naming a key, secret, token or password). Each is replaced by
 * {@link #REDACTED}.
 */
public final class CredentialRedactor {

  /** Replacement for a redacted credential. */
  public static final String REDACTED = "[REDACTED]";

  /** Environment variables whose values are credentials of the providers the runner uses. */
  private static final List<String> CREDENTIAL_ENV_VARS = Arrays.asList(
      "ANTHROPIC_API_KEY",
      "OPENAI_API_KEY",
      "AWS_ACCESS_KEY_ID",
      "AWS_SECRET_ACCESS_KEY",
      "AWS_SESSION_TOKEN");

  /** Values shaped like a credential wherever they appear. */
  private static final Pattern[] CREDENTIAL_VALUES = {
      Pattern.compile("\\bsk-[A-Za-z0-9_-]{16,}"),
      Pattern.compile("\\b(?:AKIA|ASIA)[A-Z0-9]{16}\\b"),
  };

  /** Credentials after a name that announces one; group 1 is kept, the rest is redacted. */
  private static final Pattern[] NAMED_CREDENTIALS = {
      Pattern.compile("(?i)(\\bbearer\\s+)[A-Za-z0-9._~+/=-]+"),
      Pattern.compile("(?i)(\\b(?:authorization|x-api-key|api-key)\\s*:\\s*)[^\\s,;]+"),
      Pattern.compile("(?i)(\\b[A-Za-z_-]*(?:api[_-]?key|access[_-]?key(?:[_-]?id)?|secret(?:[_-]?access)?[_-]?key|secret|token|password|passwd)\\b\"?\\s*[=:]\\s*\"?)[^\\s\",;&]+"),
  };

  private final List<String> knownSecrets = new ArrayList<String>();

  /** A redactor that also removes the credential values of the runner's environment. */
  public CredentialRedactor() {
    for (String name : CREDENTIAL_ENV_VARS) {
      String value = System.getenv(name);
      if (value != null && value.trim().length() >= 8) {
        knownSecrets.add(value.trim());
      }
    }
  }

  /** Returns {@code text} with every credential replaced by {@link #REDACTED}; null stays null. */
  public String redact(String text) {
    if (text == null || text.isEmpty()) {
      return text;
    }
    String out = text;
    for (String secret : knownSecrets) {
      out = out.replace(secret, REDACTED);
    }
    for (Pattern p : CREDENTIAL_VALUES) {
      out = p.matcher(out).replaceAll(Matcher.quoteReplacement(REDACTED));
    }
    for (Pattern p : NAMED_CREDENTIALS) {
      out = p.matcher(out).replaceAll("$1" + Matcher.quoteReplacement(REDACTED));
    }
    return out;
  }
}
