package com.dalvinia.trainer.asm.assistant.client;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * The AI Assistant settings: the provider, its credentials (an API key, or an
 * AWS region with optional access keys) and the model, one set per provider.
 *
 * <p>The preference page stores them in {@value #SETTINGS_FILE_NAME} in the
 * preferences folder ({@link SystemProperties#getPreferencesFileLocation()});
 * a Java system property of the same name overrides each of them.</p>
 */
public final class AiProviderSettings {

    public static final String SETTINGS_FILE_NAME = "ai_assistant.properties";

    /** The provider: a {@link ModelProfile.ProviderKind} name. */
    public static final String KEY_PROVIDER = "AsmAssistant.provider";

    public static final String KEY_ANTHROPIC_API_KEY = "AsmAssistant.anthropic.apiKey";

    public static final String KEY_ANTHROPIC_MODEL = "AsmAssistant.anthropic.model";

    public static final String KEY_OPENAI_API_KEY = "AsmAssistant.openai.apiKey";

    public static final String KEY_OPENAI_MODEL = "AsmAssistant.openai.model";

    public static final String KEY_BEDROCK_REGION = "AsmAssistant.bedrock.region";

    public static final String KEY_BEDROCK_ACCESS_KEY = "AsmAssistant.bedrock.accessKey";

    public static final String KEY_BEDROCK_SECRET_KEY = "AsmAssistant.bedrock.secretKey";

    public static final String KEY_BEDROCK_MODEL = "AsmAssistant.bedrock.model";

    private final ModelProfile.ProviderKind kind;
    private final String apiKey;
    private final String region;
    private final String accessKey;
    private final String secretKey;
    private final String modelId;

    /**
     * @param kind      the provider, or null if none is chosen
     * @param apiKey    the API key (Anthropic, OpenAI); may be blank
     * @param region    the AWS region (Bedrock); may be blank
     * @param accessKey the AWS access key id (Bedrock); blank = default credential chain
     * @param secretKey the AWS secret access key (Bedrock)
     * @param modelId   the model; may be blank
     */
    public AiProviderSettings(ModelProfile.ProviderKind kind, String apiKey, String region,
            String accessKey, String secretKey, String modelId) {
        this.kind = kind;
        this.apiKey = trimToNull(apiKey);
        this.region = trimToNull(region);
        this.accessKey = trimToNull(accessKey);
        this.secretKey = trimToNull(secretKey);
        this.modelId = trimToNull(modelId);
    }

    /**
     * @return the settings of the configured provider; its kind is null if no
     *         supported provider is configured.
     */
    public static AiProviderSettings load() {
        Properties stored = readFile();
        return load(parseKind(get(stored, KEY_PROVIDER)), stored);
    }

    /**
     * @param kind a provider
     * @return the settings stored for that provider, whether or not it is the
     *         configured one.
     */
    public static AiProviderSettings load(ModelProfile.ProviderKind kind) {
        return load(kind, readFile());
    }

    private static AiProviderSettings load(ModelProfile.ProviderKind kind, Properties stored) {
        if (kind == null) {
            return new AiProviderSettings(null, null, null, null, null, null);
        }
        switch (kind) {
            case ANTHROPIC_MESSAGES:
                return new AiProviderSettings(kind, get(stored, KEY_ANTHROPIC_API_KEY), null, null, null,
                        get(stored, KEY_ANTHROPIC_MODEL));
            case OPENAI_RESPONSES:
                return new AiProviderSettings(kind, get(stored, KEY_OPENAI_API_KEY), null, null, null,
                        get(stored, KEY_OPENAI_MODEL));
            case BEDROCK_CONVERSE:
                return new AiProviderSettings(kind, null, get(stored, KEY_BEDROCK_REGION),
                        get(stored, KEY_BEDROCK_ACCESS_KEY), get(stored, KEY_BEDROCK_SECRET_KEY),
                        get(stored, KEY_BEDROCK_MODEL));
            default:
                Debug.log.out("AiProviderSettings.load() - provider " + kind + " is not supported");
                return new AiProviderSettings(null, null, null, null, null, null);
        }
    }

    /**
     * Saves these settings as the configured provider's, keeping the settings
     * stored for the other providers.
     */
    public void store() throws IOException {
        if (kind == null) {
            throw new IllegalStateException("AiProviderSettings.store() - no provider chosen");
        }
        Properties stored = readFile();
        stored.setProperty(KEY_PROVIDER, kind.name());
        switch (kind) {
            case ANTHROPIC_MESSAGES:
                put(stored, KEY_ANTHROPIC_API_KEY, apiKey);
                put(stored, KEY_ANTHROPIC_MODEL, modelId);
                break;
            case OPENAI_RESPONSES:
                put(stored, KEY_OPENAI_API_KEY, apiKey);
                put(stored, KEY_OPENAI_MODEL, modelId);
                break;
            case BEDROCK_CONVERSE:
                put(stored, KEY_BEDROCK_REGION, region);
                put(stored, KEY_BEDROCK_ACCESS_KEY, accessKey);
                put(stored, KEY_BEDROCK_SECRET_KEY, secretKey);
                put(stored, KEY_BEDROCK_MODEL, modelId);
                break;
            default:
                throw new IllegalStateException("AiProviderSettings.store() - provider " + kind + " is not supported");
        }
        File file = getSettingsFile();
        File folder = file.getParentFile();
        if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("AiProviderSettings.store() - unable to create " + folder);
        }
        try (OutputStream out = new FileOutputStream(file)) {
            stored.store(out, "AI Assistant settings");
        }
    }

    /**
     * @return true if a provider is chosen and has its credentials: an API key
     *         for Anthropic and OpenAI, a region for Bedrock.
     */
    public boolean isComplete() {
        if (kind == null) {
            return false;
        }
        if (kind == ModelProfile.ProviderKind.BEDROCK_CONVERSE) {
            return region != null;
        }
        return apiKey != null;
    }

    public ModelProfile.ProviderKind getKind() {
        return kind;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getRegion() {
        return region;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * @return the chosen model, or null if none is chosen.
     */
    public String getModelId() {
        return modelId;
    }

    /**
     * @return the file the settings are stored in.
     */
    private static File getSettingsFile() {
        return new File(SystemProperties.getPreferencesFileLocation(), SETTINGS_FILE_NAME);
    }

    /**
     * @param value a stored provider name, e.g. {@code BEDROCK_CONVERSE}
     * @return the provider, or null if the value names none.
     */
    private static ModelProfile.ProviderKind parseKind(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        try {
            return ModelProfile.ProviderKind.valueOf(value.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            Debug.log.out("AiProviderSettings.parseKind() - unknown provider '" + value + "'");
            return null;
        }
    }

    private static String get(Properties stored, String key) {
        String value = trimToNull(System.getProperty(key));
        return value != null ? value : trimToNull(stored.getProperty(key));
    }

    private static void put(Properties stored, String key, String value) {
        if (value == null) {
            stored.remove(key);
        } else {
            stored.setProperty(key, value);
        }
    }

    private static Properties readFile() {
        Properties stored = new Properties();
        File file = getSettingsFile();
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                stored.load(in);
            } catch (IOException | IllegalArgumentException e) {
                Debug.log.out("AiProviderSettings.readFile() - unable to read " + file, e);
            }
        }
        return stored;
    }

    private static String trimToNull(String value) {
        if (value == null) {
            return null;
        }
        String trimmed = value.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }
}
