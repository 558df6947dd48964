/*
 * Holds one recorded HTTP exchange (request, response, timing metrics and error) along with the
 * filters, extractors, validators and post-processors attached to it, and turns the request plus
 * its filters into a RequestDataSource. getRequestDataSource reads a FilterMap, which is built
 * lazily from the request and filter list. It splices start-line, header and body filter targets
 * into byte-backed data sources, then rewires the Content-Length, Cookie, Host and authentication
 * headers, and caches the result until it is cleared. Most collections are created on first
 * access, and the filter map has to be reset whenever the filters or the request change.
 * Deserialization repairs actor lists and defaults so that saved objects load in a consistent
 * state.
 */
package com.dalvinia.net.http;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.ArrayUtils;
import com.aldelix.util.ByteArrayUtils;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.TransactionDurationGoal;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorList;
import com.dalvinia.net.http.auth.HttpAuthenticationType;
import com.dalvinia.net.http.extractor.AbstractCookieExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.filter.CookieFilter;
import com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter;
import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.net.http.filter.DynamicContentLengthFilter;
import com.dalvinia.net.http.filter.FilterMap;
import com.dalvinia.net.http.filter.FilterTarget;
import com.dalvinia.net.http.filter.HeaderValueConstantFilter;
import com.dalvinia.net.http.filter.HeaderValueFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.InvalidFilterConfiguration;
import com.dalvinia.net.http.filter.ProxifyStartLineFilter;
import com.dalvinia.net.http.naming.HttpTitleExtractors;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.processor.TransactionProcessorList;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.CookieHeaderDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceRemovalContext;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementContext;
import com.dalvinia.trainer.playback.datasource2.Http;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.datasource2.url.BaseUrlDataSource;
import com.dalvinia.trainer.playback.datasource2.url.HostHeaderSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.trainer.playback.datasource2.url.UrlDataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Serializable: the transient filter map is dropped on write and rebuilt on demand, and readObject
 * normalizes the other fields after default reading.
 */
