/*
 * Holds the configuration used to detect field assignments: it reads ignore lists, field-name
 * equivalency rules and detector rule files from a preference folder, and builds and caches the
 * lists of assignment and configuration detectors. loadDetectors creates the detector lists lazily
 * on first use. The set and override methods can also install them directly, and loadDetectors
 * then leaves them in place. getConfigurationDetector joins the configuration detectors and the
 * assignment detectors into one composite. getParserConfiguration registers every assignment
 * detector that is also a string parser. A flag fixed at construction decides whether a bad
 * configuration file throws or is only logged.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import com.aldelix.net.StreamUtils;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.trainer.playback.fields.CustomConfigurationRules;
import com.dalvinia.trainer.playback.fields.CustomFieldConfigurationRule;
import com.dalvinia.trainer.playback.fields.asm2.soap.ReferenceDigestConfigurator;
import com.dalvinia.trainer.playback.fields.asm2.soap.SignatureValueAssignmentDetector;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.dalvinia.trainer.playback.fields.parsers.StringParser;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

public class FieldAssignmentDetectorContext {

    /**
     * Name of the default preference subfolder; when a test folder is given, it is also joined to
     * the system configuration location.
     */
    public static final String DEFAULT_CONFIG_FOLDER = "dfc";

    /**
     * Uses the default folder in lenient mode, so configuration file errors are logged rather than
     * thrown.
     */
    public FieldAssignmentDetectorContext() {
        this(new PreferenceFolder(DEFAULT_CONFIG_FOLDER), true);
    }

    /**
     * Strict mode: every configuration file error becomes a RuntimeException.
     */
    public FieldAssignmentDetectorContext(PreferenceFolder prefs) {
        this(prefs, false);
    }

    /**
     * Pairs the test folder with the default folder under the system configuration location, and
     * through the one-argument constructor runs in strict mode.
     */
    public FieldAssignmentDetectorContext(File testfolder) {
        this(new PreferenceFolder(
                testfolder,
                new File(SystemProperties.getConfigFileLocation(), DEFAULT_CONFIG_FOLDER)));
    }

    private FieldAssignmentDetectorContext(PreferenceFolder prefs, boolean graceful_failures) {
        // A null folder is refused here, so later uses of _prefs need no null check.
        if (prefs == null) throw new NullPointerException();
        _prefs = prefs;
        _graceful_failures = graceful_failures;
    }

    /**
     * Reads strings line by line to a set of strings.
     */
    public void loadIgnoreSet(PreferenceFile file, Set<String> s) {
        // A file with no source leaves the set unchanged, which callers see as an empty list.
        URL source = file.getSource();
        if (source == null) {
            return;
        }

        try {
            // Reads UTF-8 text with a 2048-character buffer. Errors while opening reach the outer
            // handler. Errors while reading reach the inner one, which can also report the line
            // where reading stopped.
            LineNumberReader lnr = new LineNumberReader(
                    StreamUtils.openTextStream(source.openConnection(), DEFAULT_CHARSET),
                    2048);
            try {
                String next_name;
                // Each line is added as read, blank lines included; because the target is a set, a
                // line repeated in the file counts once.
                while (((next_name = lnr.readLine()) != null)) {
                    s.add(next_name);
                }
            } catch (IOException ex) {
                Debug.log.out("Error reading ignore list " + source + " on line " + lnr.getLineNumber(), ex);
                // In lenient mode the lines read so far stay in the set; in strict mode this
                // throws, after the finally block closes the reader.
                configFileError(source, ex);
            } finally {
                lnr.close();
            }
        } catch (IOException ex) {
            Debug.log.out("Error reading ignore list " + source, ex);
            configFileError(source, ex);
        }
    }

    /**
     * Writes each string on its own line.  Closes the output stream.
     */
    public void saveIgnoreSet(PreferenceFile file, Set<String> ignored) throws IOException {
        // An empty set deletes a removable file instead of writing it. If the file is not
        // removable or the deletion fails, an empty file is written instead.
        if (ignored.isEmpty() && file.isRemovable() && file.deleteDestination()) {
            return;
        }
        BufferedWriter out = new BufferedWriter(new OutputStreamWriter(file.openDestination(), DEFAULT_CHARSET));
        try {
            // Lines come out in the set's iteration order, so a HashSet gives no fixed order in
            // the file.
            for (String s: ignored) {
                out.write(s);
                out.newLine();
            }
        } finally {
            out.close();
        }
    }

    public Set<String> getIgnoredFieldNames() {
        return getIgnoreSet(IGNORED_FIELD_NAMES_FILE);
    }

    public Set<String> getIgnoredFieldValues() {
        return getIgnoreSet(IGNORED_FIELD_VALUES_FILE);
    }

    /**
     * Reads the file afresh into a new set on every call; nothing is cached, so edits to the file
     * show on the next call.
     */
    private Set<String> getIgnoreSet(String filename) {
        Set<String> s = new HashSet<String>();
        loadIgnoreSet(getPreferenceFile(filename), s);
        return s;
    }

    public FieldNameEquivalencyContext.Equivalency getEquivalencyContext(String family) {
        // A null family yields null without loading the rules.
        if (family == null) return null;
        return getEquivalencyContext().getEquivalencyFamily(family);
    }

    public FieldNameEquivalencyContext getEquivalencyContext() {
        // The context is stored before loading. If loading fails in lenient mode, the context as
        // the failed load left it stays cached, and the file is not read again.
        if (_field_name_equivs == null) {
            _field_name_equivs = new FieldNameEquivalencyContext();
            try {
                // This reader uses the platform default charset, the same as the writer in
                // saveEquivalencyContext.
                _field_name_equivs.loadRules(new InputStreamReader(getPreferenceFile(FIELD_NAME_EQUIVALENCY_FILE).openSource()));
            } catch (FileNotFoundException ignored) {
                // do nothing.  A missing file has no rules to load
            } catch (IOException ex) {
                configFileError(FIELD_NAME_EQUIVALENCY_FILE, ex);
            }
        }
        return _field_name_equivs;
    }

    public void saveEquivalencyContext() {
        // Nothing is written unless the rules were loaded in this instance, so an unused context
        // never overwrites the file.
        if (_field_name_equivs != null) {
            try {
                OutputStream d = getPreferenceFile(FIELD_NAME_EQUIVALENCY_FILE).openDestination();
                Writer w = new OutputStreamWriter(d);
                _field_name_equivs.storeRules(w);
                // The writer is flushed before the stream is closed, because closing d directly
                // would drop characters still buffered in the writer.
                w.flush();
                d.close();
            } catch (IOException ex) {
                configFileError(FIELD_NAME_EQUIVALENCY_FILE, ex);
            }
        }
    }

    public PreferenceFile getPreferenceFile(String file_name) {
        return _prefs.getPreferenceFile(file_name);
    }

    /**
     * Creates a unique preference file (using default file extension) inside
     * the preference folder.
     *
     * @param name_hint will be included in the name of the file
     */
    public PreferenceFile createPreferenceFile(String name_hint) throws IOException {
        // Uses the same extension that getCustomDetectors lists, so a file created here is read as
        // a detector rule file the next time detectors are loaded.
        return _prefs.createUniqueFile(name_hint, ".properties");
    }

    private FieldAssignmentDetector getAssignmentDetector() {
        if (_assignment_detectors == null) {
            loadDetectors();
        }
        // Zero detectors give null. A single detector is returned bare only in strict mode; in
        // lenient mode that case falls through the switch and is wrapped in a composite built with
        // the lenient flag.
        switch (_assignment_detectors.size()) {
            case 0: return null;
            case 1:
                if (!_graceful_failures) {
                    return _assignment_detectors.get(0);
                }
        }
        return new CompositeFieldAssignmentDetector(_assignment_detectors, _graceful_failures);
    }

    public FieldConfigurationDetector getConfigurationDetector() {
        return getConfigurationDetector(null);
    }

    /**
     * Returns new instances on each call. They are appended after any custom detectors, so custom
     * ones come first in the list.
     */
    private static FieldAssignmentDetector[] getDefaultAssignmentDetectors() {
        return new FieldAssignmentDetector[] {
                new FormFieldValueDetector(),
                new QueryFieldValueDetector(),
                new PathSegmentVariableDetector(),
                new BearerTokenFieldDetector(),
                new SignatureValueAssignmentDetector()
        };
    }

    /**
     * Returns the live internal list that the context uses for assignment detectors.
     *
     * Do not make any modifications to this list unless you want to permanently
     * replace changing the assignment detectors.
     */
    public List<FieldAssignmentDetector> peekAssignmentDetectorList() {
        // May trigger loadDetectors, which reads every rule file. After overrideAssignmentDetector
        // with a detector, the list is a singleton list that rejects changes.
        if (_assignment_detectors == null) {
            loadDetectors();
        }
        return _assignment_detectors;
    }

    /**
     * Returns an unmodifiable list of assignment detectors currently configured.
     */
    public List<FieldAssignmentDetector> getAssignmentDetectorList() {
        return Collections.unmodifiableList(peekAssignmentDetectorList());
    }

    /**
     * Returns collection of all configuration files in the preference file
     * folder.
     */
    public Collection<PreferenceFile> getCustomDetectors() {
        return _prefs.listFiles(".properties");
    }


    public FieldConfigurationDetector getConfigurationDetector(HTTPTestCase testcase) {
        // Only a null configuration list triggers loading here. If only the assignment list is
        // still null, getAssignmentDetector on the next line loads it.
        if (_configuration_detectors == null) {
            loadDetectors();
        }
        // The test case is passed along, but the body of getAssignmentDetector(HTTPTestCase) does
        // not read it.
        final FieldAssignmentDetector assignmentdetector = getAssignmentDetector(testcase);
        Collection<? extends FieldConfigurationDetector> configdetectors = _configuration_detectors;

        if (assignmentdetector != null) {
            // Works on a copy so the stored configuration list is not changed; the
            // assignment-based detector is appended after every configuration detector.
            List<FieldConfigurationDetector> detectors = new ArrayList<FieldConfigurationDetector>(configdetectors.size() + 2);
            detectors.addAll(configdetectors);
            detectors.add(new FieldConfigurationViaAssignmentDetector(assignmentdetector));
            configdetectors = detectors;
        }

        // With no assignment detectors, the composite holds only the configuration detectors.
        return new CompositeFieldConfigurationDetector(configdetectors, _graceful_failures);
    }
    public FieldAssignmentDetector getAssignmentDetector(HTTPTestCase testcase) {
        if (_assignment_detectors == null) {
            loadDetectors();
        }
        // Same choice as the private overload: none gives null, one detector in strict mode is
        // returned bare, and anything else gets a composite.
        switch (_assignment_detectors.size()) {
            case 0: return null;
            case 1:
                if (!_graceful_failures) {
                    return _assignment_detectors.get(0);
                }
        }
        return new CompositeFieldAssignmentDetector(_assignment_detectors, _graceful_failures);
    }

    /**
     * Generates field assignment detectors based on a set of properties.
     *
     * This is meant for internal use by {@link #loadDetectors()}.  It is public
     * to facilitate packaging code together.
     *
     * The kind of detector created is chosen by the "detector" property.  If
     * no detector type matches, the returned collection is empty.
     *
     * @param props Properties of the detector.
     * @param context context configuration to interpret the detector
     * @return Collection of new rules resulting from processing the properties.
     */
    public static Collection<CustomFieldConfigurationRule> loadDetector(Properties props, FieldAssignmentDetectorContext context) throws RuntimeException {
        final String detector_type = props.getProperty("detector");
        Collection<CustomFieldConfigurationRule> fads = new ArrayList<CustomFieldConfigurationRule>();

        // Types are tested in this fixed order and only the first match is used, so one branch at
        // most adds rules.
        if (CookieDetector.isDetectorType(detector_type)) {
            fads.add(new CookieDetector(props));

        } else if (HeaderToHeaderDetector.isDetectorType(detector_type)) {
            fads.add(new HeaderToHeaderDetector(props));

        } else if (StringDelimitedDetector.isDetectorType(detector_type)) {
            fads.add(new StringDelimitedDetector(props));

        } else if (VariableDelimitedDetector.isDetectorType(detector_type)) {
            fads.add(new VariableDelimitedDetector(props));

        } else if (RegExAssignmentDetector.isDetectorType(detector_type)) {
            fads.add(new RegExAssignmentDetector(props, context));

        } else if (StickyRegExAssignmentDetector.isDetectorType(detector_type)) {
            fads.add(new StickyRegExAssignmentDetector(props, context));

        } else if (DynamicPathSegmentDetector.isDetectorType(detector_type)) {
            fads.add(new DynamicPathSegmentDetector(props));

        } else if (NamelessQueryParameterRedirectDetector.isDetectorType(detector_type)) {
            fads.add(new NamelessQueryParameterRedirectDetector(props));

        } else if (FindXMLTagByNameAndAttributesDetector.isDetectorType(detector_type)) {
            // This type yields two rules from the same properties, built first with the flag true
            // and then with it false.
            fads.add(FindXMLTagByNameAndAttributesDetector.makeDetector(
                    true, props, context));
            fads.add(FindXMLTagByNameAndAttributesDetector.makeDetector(
                    false, props, context));

        } else if (DynamicRegExAssignmentDetector.isDetectorType(detector_type)) {
            fads.add(new DynamicRegExAssignmentDetector(props));
        }
        // For an unknown type, loadDetectors adds nothing from that file and reports no error.
        return fads;
    }

    public void setCustomAssignmentDetectors(FieldAssignmentDetector... detectors) {
        setCustomAssignmentDetectors(Arrays.asList(detectors));
    }

    public void setCustomAssignmentDetectors(Collection<? extends FieldAssignmentDetector> detectors) {
        // Replaces the whole assignment list with the given detectors followed by fresh defaults.
        // The configuration list and a cached parser configuration are untouched. Because the
        // field is now non-null, loadDetectors will not rebuild it from rule files.
        FieldAssignmentDetector[] def_detectors = getDefaultAssignmentDetectors();
        _assignment_detectors = new ArrayList<FieldAssignmentDetector>(detectors.size() + def_detectors.length);
        _assignment_detectors.addAll(detectors);
        Collections.addAll(_assignment_detectors, def_detectors);
    }

    /**
     * Removes all configured assignment detectors and replaces them with a single detector.
     * The set of configuration detectors is left unchanged.
     * Do not call this method unless you know what you are doing.
     *
     * @param detector
     */
    public void overrideAssignmentDetector(FieldAssignmentDetector detector) {
        if (detector == null) {
            // Null clears the list, so the next access reloads it from the preference folder
            // together with the defaults.
            _assignment_detectors = null;
        } else {
            // Only this detector is used; the defaults are not added.
            _assignment_detectors = Collections.singletonList(detector);
        }
    }

    /**
     * Overrides FieldConfigurationDetectors.
     *
     * @param detectors
     */
    public void overrideCustomConfigurationDetectors(FieldConfigurationDetector... detectors) {
        List<FieldConfigurationDetector> customdetectors = null;
        // A null array becomes a null list, which makes the next access reload the configuration
        // detectors.
        if (detectors != null) {
            customdetectors = Arrays.asList(detectors);
        }
        overrideCustomConfigurationDetectors(customdetectors);
    }

    public void overrideCustomConfigurationDetectors(Collection<? extends FieldConfigurationDetector> detectors) {
        // The collection is kept by reference, not copied; getConfigurationDetector starts from it
        // each time.
        _configuration_detectors = detectors;
    }

    public void overrideCustomConfigurationDetector(FieldConfigurationDetector detector) {
        if (detector == null) {
            _configuration_detectors = null;
        } else {
            _configuration_detectors = Collections.singletonList(detector);
        }
    }

    private void configFileError(Object source, Exception ex) {
        String message = "Error in configuration file " + source;
        // Strict mode throws, which ends the caller's loop or load; lenient mode only logs, and
        // the caller carries on.
        if (!_graceful_failures) {
            throw new RuntimeException(message, ex);
        }
        Debug.log.out(message, ex);
    }

    /**
     * Loads rules from preferences.  Calls {@link #loadDetector(java.util.Properties, com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext)}
     * to handle each custom properties file.
     */
    private void loadDetectors() {
        // Only lists that are still null are rebuilt. A null local marks a list that was set
        // through the set or override methods and is left as it is.
        List<FieldAssignmentDetector> assignment_detectors = null;
        if (_assignment_detectors == null) {
            assignment_detectors = new ArrayList<FieldAssignmentDetector>();
        }
        List<FieldConfigurationDetector> configuration_detectors = null;
        if (_configuration_detectors == null) {
            configuration_detectors = new ArrayList<FieldConfigurationDetector>();
            // Built-in configuration detectors come first, then the rules parsed from the
            // dynamically named fields file.
            configuration_detectors.add(new FieldConfigurationMonitor());
            configuration_detectors.add(new ExternallyConfiguredFieldDetector());
            configuration_detectors.add(new ReferenceDigestConfigurator());
            try {
                configuration_detectors.addAll(DynamicallyNamedField.parseConfiguration(_prefs.getPreferenceFile(DYNAMICALLY_NAMED_FIELDS_FILE), _graceful_failures));
            } catch (Exception ex) {
                configFileError(DYNAMICALLY_NAMED_FIELDS_FILE, ex);
            }
            // Stored now, but the same list object keeps receiving custom rules in the loop below.
            _configuration_detectors = configuration_detectors;
        }

        Collection<PreferenceFile> files = getCustomDetectors();
        // One defaults object is shared by all files, and only detector.name changes per file,
        // derived from the file's source.
        Properties default_props = CustomConfigurationRules.createDefaultRuleProperties(null);

        for (PreferenceFile file : files) {
            Exception last_exception = null;
            URL source = file.getSource();

            try
            {
                default_props.setProperty("detector.name",
                        CustomConfigurationRules.getDefaultDetectorName(source));
                // The file's own keys override the defaults, and a key the file lacks is looked up
                // in default_props.
                Properties props = new Properties(default_props);
                InputStream in = source.openStream();
                props.load(in);
                in.close();
                Collection<CustomFieldConfigurationRule> fads = loadDetector(props, this);
                // A rule can implement both interfaces. It then goes into each list being built,
                // and into neither if both lists were already set.
                for (CustomFieldConfigurationRule fad: fads) {
                    if (assignment_detectors != null
                          && fad instanceof FieldAssignmentDetector) {
                        assignment_detectors.add((FieldAssignmentDetector) fad);
                    }
                    if (configuration_detectors != null
                          && fad instanceof FieldConfigurationDetector) {
                        configuration_detectors.add((FieldConfigurationDetector) fad);
                    }
                }
            } catch (IllegalArgumentException iae) {
                // Argument errors are logged with their message only, other errors with their
                // trace. All three then go to configFileError, so in lenient mode a bad file is
                // skipped and the loop moves on.
                Debug.log.out("Error in properties file " + source + ": " + iae.getMessage());
                last_exception = iae;
            } catch (RuntimeException re) {
                Debug.log.out("Failed to initialize configuration file " + source, re);
                last_exception = re;
            } catch (IOException e) {
                Debug.log.out("Could not load properties file " + source, e);
                last_exception = e;
            }

            if (last_exception != null) {
                configFileError(source, last_exception);
            }
        }
        if (assignment_detectors != null) {
            // Defaults are added after all custom rules, so custom detectors come before them in
            // the list.
            Collections.addAll(assignment_detectors, getDefaultAssignmentDetectors());
            _assignment_detectors = assignment_detectors;
        }
        if (configuration_detectors != null) {
            _configuration_detectors = configuration_detectors;
        }
    }

    /**
     * Forgets the detectors loaded and loads them again from the preference
     * folder, so that rule files added, changed or removed take effect.
     */
    public void reloadDetectors() {
        _assignment_detectors = null;
        _configuration_detectors = null;
        // Cleared too, because it is built from the assignment detectors that also parse strings.
        _parser_config = null;
        loadDetectors();
    }

    public ParserRegistryConfiguration getParserConfiguration() {
        if (_parser_config == null) {
            // Built once. setCustomAssignmentDetectors and the override methods do not clear it,
            // only reloadDetectors does, so it reflects the assignment list as it was at the first
            // call.
            _parser_config = new ParserRegistryConfiguration(_prefs, _graceful_failures);
            // Reading the list can trigger loadDetectors; each assignment detector that is also a
            // StringParser is registered.
            for (Object detector: peekAssignmentDetectorList()) {
                if (detector instanceof StringParser) {
                    _parser_config.addParser((StringParser) detector);
                }
            }
        }
        return _parser_config;
    }

    private final PreferenceFolder _prefs;
    /**
     * Lenient-mode flag, fixed at construction. configFileError reads it, and it is passed on to
     * the composites and the parser configuration.
     */
    private final boolean _graceful_failures;
    private FieldNameEquivalencyContext _field_name_equivs;
    /**
     * Null until loaded or set, and null again after overrideAssignmentDetector(null) or
     * reloadDetectors.
     */
    private List<FieldAssignmentDetector> _assignment_detectors;
    /**
     * May be a caller's own collection or a singleton list; null means it is loaded from
     * preferences on next use.
     */
    private Collection<? extends FieldConfigurationDetector> _configuration_detectors;
    private ParserRegistryConfiguration _parser_config;

    public static final String IGNORED_FIELD_NAMES_FILE = "ignored_field_names.txt";
    public static final String IGNORED_FIELD_VALUES_FILE = "ignored_field_values.txt";
    public static final String DYNAMICALLY_NAMED_FIELDS_FILE = "DynamicFieldNames.txt";
    public static final String FIELD_NAME_EQUIVALENCY_FILE = "FieldNameEquivalency.txt";
    /**
     * Used only for the ignore lists; the equivalency file uses the platform default charset.
     */
    private static final String DEFAULT_CHARSET = "UTF-8";

}