public class HttpTransaction
implements Serializable {
    public HttpTransaction() {
    }

    /**
     * Derives a transaction from an existing one. The new test id is the original's transaction
     * id, and parser preferences go through the ParserPreferences constructor, while both goal
     * objects are shared by reference. Filters, extractors, validators and post-processors are not
     * carried over; they start empty when first requested.
     */
    public HttpTransaction(HttpTransaction original, HttpRequest request, boolean is_secure) {
        this.setRequest(request);
        this.setSecure(is_secure);
        this.setTestId(original.getTransactionId());
        this.setParserPreferences(new ParserPreferences(original.getParserPreferences()));
        this._goal = original.getDurationGoal();
        this._failure_goal = original.getFailureRateGoal();
    }

    public HttpRequest getRequest() {
        return this._request;
    }

    public void setRequest(HttpRequest request) {
        this._request = request;
    }

    public HttpResponse getResponse() {
        return this._response;
    }

    public void setResponse(HttpResponse response) {
        this._response = response;
    }

    /**
     * Creates metrics on first access. estimateDuration reads the field directly, so it still
     * returns 0 until this getter or setMetrics has set it.
     */
    public HttpTransactionMetrics getMetrics() {
        if (this._metrics == null) {
            this._metrics = new HttpTransactionMetrics();
        }
        return this._metrics;
    }

    public void setMetrics(HttpTransactionMetrics metrics) {
        this._metrics = metrics;
    }

    /**
     * Returns null rather than an empty list when nothing is set. The list is a read-only view
     * over the stored array, not a snapshot of it.
     */
    public synchronized List<HttpTransaction> getInterceptedTransactions() {
        if (this._intercepted_transactions == null) {
            return null;
        }
        return Collections.unmodifiableList(Arrays.asList(this._intercepted_transactions));
    }

    /**
     * A null argument clears the value. An array holding a null element is rejected, and the
     * message gives the index of the first null found. The varargs array itself is stored, so the
     * caller's array backs the list that the getter returns.
     */
    public synchronized void setInterceptedTransactions(HttpTransaction ... txns) {
        int nidx;
        if (txns != null && (nidx = ArrayUtils.indexOf(txns, null)) >= 0) {
            throw new IllegalArgumentException("null transaction at index " + nidx);
        }
        this._intercepted_transactions = txns;
    }

    /**
     * The lazily created list is given this transaction as parent, which readObject checks for.
     */
    public HttpFilterList getFilters() {
        if (this._filters == null) {
            this._filters = new HttpFilterList(this);
        }
        return this._filters;
    }

    public void setFilters(HttpFilterList filters) {
        this._filters = filters;
        // The filter map is derived from the filter list, so it is dropped here and rebuilt by the
        // next getFilterMap.
        this._filter_map = null;
    }

    public HttpExtractorList getExtractors() {
        if (this._extractors == null) {
            this._extractors = new HttpExtractorList();
        }
        return this._extractors;
    }

    public void setExtractors(HttpExtractorList extractors) {
        this._extractors = extractors;
    }

    public HttpValidatorList getValidators() {
        if (this._validators == null) {
            this._validators = new HttpValidatorList();
        }
        return this._validators;
    }

    public void setValidators(HttpValidatorList validators) {
        this._validators = validators;
    }

    public TransactionProcessorList getPostProcessors() {
        if (this._post_processors == null) {
            this._post_processors = new TransactionProcessorList();
        }
        return this._post_processors;
    }

    /**
     * Package-private, unlike the other list setters.
     */
    void setPostProcessors(TransactionProcessorList processors) {
        this._post_processors = processors;
    }

    public com.aldelix.util.Error getError() {
        return this._error;
    }

    public void setError(com.aldelix.util.Error error) {
        this._error = error;
    }

    /**
     * Double-checked locking: the volatile field lets the unsynchronized fast path see a fully
     * built map, and the second check inside the lock stops two threads from both building one.
     * The map is built from the _request and _filters fields directly, not through their getters.
     */
    public FilterMap getFilterMap() throws InvalidFilterConfiguration {
        if (this._filter_map == null) {
            synchronized (this) {
                if (this._filter_map == null) {
                    this._filter_map = new FilterMap(this._request, this._filters);
                }
            }
        }
        return this._filter_map;
    }

    /**
     * Returns the current map without building it, so the result may be null.
     */
    public FilterMap peekFilterMap() {
        return this._filter_map;
    }

    /**
     * Needed after the request or filters are changed in place, because nothing else rebuilds a
     * cached map.
     */
    public void resetFilterMap() {
        this._filter_map = null;
    }

    public boolean isSecure() {
        return this._secure;
    }

    public void setSecure(boolean secure) {
        this._secure = secure;
    }

    public void setTitle(String title) {
        this._title = title;
    }

    public String getTitle() {
        return this._title;
    }

    public String extractTitle(boolean is_web_page) {
        return HttpTitleExtractors.getTitleExtractor().extractTitle(this, is_web_page);
    }

    /**
     * Returns _testId, the value set by setTestId and by the copy constructor.
     */
    public int getTransactionId() {
        return this._testId;
    }

    public void setTestId(int id) {
        this._testId = id;
    }

    /**
     * Scales the recorded timings to a new link speed. The request part uses the request duration
     * and size, and the response part uses the response duration plus time to first byte with the
     * response size. The result is rounded to a long and is 0 when no metrics exist.
     */
    public long estimateDuration(double speed, double recorded_speed) {
        if (this._metrics == null) {
            return 0L;
        }
        double est_duration = HttpTransaction.adjustDuration(this._metrics.getRequestDuration(), this._metrics.getRequestSize(), speed, recorded_speed);
        est_duration += HttpTransaction.adjustDuration(this._metrics.getResponseDuration() + this._metrics.getTimeToFirstByte(), this._metrics.getResponseSize(), speed, recorded_speed);
        return Math.round(est_duration);
    }

    /**
     * Splits a recorded duration into transit time at recorded_speed and leftover server time,
     * then recomputes transit at the new speed. Example: size 1000, recorded_speed 8000 gives
     * transit 1000; with original 1500 the server time is 500; at speed 16000 transit becomes 500,
     * so the result is 1000. When transit alone exceeds the recorded duration, the server time is
     * clamped to 0 rather than going negative.
     */
    private static double adjustDuration(double original_duration, long size, double speed, double recorded_speed) {
        double server_time;
        double transit_time = 8000.0 * (double)size / recorded_speed;
        if (transit_time >= original_duration) {
            server_time = 0.0;
        } else {
            server_time = original_duration - transit_time;
        }
        transit_time = 8000.0 * (double)size / speed;
        return transit_time + server_time;
    }

    /**
     * An undefined value is logged and replaced by the shared empty NO_DEPENDANCIES array, so
     * callers never receive null.
     */
    public int[] getPrerequisiteTransactionIndicies() {
        if (this._prerequisite_transaction_indicies == null) {
            Debug.log.out("HttpTransaction.getPrerequisiteTransactionIndicies() - prerequisites undefined, assuming none");
            this.setPrerequisiteTransactionIndicies(NO_DEPENDANCIES);
        }
        return this._prerequisite_transaction_indicies;
    }

    public void setPrerequisiteTransactionIndicies(int[] indicies) {
        this._prerequisite_transaction_indicies = indicies;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Default reading must come first so that the checks below see the stored fields.
        in.defaultReadObject();
        // Actor cleanup runs before the parent check; its getFilters call creates an empty
        // parented list if none was stored.
        this.cleanupActors();
        // A filter list whose parent is not this transaction is rewrapped in a new list parented
        // here.
        if (this.getFilters().getParent() != this) {
            this._filters = new HttpFilterList(this, this._filters);
        }
        // Missing and empty arrays both collapse to the shared constant.
        if (this._prerequisite_transaction_indicies == null || this._prerequisite_transaction_indicies.length == 0) {
            this._prerequisite_transaction_indicies = NO_DEPENDANCIES;
        }
        // When this system property is on, the stored request source is discarded and
        // getRequestDataSource rebuilds it from the request and filters.
        if (SystemProperties.getInstance().isClearDatasourcesOnOpenEnabled()) {
            Debug.log.out("  Clearing _request_source on deserialization");
            this._request_source = null;
        }
    }

    public TransactionDurationGoal getDurationGoal() {
        return this._goal;
    }

    public void setDurationGoal(TransactionDurationGoal goal) {
        this._goal = goal;
    }

    public FailureRateGoal getFailureRateGoal() {
        return this._failure_goal;
    }

    public void setFailureRateGoal(FailureRateGoal goal) {
        this._failure_goal = goal;
    }

    /**
     * Walks backwards so that removing index i does not shift the indices still to be visited.
     * Null entries are removed, and actors whose tag is one of LEGACY_VIEW_TAGS keep their place
     * but have the tag set to null.
     */
    private static void cleanupActors(ActorList<? extends Actor> actors) {
        for (int i = actors.size() - 1; i >= 0; --i) {
            Actor actor = actors.get(i);
            if (actor == null) {
                actors.removeActor(i);
                continue;
            }
            if (!LEGACY_VIEW_TAGS.contains(actor.getTag())) continue;
            actor.setTag(null);
        }
    }

    /**
     * Cleans filters, validators and extractors in turn; each getter creates its list if it is
     * missing.
     */
    private void cleanupActors() {
        HttpExtractorList extractors;
        HttpTransaction.cleanupActors(this.getFilters());
        HttpTransaction.cleanupActors(this.getValidators());
        HttpTransaction.cleanupActors(extractors = this.getExtractors());
        // cookie extractors that are also processors are moved to the post-processors
        for (int i = extractors.size() - 1; i >= 0; --i) {
            HttpExtractor ex = extractors.get(i);
            // Only extractors that are both types are moved. Because the loop runs backwards, they
            // are appended to the post-processors in reverse of their extractor order.
            if (!(ex instanceof AbstractCookieExtractor) || !(ex instanceof TransactionProcessor)) continue;
            this.getPostProcessors().addProcessor((TransactionProcessor)ex);
            extractors.removeExtractor(i);
        }
    }

    /**
     * Null is rejected here; clearRequestDataSource is the way to drop the cached source.
     */
    public synchronized void setRequestDataSource(RequestDataSource source) {
        if (source == null) {
            throw new NullPointerException("source");
        }
        this._request_source = source;
    }

    public synchronized RequestDataSource peekRequestDataSource() {
        return this._request_source;
    }

    public synchronized void clearRequestDataSource() {
        this._request_source = null;
    }

    /**
     * Builds a request source from the recorded bytes without applying any filters or header
     * rewiring, and does not cache it; getRequestDataSource is the filtered, cached counterpart.
     * The initializer for recorded bytes backs the byte regions, while the automatic one backs the
     * URL and the final request source.
     */
    public synchronized RequestDataSource generateRawRequestDataSource() {
        DataSourceInitializer recorded_init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
        DataSourceInitializer auto_source_initializer = DataSourceInitializer.createAutomaticContext();
        BaseUrlDataSource url_source = new BaseUrlDataSource(auto_source_initializer, recorded_init, this.getRequest());
        RequestLine requestline = this._request.getRequestLine();
        // The start-line region includes its line terminators, so the rebuilt line keeps its
        // recorded ending.
        PartitionableDataSource<Http> start_line = ByteArrayDataSource.createFromByteArray(recorded_init, requestline.peekBytes(), 0, requestline.getLengthWithLineTerminators());
        boolean writeproxied = requestline.isProxified();
        RequestLineUrlPathSource reqline_path_source = new RequestLineUrlPathSource(auto_source_initializer, url_source, writeproxied);
        HeaderSet header_set = this._request.getHeaders();
        PartitionableDataSource<Http> headers = ByteArrayDataSource.createFromByteArray(recorded_init, header_set.peekBytes(), 0, header_set.getLength());
        // Only the URL span of the start line is replaced; the method, version and terminators
        // stay as recorded bytes.
        start_line = start_line.replaceRegion(requestline.getUrlStart(), requestline.getUrlLength(), reqline_path_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
        MessageBody req_body = this._request.getBody();
        byte[] body_data;
        PartitionableDataSource<Http> bodysource;
        // An absent or zero-length body both become a source over the shared empty array.
        if (req_body != null && req_body.getLength() > 0) {
            body_data = req_body.peekBytes();
            bodysource = ByteArrayDataSource.createFromByteArray(recorded_init, body_data, 0, req_body.getLength());
        } else {
            body_data = ByteArrayUtils.EMPTY_DATA;
            bodysource = new ByteArrayDataSource<Http>(recorded_init, body_data);
        }
        return new RequestDataSource(auto_source_initializer, url_source, start_line, headers, bodysource);
    }

    /**
     * Built once and cached in _request_source until cleared, reset or dropped on load. Filters
     * are applied in the order start line, headers, body, and the fixed header rewiring comes
     * last.
     */
    public synchronized RequestDataSource getRequestDataSource() {
        if (this._request_source == null) {
            DataSourceInitializer recorded_init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded);
            DataSourceInitializer auto_source_initializer = DataSourceInitializer.createAutomaticContext();
            // Recorded bytes, the automatic top-level sources and the preconfigured sources added
            // by the header rewiring each get their own initializer.
            DataSourceInitializer preconfigure_init = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Preconfigured);
            UrlDataSource url_source = new BaseUrlDataSource(auto_source_initializer, recorded_init, this.getRequest());
            RequestLine requestline = this._request.getRequestLine();
            boolean writeproxied = requestline.isProxified();
            try {
                // Target group 0 is used for the start line.
                FilterTarget[] filter_targets = this.getFilterMap().getFilterTargets(0);
                if (filter_targets != null && filter_targets.length > 0) {
                    for (FilterTarget target : filter_targets) {
                        // These two filters set no region; they only switch whether the rewritten
                        // start line is written in proxied form, and a later one in the list
                        // overrides an earlier one.
                        if (target._filter instanceof ProxifyStartLineFilter) {
                            writeproxied = true;
                            continue;
                        }
                        if (target._filter instanceof DeProxyifyStartLineFilter) {
                            writeproxied = false;
                            continue;
                        }
                        PartitionableDataSource<Http> path_region_source = (PartitionableDataSource<Http>)url_source.getPathSource();
                        int pathoffset;
                        // Filter offsets count from the start of the request line, while the path
                        // source counts from the start of the path. That start is the host-port
                        // end for a proxied line, and the URL start otherwise. Example: a filter
                        // at offset 20 with the path starting at 4 is placed at offset 16 of the
                        // path source.
                        if (requestline.isProxified()) {
                            pathoffset = requestline.getUrl().getMap().getHostPortEnd();
                        } else {
                            pathoffset = requestline.getUrlStart();
                        }
                        // The new path source replaces the old one inside url_source, so each
                        // later filter works on the already modified URL.
                        url_source = (UrlDataSource)AbstractDataSource.replaceReference(url_source, path_region_source, path_region_source.replaceRegion(target._offset - pathoffset, target._length, target._filter.convertToDataSource(requestline.peekBytes(), target._offset, target._length), DataSourceReplacementConflictHandler.INSERT_AFTER));
                    }
                }
            }
            catch (InvalidFilterConfiguration ex) {
                // start line filters are skipped when the configuration is invalid
            }
            // The start line is built after the filter loop, so its URL region reads the final
            // url_source, including the host changes made below through the same reference.
            PartitionableDataSource<Http> start_line = ByteArrayDataSource.createFromByteArray(recorded_init, requestline.peekBytes(), 0, requestline.getLengthWithLineTerminators());
            RequestLineUrlPathSource reqline_path_source = new RequestLineUrlPathSource(preconfigure_init, url_source, writeproxied);
            start_line = start_line.replaceRegion(requestline.getUrlStart(), requestline.getUrlLength(), reqline_path_source, DataSourceReplacementConflictHandler.REPLACE_ALL);
            HeaderSet header_set = this._request.getHeaders();
            PartitionableDataSource<Http> headers = ByteArrayDataSource.createFromByteArray(recorded_init, header_set.peekBytes(), 0, header_set.getLength());
            HeaderSetMap map = header_set.getMap();
            try {
                // Target group 1 holds header filters, whose offsets are relative to the header
                // block bytes.
                FilterTarget[] filter_targets = this.getFilterMap().getFilterTargets(1);
                if (filter_targets != null) {
                    for (FilterTarget target : filter_targets) {
                        // Cookie, Content-Length and de-proxy Host filters are not spliced here;
                        // the first two headers are rebuilt by the loop further down. Constant
                        // header filters tagged DefaultFilterApplicator are skipped as well.
                        if (target._filter instanceof CookieFilter || target._filter instanceof DynamicContentLengthFilter || target._filter instanceof DeProxyifyHostHeaderFilter || target._filter instanceof HeaderValueConstantFilter && "DefaultFilterApplicator".equals(target._filter.getTag())) continue;
                        DataSource<Http> header_source = target._filter.convertToDataSource(this._request.getHeaders().peekBytes(), target._offset, target._length);
                        // Host header filters are redirected into the URL's host address instead
                        // of the header bytes. The Host value is later replaced by a
                        // HostHeaderSource over url_source, so the filter still reaches the
                        // header, and it reaches the URL too.
                        if (target._filter instanceof HeaderValueFilter && header_set.getHeaderType(((HeaderValueFilter)target._filter).getHeaderIndex()).equals(HeaderID.HOST)) {
                            url_source = (UrlDataSource)AbstractDataSource.replaceReference(url_source, url_source.getHostAddressSource(), header_source);
                            continue;
                        }
                        if (target._filter instanceof HeaderValueConstantFilter && ((HeaderValueConstantFilter)target._filter).getHeaderID().equals(HeaderID.HOST)) {
                            url_source = (UrlDataSource)AbstractDataSource.replaceReference(url_source, url_source.getHostAddressSource(), header_source);
                            continue;
                        }
                        // Other header filters are spliced into the header bytes at their own
                        // offsets.
                        headers = headers.replaceRegion(target._offset, target._length, header_source, DataSourceReplacementConflictHandler.INSERT_AFTER);
                    }
                }
            }
            catch (InvalidFilterConfiguration ex) {
                // header filters are skipped when the configuration is invalid
            }
            MessageBody req_body = this._request.getBody();
            byte[] body_data;
            PartitionableDataSource<Http> bodysource;
            // An absent or zero-length body gives an empty source, and the filters below still run
            // against the empty array.
            if (req_body != null && req_body.getLength() > 0) {
                body_data = req_body.peekBytes();
                bodysource = ByteArrayDataSource.createFromByteArray(recorded_init, body_data, 0, req_body.getLength());
            } else {
                body_data = ByteArrayUtils.EMPTY_DATA;
                bodysource = new ByteArrayDataSource<Http>(recorded_init, body_data);
            }
            try {
                // Target group 2 holds body filters, with offsets relative to the body bytes.
                FilterTarget[] filter_targets = this.getFilterMap().getFilterTargets(2);
                if (filter_targets != null) {
                    for (FilterTarget target : filter_targets) {
                        DataSource<Http> source = target._filter.convertToDataSource(body_data, target._offset, target._length);
                        bodysource = bodysource.replaceRegion(target._offset, target._length, source, DataSourceReplacementConflictHandler.INSERT_AFTER);
                    }
                }
            }
            catch (InvalidFilterConfiguration ex) {
                // body filters are skipped when the configuration is invalid
            }
            // After filtering, each header is rewired by type. Content-Length and Host replace
            // only the value span (vstart, vlength), while Cookie and the two authentication
            // headers replace the whole header (hstart, hlength).
            for (int header = 0; header < header_set.getNumberHeaders(); ++header) {
                int vstart = header_set.getHeaderValueStart(header);
                int vlength = header_set.getHeaderValueLength(header);
                int hstart = map.getHeaderStartIndex(header);
                int hlength = map.getHeaderLength(header);
                HeaderID id = header_set.getHeaderType(header);
                if (HeaderID.CONTENT_LENGTH.equals(id)) {
                    // When the body source is a ConstantDataSource, the recorded Content-Length
                    // bytes are left unchanged.
                    if (bodysource instanceof ConstantDataSource) continue;
                    // The value becomes the body source passed through ByteLengthTransform, so it
                    // is derived from the body source rather than copied from the recorded digits.
                    headers = headers.replaceRegion(vstart, vlength, new TransformedDataSource(preconfigure_init, bodysource, ByteLengthTransform.INSTANCE), DataSourceReplacementConflictHandler.REPLACE_ALL);
                    continue;
                }
                if (HeaderID.COOKIE.equals(id)) {
                    // The cookie source is given the header index and url_source, so the whole
                    // header is produced from them.
                    headers = headers.replaceRegion(hstart, hlength, new CookieHeaderDataSource(preconfigure_init, header, url_source), DataSourceReplacementConflictHandler.REPLACE_ALL);
                    continue;
                }
                if (HeaderID.HOST.equals(id)) {
                    headers = headers.replaceRegion(vstart, vlength, new HostHeaderSource(preconfigure_init, url_source), DataSourceReplacementConflictHandler.REPLACE_ALL);
                    continue;
                }
                // Proxy and server authentication headers each get a source tied to their
                // authentication type, and every other header stays as recorded.
                if (HttpAuthenticationType.PROXY.request_header.equals(id)) {
                    headers = headers.replaceRegion(hstart, hlength, new AuthenticationDataSource(preconfigure_init, HttpAuthenticationType.PROXY), DataSourceReplacementConflictHandler.REPLACE_ALL);
                    continue;
                }
                if (!HttpAuthenticationType.SERVER.request_header.equals(id)) continue;
                headers = headers.replaceRegion(hstart, hlength, new AuthenticationDataSource(preconfigure_init, HttpAuthenticationType.SERVER), DataSourceReplacementConflictHandler.REPLACE_ALL);
            }
            // The URL source is passed to the request alongside the three parts, so the Host and
            // Cookie sources and the start line all share it.
            this._request_source = new RequestDataSource(auto_source_initializer, url_source, start_line, headers, bodysource);
        }
        return this._request_source;
    }

    /**
     * Created with defaults on first access.
     */
    public ParserPreferences getParserPreferences() {
        if (this._parser_preferences == null) {
            this._parser_preferences = new ParserPreferences();
        }
        return this._parser_preferences;
    }

    public void setParserPreferences(ParserPreferences prefs) {
        this._parser_preferences = prefs;
    }

    /**
     * Empties the lists in place instead of replacing them, so holders of the list objects see
     * them empty. Request, response, metrics and goals are untouched, and the cached source and
     * filter map are dropped so that both are rebuilt.
     */
    public void resetAllContent() {
        this._request_source = null;
        if (this._filters != null) {
            this._filters.removeAllFilters();
        }
        this._filter_map = null;
        if (this._validators != null) {
            this._validators.removeAll();
        }
        if (this._extractors != null) {
            this._extractors.removeAllExtractors();
        }
        if (this._post_processors != null) {
            this._post_processors.removeAll();
        }
    }

    @Deprecated
    public void downgradeToLite() {
        // Builds and caches the request source first if needed.
        RequestDataSource reqsource = this.getRequestDataSource();
        reqsource = (RequestDataSource)reqsource.replaceReferences(new DataSourceReplacementContext<>(new DataSourceReplacementContext.ReplacementFilter(){

            @Override
            public DataSource map(DataSource orig, DataSourceReplacementContext context) {
                // Sources that DataSourceAnalyzer reports as specifically pro-authored map to
                // null; every other source is kept as it is.
                if (DataSourceAnalyzer.isSpecificallyProAuthored(orig)) {
                    return null;
                }
                return orig;
            }
        }, DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED, new DataSourceRemovalContext(this.getRequest())));
        this._request_source = reqsource;
        // The filter map is cleared right after the filters change, because it is derived from
        // them.
        HttpTransaction.removeProActors(this._filters);
        this._filter_map = null;
        HttpTransaction.removeProActors(this._validators);
        HttpTransaction.removeProActors(this._extractors);
        HttpTransaction.removeProActors(this._post_processors);
    }

    @Deprecated
    public boolean hasProContent() {
        // Evaluation short-circuits at the first hit. Because the request source is checked first,
        // calling this builds and caches it when absent.
        return DataSourceAnalyzer.isProAuthored(this.getRequestDataSource()) || HttpTransaction.hasProActor(this._filters) || HttpTransaction.hasProActor(this._validators) || HttpTransaction.hasProActor(this._extractors) || HttpTransaction.hasProActor(this._post_processors);
    }

    /**
     * Also builds and caches the request source if it is absent.
     */
    public boolean hasDataSourceAuthor(Object author) {
        return DataSourceAnalyzer.isAuthoredBy(this.getRequestDataSource(), author);
    }

    @Deprecated
    private static boolean hasProActor(ActorList<?> actors) {
        // A list that was never created counts as having no pro actors.
        if (actors == null) {
            return false;
        }
        for (int i = actors.size() - 1; i >= 0; --i) {
            Actor a = actors.get(i);
            if (a == null || !a.isPro()) continue;
            return true;
        }
        return false;
    }

    @Deprecated
    private static void removeProActors(ActorList<?> actors) {
        if (actors == null) {
            return;
        }
        for (int i = actors.size() - 1; i >= 0; --i) {
            Actor a = actors.get(i);
            // Null entries are removed together with actors whose isPro() is true.
            if (a != null && !a.isPro()) continue;
            actors.removeActor(i);
        }
    }

    /**
     * A plain flag that this class stores and returns but never reads itself.
     */
    public void setFilteredByHostname(boolean x) {
        this._is_filtered_by_hostname = x;
    }

    public boolean getFilteredByHostname() {
        return this._is_filtered_by_hostname;
    }

    private HttpRequest _request;
    private HttpResponse _response;
    private HttpTransactionMetrics _metrics;
    private HttpFilterList _filters;
    private HttpExtractorList _extractors;
    private HttpValidatorList _validators;
    private TransactionProcessorList _post_processors = null;
    private ParserPreferences _parser_preferences;
    private com.aldelix.util.Error _error;
    private boolean _secure = false;
    private TransactionDurationGoal _goal = null;
    private FailureRateGoal _failure_goal = null;
    private boolean _is_filtered_by_hostname = false;
    /**
     * Transient and volatile: never written out, and safe for the unsynchronized check in
     * getFilterMap.
     */
    private transient volatile FilterMap _filter_map;
    /**
     * Serialized with the object, but readObject may clear it depending on a system property.
     */
    private RequestDataSource _request_source;
    private String _title = null;
    private HttpTransaction[] _intercepted_transactions = null;
    /**
     * Indices of other transactions; readObject replaces null or empty arrays with
     * NO_DEPENDANCIES.
     */
    private int[] _prerequisite_transaction_indicies;
    static final long serialVersionUID = 4956285712956494376L;
    /**
     * Tags that cleanupActors clears from actors when the object is deserialized.
     */
    private static final Collection<String> LEGACY_VIEW_TAGS = Arrays.asList("FieldEditDialogTag", "ActorsView");
    /**
     * Localized text wrapped in angle brackets, resolved once when the class loads.
     */
    public static final String PAGE_TITLE = "<" + TextFactory.getText("HttpTransaction.page.title") + ">";
    private int _testId = 0;
    /**
     * A single shared empty array that is returned for every transaction without prerequisites.
     */
    public static final int[] NO_DEPENDANCIES = new int[0];
}
