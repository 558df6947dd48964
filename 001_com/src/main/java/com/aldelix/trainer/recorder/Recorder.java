/*
 * Runs a local recording proxy: two WebProxyServer instances, one plain and one SSL, listen on
 * configured ports and share one NetworkContext and one intercept list. Connection handlers report
 * each transaction's lifecycle to this object, which keeps per-transaction timing entries in a
 * shared list and, when a response completes, passes the entry to a background
 * TransactionProcessor queue. The queue thread renumbers titles, groups transactions into web
 * pages and appends them to the test case. setRecording switches recording on and off; stopping
 * hands the queue to a RecorderStopper thread that drains it before notifying listeners. A static
 * instance is built by initialize(), which is meant to run before getInstance().
 */
package com.aldelix.trainer.recorder;

import com.aldelix.browser.Browser;
import com.aldelix.browser.BrowserLaunchIntercept;
import com.aldelix.browser.BrowserProxySettings;
import com.aldelix.net.TransactionTimingInfo;
import com.aldelix.net.WebPage;
import com.aldelix.net.WebPageGrouper;
import com.aldelix.net.ssl.CredentialsGenerator;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.TestcaseFactory;
import com.aldelix.trainer.model.TestcaseFactoryListener;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionFactory;
import com.dalvinia.net.http.MultiProtocolServer;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.proxy.InvalidProxyConfigurationException;
import com.dalvinia.net.http.proxy.ProxyActivityListener;
import com.dalvinia.net.http.proxy.ProxyActivityMonitor;
import com.dalvinia.net.http.proxy.ProxyAddressFactoryFactory;
import com.dalvinia.net.http.proxy.ProxyConfigurationChangeListener;
import com.dalvinia.net.http.proxy.ProxyConfigurationManager;
import com.dalvinia.net.http.server.proxy.FileDownloadIntercept;
import com.dalvinia.net.http.server.proxy.HostPassThroughIntercept;
import com.dalvinia.net.http.server.proxy.ProxyIntercept;
import com.dalvinia.net.http.server.proxy.WebProxyListener;
import com.dalvinia.net.http.server.proxy.WebProxyServer;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.SavedSslConnectionPreferences;
import com.dalvinia.trainer.playback.SslConnectionPreferences;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.threads.ThreadUtils;
import com.dalvinia.util.usage.SessionLog;
import com.dalvinia.util.usage.UsageLoggingManager;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 *  Intercepts HTTP/S traffic while recording.
 * <P>
 *  This class manages listening/proxying, and builds list of transactions.
 *
 */
public class Recorder implements ProxyConfigurationChangeListener, ConnectionListener, TransactionListener, ProxyActivityListener, MultiProtocolServer, TestcaseFactory, iRecorder
{
    /**
     * Replaced by a new HTTPConnectionMonitor on every init() call, so a caller holding an earlier
     * result of getMonitor() may be looking at an instance the recorder no longer uses.
     */
    private iConnectionMonitor _monitor;
    /**
     * Creates no proxy servers, so the port getters return -1; methods that use both proxies
     * without a null check, such as addConnectionListener, need the other constructor.
     */
    public Recorder()
    {
        _networkContext = new NetworkContext();
        _networkContext.setProxyCalculator(null, null); //disable proxy chaining
        _monitor = new HTTPConnectionMonitor();

    }
    /**
     *  Creates a new instance of Recorder
     *  @param port the local port number to listen on to intercept requests
     *  @param sslPort the local port number to listen on to intercept requests
     *  @param nc the NetworkContext to use to connect to remote servers, or null to use new instance with no proxy calculator
     */
    public Recorder(int port, int sslPort, NetworkContext nc) throws Exception
    {
        // A caller-supplied context is used exactly as given; only the default context gets the
        // recording SSL connection preferences.
        if(nc == null )
        {
            nc = new NetworkContext();
            nc.setProxyCalculator(null, null); //disable proxy chaining
            nc.setSslConnectionPreferences( SslConnectionPreferences.RECORDING_CONNECTION_PREFERENCES );
        }
        // The new Exception is only passed to the log so the call stack is recorded; nothing is
        // thrown.
        if(nc.getProxyAuthenticationStateFactory() != null)
            Debug.log.out("Recorder.<init> - recorder configured with context for transparent authentication.", new Exception());
        _networkContext = nc;
        this._iPort=port;
        this._iSSLPort=sslPort;
        // The servers must exist before the next line, because addServerConnectionListener uses
        // both proxies without null checks.
        initializeProxyServers();
        addServerConnectionListener(this);

        SystemProperties props = SystemProperties.getInstance();
        // Both servers were built with this same _interceptList object, so each intercept
        // registered here applies to plain and SSL traffic alike. setupPorts clears the list and
        // registers this same sequence again, so the two places must change together.
        _interceptList.registerIntercept( new FileDownloadIntercept( props.getRootcaCerHPQ(), CredentialsGenerator.getRootcaCerFile(), Integer.MAX_VALUE, true ) );

        _interceptList.registerIntercept( new FileDownloadIntercept( props.getRootcaPemHPQ(), CredentialsGenerator.getRootcaPemFile(), Integer.MAX_VALUE, true ) );

        _interceptList.registerIntercepts(BrowserLaunchIntercept.getAllBrowserIntercepts());

        _interceptList.registerIntercept(HostPassThroughIntercept.getInstance());

    }
 
    @Override
    public iConnectionMonitor getMonitor()
    {
        return _monitor; 
    }

    /**
     * Applies to both proxies through the shared list, but setupPorts calls removeAll and
     * re-registers only the built-in intercepts, so intercepts added here are lost on a port
     * change.
     */
    public void registerIntercept(ProxyIntercept intercept)
    {
        _interceptList.registerIntercept(intercept);
    }

    /**
     * Registering this recorder here, as the constructor does, is what makes connectionInitiated
     * attach it as a transaction listener to each new handler.
     */
    public void addServerConnectionListener(ConnectionListener listener)
    {
        _http_proxy.addServerConnectionListener(listener);
        _ssl_proxy.addServerConnectionListener(listener);
    }

    public void removeServerConnectionListener(ConnectionListener listener)
    {
        _http_proxy.removeServerConnectionListener(listener);
        _ssl_proxy.removeServerConnectionListener(listener);
    }


    @Override
    public void proxyConfigurationChanged(BrowserProxySettings settings) throws InvalidProxyConfigurationException {
        // Turns a rejected configuration into an exception; null settings count as accepted
        // because setProxyCalculator returns true for them.
        if(setProxyCalculator(settings) == false)
            throw new InvalidProxyConfigurationException();
    }

    /**
     * Returns false only when the settings point back at this recorder's own ports. An exception
     * while building the proxy calculator is logged and still returns true, leaving the previous
     * calculator in place.
     */
    private boolean setProxyCalculator(BrowserProxySettings settings) {
        if(settings == null)
            return true;

        Debug.log.out("Recorder.setProxyCalculator() - using proxy settings " + settings.getName() +  settings.toString());

        if(!areSettingsUseable(settings))
            return false;

        try
        {
            _networkContext.setProxyCalculator(ProxyAddressFactoryFactory.create(settings), null);
        }
        catch(Exception e)
        {
            Debug.log.out("Recorder.setProxyCalculator()", e);
        }
        return true;
    }

    private boolean areSettingsUseable(BrowserProxySettings settings) {
        //make sure there is no mapping to our local recorder socket
        if(settings.useAutoProxy() == true || settings.useProxy() == false)
            return true;
        else
        {
            if(isRecorderHostName(settings.getHttpProxyHost()) && settings.getHttpProxyPort() == _iPort)
                return false;
            if(isRecorderHostName(settings.getHttpsProxyHost()) && settings.getHttpsProxyPort() == _iSSLPort)
                return false;
            return true;
        }
    }

    //used to determine whether a configured settings reference is a reference to a local interface
    //or is another host on the network
    private static boolean isRecorderHostName(String host)
    {
        if(host == null)
            return false;
        try
        {
            // Any name that resolves to a loopback address counts as local at once; otherwise the
            // address is local only if some network interface on this machine is bound to it.
            InetAddress address = InetAddress.getByName(host);
            if(address.isLoopbackAddress() == true)
                return true;
            return NetworkInterface.getByInetAddress(address) != null;
        }
        catch(IOException ie)
        {
            Debug.log.out("Recorder.isRecorderHostName(" + host + "):",ie);
            return false;
        }
    }

    @Override
    public int getHttpPort() {
        if (_http_proxy!=null)
            return _http_proxy.getPort();
        else
            return -1;
    }

    /**
     * -1 means either that no server exists or that it is not currently running.
     */
    public int getInUseHttpPort()
    {
        if(_http_proxy != null && _http_proxy.isRunning())
            return _http_proxy.getPort();
        else
            return -1;
    }

    public int getInUseSslPort()
    {
        if(_ssl_proxy != null && _ssl_proxy.isRunning())
            return _ssl_proxy.getPort();
        else
            return -1;
    }


    @Override
    public int getHttpsPort() {
        if (_ssl_proxy!=null)
            return _ssl_proxy.getPort();
        else
            return -1;
    }
    @Override
    public Browser getBrowser()
    {
        return _browser;
    }
    @Override
    public void setBrowser(Browser browser)
    {
        _browser = browser;
    }

    /**
     * _txn_processor is volatile and can be cleared by RecorderStopper, so it is read once into a
     * local variable before the null check and the call.
     */
    public void forceNewPage()
    {
        if(_debug_actions)
            Debug.log.out("Recorder.forceNewPage()");

        TransactionProcessor tp = _txn_processor;
        if(tp != null)
            tp.forceNewPage();
    }

    /**
     * handles a request from the web proxy
     */
    public synchronized void processTransaction(HttpTransaction txn)
    {
        if(isRecordable(txn) == false)
            return;

        TransactionTimingInfo info;

        try
        {
            info = getTransactionInfoFor(txn, true);
        }
        catch(NoSuchElementException nsee )
        {
            //no timing information was collected for this transaction; use test timing info
            info = TransactionTimingInfo.createTestInfo(txn);
        }
        addPage(_testcase, examineTransaction(info) );
    }
    /**
     * Does nothing for a null test case or when examineTransaction returned no page.
     */
    static void addPage(HTTPTestCase testcase,WebPage page)
    {
        if(testcase == null || page == null)
            return;
        testcase.add( page);
    }

    /**
     * The title is renumbered and stored before grouping and listener notification, so listeners
     * see the final title. finishedCommand fires for every transaction; finishedWebPage fires only
     * when the grouper returns a page, and that page is also the return value.
     */
    WebPage examineTransaction(TransactionTimingInfo tti )
    {
        HttpTransaction txn = tti.getTransaction();
        updateUsages(txn);
        String title;

        // The flag given to extractTitle says whether the grouper considers this transaction a web
        // page.
        title = renumberTitle(txn, txn.extractTitle(WebPageGrouper.isWebPage(txn)), _titles);
        txn.setTitle(title);

        WebPage page = _grouper.analyze(tti);
        _listener.finishedCommand( txn );
        if(page != null)
        {
            _listener.finishedWebPage(page);
            if(_debug_actions)
                Debug.log.out("Recorder.processTransaction() - started a new page: " + page.getURL());
        }
        return page;
    }

    boolean isRecordable(HttpTransaction txn)
    {
        // Example: with recording on and _record_ssl false, a secure transaction is rejected and a
        // plain one accepted; while not recording, nothing is recordable.
        return getRecording() && (_record_ssl || !txn.isSecure());
    }

    /**
     * Each distinct User-Agent and Server value is added to session log lists 0 and 1 once per
     * Recorder, because the two sets are never cleared here. A missing header is counted as
     * SessionLog.UNKNOWN.
     */
    private void updateUsages(HttpTransaction txn)
    {

        String browser = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.USER_AGENT);
        if ( browser == null )
            browser = SessionLog.UNKNOWN;
        if (_browsers.add(browser))
            UsageLoggingManager.getInstance().getSessionLog().addListItem(0, browser );


        String server = txn.getResponse().getHeaders().getHeaderValueByID(HeaderID.SERVER);
        if ( server == null )
            server = SessionLog.UNKNOWN;
        else if (server.startsWith("Oracle") && server.indexOf( '(' ) > 0 )
            server = server.substring( 0, server.indexOf( '(' ) );
        if (_servers.add( server ))
            UsageLoggingManager.getInstance().getSessionLog().addListItem(1, server );

    }
    /**
     * Public entry point for restarting the proxies on the ports currently held in
     * SystemProperties.
     */
    public void updatePorts() throws IOException
    {
        setupPorts();
    }
    /**
     * Builds new server objects each time, so listeners registered on earlier servers are not
     * carried over; setupPorts re-adds this recorder afterwards.
     */
    private void initializeProxyServers()
    {
        _http_proxy = new WebProxyServer("Recorder", _networkContext, _interceptList);
        _ssl_proxy = new WebProxyServer("Recorder SSL", _networkContext, _interceptList);
        _ssl_proxy.setSecure(true);
    }
    /**
     * Holds the recorder's lock for the whole restart, so synchronized methods such as
     * setRecording and processTransaction wait until it finishes.
     */
    private void setupPorts() throws IOException
    {
        synchronized (this)
        {
            SystemProperties props = SystemProperties.getInstance();

            // stop() also runs init() and drops the current test case reference.
            stop(); 

            try
            { //brief pause before reusing the ports
                // An interruption during the pause is ignored and the restart simply continues
                // sooner.
                Thread.sleep(1000);
            }
            catch (InterruptedException ex)
            {
            }


            if(_http_proxy != null)
                _http_proxy.setPort(0);
            if(_ssl_proxy != null)
                _ssl_proxy.setPort(0);
            // Manual configuration uses the user's ports; otherwise the default ports from
            // properties are used.
            if (props.isManualConfigurePorts())
            {
                _iPort = props.getPort();
                _iSSLPort = props.getSecurePort();
            }
            else
            {
                _iPort = props.getDefaultPort();
                _iSSLPort = props.getDefaultSecurePort();
            }

            // Detaches from the old servers before they are replaced, and empties the shared
            // intercept list, which the new servers will reuse.
            removeServerConnectionListener(this);
            _interceptList.removeAll();
            //create a new context
            _networkContext = new NetworkContext();
            _networkContext.setProxyCalculator(null, null); //disable proxy chaining
            //applies the settings only if they are useable
            setProxyCalculator(ProxyConfigurationManager.getInstance().getNetworkProxySettings());

            initializeProxyServers();

            // While _restarting is set, start() skips the listener started() call. It is reset
            // whether or not start() throws, and the IOException is passed on to the caller.
            _restarting = true;
            try
            {
                start();
            }
            catch(IOException ex)
            {                
                _restarting = false;
                throw ex;
            }
            _restarting = false;

            addServerConnectionListener(this);

            _interceptList.registerIntercept(new FileDownloadIntercept(props.getRootcaCerHPQ(), CredentialsGenerator.getRootcaCerFile(), Integer.MAX_VALUE, true));

            _interceptList.registerIntercept(new FileDownloadIntercept(props.getRootcaPemHPQ(), CredentialsGenerator.getRootcaPemFile(), Integer.MAX_VALUE, true));

            _interceptList.registerIntercepts(BrowserLaunchIntercept.getAllBrowserIntercepts());
            _interceptList.registerIntercept(HostPassThroughIntercept.getInstance());

        }

    }
    public NetworkContext getNetworkContext()
    {
        return _networkContext;
    }
    public WebPageGrouper getWebPageGrouper()
    {
        return _grouper;
    }    
    @Override
    public RecordingHealth getRecordingHealthInfo()
    {
        return _recording_health;
    }
    /**
     * Runs under the recorder's lock. The block guarded by the XOR runs only on a real change of
     * state, but init() and, when recording is true, the whole setup below run on every call, even
     * a repeated setRecording(true).
     */
    @Override
    public synchronized void setRecording(boolean recording)
    {
        // Counted on every call with true, including calls made while already recording.
        if(recording == true)
            UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount( SessionLog.FEATURE_RECORD );

        System.out.println("DEBUG Recorder.setRecording: recording="+recording+", _bRecording="+_bRecording+", _last_txn_end_time="+_last_txn_end_time);
        // Captured before _testcase is cleared below, so the RecorderStopper can still report the
        // finished test case to factory listeners.
        HTTPTestCase stopped_testcase = _testcase;
        if(_bRecording == true && recording == false)
        {
            // A stop with zero processed transactions is logged as a failed recording. The count
            // includes transactions that were later filtered out as unrecordable.
            if(_txn_processor.getNumberTransactionsRecorded() == 0)
                UsageLoggingManager.getInstance().getSessionLog().incrementFeatureCount( SessionLog.FEATURE_RECORD_FAIL );
            if(_testcase != null) //testcase may be null
            {
                System.out.println("DEBUG Recorder.setRecording: Stopping testcase with _last_txn_end_time="+_last_txn_end_time);
                _testcase.stop();
                // The stop time is the end of the last completed response, not the moment
                // recording was switched off.
                _testcase.setStopTime(_last_txn_end_time);
                _testcase = null;
            }
            _repository = null;
        }
        
        if(recording ^ _bRecording)
        {
            if(recording == true)
            {
                // Starting creates a new queue thread and a fresh receive-buffer average; stopping
                // leaves the queue to drain on a separate thread so this synchronized method does
                // not block on it.
                startTransactionQueue();
                _receive_synchronizer = new ReceiveBufferSynchronizer();
            }
            else
            {
                initiateTransactionQueueStop(new RecorderStopper(stopped_testcase));
                _receive_synchronizer = null;
            }
            if(_http_proxy != null)
                _http_proxy.reset();
            if(_ssl_proxy != null)
                _ssl_proxy.reset();
        }
        _bRecording = recording;
        // Clears the page grouper state and the title counts, and replaces the connection monitor.
        init();
        if(recording & _debug_actions)
        {
            if(_http_proxy == null || _http_proxy.isRunning() == false)
                Debug.log.out("Recorder.setRecording() - http proxy null or not running");
            if(_ssl_proxy == null || _ssl_proxy.isRunning() == false)
                Debug.log.out("Recorder.setRecording() - ssl proxy null or not running");
        }
        
        if(recording == true )
        {
            // Stale timing entries are cleared and the start counter reset, so the first
            // requestInitiated of the new recording stamps the test case start time.
            _recording_health = new RecordingHealth();
            _transaction_info_list.clear();
            _txns_started = 0;

            SystemProperties sysprops = SystemProperties.getInstance();
            boolean usesni = sysprops.useSNIDuringRecording();
            // SNI use and the socket receive buffer size are applied to the shared context and
            // also copied into the test case.
            _networkContext.setDisableSNI(!usesni);

            int sock_recv_size = sysprops.getRecordingSocketReceiveWindowOverride();
            _networkContext.setSocketReceiveBufferSize(sock_recv_size);

            if(_testcase != null)
            {
                _testcase.start(System.currentTimeMillis());
                _testcase.setUseSNI(usesni);
                _testcase.setSocketReceiveBufferSize(sock_recv_size);
                // Stores a SavedSslConnectionPreferences built from the context's current
                // preferences, so later changes to the context are kept apart from the test case.
                _testcase.setSslConnectionPreferences(new SavedSslConnectionPreferences(_networkContext.getSslConnectionPreferences()));
            }

            _grouper.setPageAnalysisMode(sysprops.isPageAnalysisGroupingEnabled());

            _networkContext.setUseStrictSSLSecurityChecks(sysprops.willUseStrictSslSecurityChecks());

            // This listener's beginTransaction creates the timing entry for each transaction;
            // without it every later lifecycle callback finds no entry and the transaction is
            // dropped.
            if(_http_proxy != null)
                _http_proxy.addWebProxyListener(_web_proxy_listener);
            if(_ssl_proxy != null)
                _ssl_proxy.addWebProxyListener(_web_proxy_listener);

            // When activity-based grouping is enabled, the monitor watches proxy connections and
            // calls activityStarted and activityStopped here, which force page breaks after idle
            // periods longer than the configured timeout.
            if(sysprops.isActivityBasedGroupingEnabled())
            {
                _activity_monitor = new ProxyActivityMonitor();
                if(_http_proxy != null)
                    _http_proxy.addConnectionListener(_activity_monitor);
                if(_ssl_proxy != null)
                    _ssl_proxy.addConnectionListener(_activity_monitor);
                _activity_timeout = sysprops.getActivityBasedGroupingTimeout();
                _activity_monitor.addProxyActivityListener(this);
                _grouper.setActivityMonitorMode( true );
            }
            else
                _grouper.setActivityMonitorMode( false );

           
            // A new local hostname resolver is installed for each recording.
            _networkContext.setHostnameResolver(LocalHostnameResolverFactory.INSTANCE.createResolver());
            ProxyConfigurationManager.getInstance().getNetworkProxySettings();
            _listener.started();
        }
        else
        {
            // Detaches the activity monitor and the web proxy listener, so no new timing entries
            // are created after recording stops.
            if(_activity_monitor != null)
            {
                if(_http_proxy != null)
                    _http_proxy.removeConnectionListener(_activity_monitor);
                if(_ssl_proxy != null)
                    _ssl_proxy.removeConnectionListener(_activity_monitor);
                _activity_monitor = null;
            }
            if(_http_proxy != null)
                _http_proxy.removeWebProxyListener(_web_proxy_listener);
            if(_ssl_proxy != null)
                _ssl_proxy.removeWebProxyListener(_web_proxy_listener);
        }
        // Wakes one thread blocked in waitUntilEndOfRecording; the lock is already held because
        // this method is synchronized.
        notify();
    }
    /**
     * Called from start, stop, setupPorts and setRecording, so every one of them resets grouping,
     * title numbering and the monitor.
     */
    protected void init()
    {
        
        _grouper.init();
        _titles.clear();
        _monitor = new HTTPConnectionMonitor();
    }
    @Override
    public final boolean getRecording()
    {
        return _bRecording;
    }

    /**
     * The loop re-checks the flag after each wakeup and returns at once if not recording; it needs
     * setRecording(false) to call notify.
     */
    public final synchronized void waitUntilEndOfRecording() throws InterruptedException 
    {
        while(getRecording())
            wait();
    }


    /**
     * returns the current HTTPTestCase under construction by this Proxy.
     *
     * <P>
     *  Returns the HTTPTestCase under construction, or <b>null</b> if the local ProxyServer is not running.
     * @return an HTTPTestCase containing all data up to this point in the recording
     */
    public HTTPTestCase getTestcase() {
        return _testcase;
    }
    /**
     * used to set the HTTPTestCase upon which recordings will be examined to determine page boundaries
     * and to which those boundaries will be appended.
     * @param testcase reference to an HTTPTestCase for use during recording
     */
    public void setTestcase(HTTPTestCase testcase) {
        this._testcase = testcase;
    }

    @Override
    public void setRepository(Repository repository)
    {
        _repository = repository;
    } 

    @Override
    public Repository getRepository()
    {
        return _repository;
    }

    /**
     * Returns null while not recording, even when a test case has been set.
     */
    @Override
    public HTTPTestCase getCurrentTestcase()
    {
        HTTPTestCase testcase = null;

        if(getRecording() == true)
            testcase = getTestcase();

        return testcase;
    }
    /**
     * Listeners are held by a ConcurrentMethodDispatcher; _factory_listener is the proxy that
     * forwards testcaseCompleted to all of them.
     */
    @Override
    public void addFactoryListener(TestcaseFactoryListener listener)
    {
        _factory_listeners.addTarget(listener);
    }
    @Override
    public void removeFactoryListener(TestcaseFactoryListener listener)
    {
        _factory_listeners.removeTarget(listener);
    }

    /**
     * Each lifecycle callback on this recorder forwards to these listeners after its own timing
     * work, and some callbacks return before forwarding when no queue is running.
     */
    @Override
    public void addTransactionListener(TransactionListener listener) {
        _transaction_listeners.addTarget(listener);
    }

    @Override
    public void removeTransactionListener(TransactionListener listener) {
        _transaction_listeners.removeTarget(listener);
    }

    public void setRecordSsl(boolean record_ssl)
    {
        this._record_ssl=record_ssl;
    }
    /**
     * enters a given string title's use count into a HashMap, counting duplicates and creating corresponding new titles
     * @param txn a reference to the transaction having a title. the title is update with its new title
     * @param title the newly detected title
     * @param title_list the HashMap for use in titling this titleable thing
     * @return returns the title to use for this object
     */
    public static String renumberTitle(HttpTransaction txn, String title, HashMap<String, Object> title_list)
    {
        String new_title = title;
        Object marker = title_list.get(title);
        if(marker == null)
            title_list.put(title, txn);
        else
        {
            if(marker instanceof HttpTransaction)
            {
                HttpTransaction first_txn = (HttpTransaction)marker;
                first_txn.setTitle(title + " [1]");
                // Switches the marker to the count, so later repeats skip renaming the first
                // transaction.
                marker = 1;
            }
            int number = (Integer)marker;
            number++;
            new_title = title + " [" + number + "]";
            txn.setTitle(new_title);
            
            title_list.put(title, number);                
        }
        return new_title;
    }

    /**
     * Starts the local HTTP/S ProxyServers
     * <P>
     *  This method starts the ProxyServers listening for HTTP and/or HTTPS traffic on the local ports specified
     *  when this Recorder was constructed
     * @throws java.io.IOException
     */
    public void start() throws IOException
    {
        init();
        if (_http_proxy!=null) {
            if (_http_proxy.isRunning())
                _http_proxy.stop();
            _http_proxy.setPort(_iPort);
            _http_proxy.start();
        }
        if (_ssl_proxy!=null)
        {
            if (_ssl_proxy.isRunning())
                _ssl_proxy.stop();
            _ssl_proxy.setPort(_iSSLPort);
            _ssl_proxy.start();
        }
        Debug.log.out("Recorder.start() - starting on ports: HTTP=" + getHttpPort() + ", SSL=" + getHttpsPort());
        // The started notification is skipped during a setupPorts restart.
        if (!_restarting)
            _listener.started();
    }

    /**
     * The TransactionProcessor constructor publishes itself into _txn_processor and starts its
     * thread, so no reference is kept here.
     */
    public void startTransactionQueue()
    {
        new TransactionProcessor();
    }
    /**
     * Returns <b>true</b> if either the HTTP or HTTPS ProxyServers are running, <b>false</b> otherwise
     * @return returns <b>true</b> if the local ProxyServers are running
     */
    public boolean isRunning()
    {
        // True if either server is running, so one running server is enough.
        return(isRunning(_http_proxy) || isRunning(_ssl_proxy));
    }
    private boolean isRunning(WebProxyServer svr)
    {
        return (svr != null && svr.isRunning());
    }
    /**
     * Stops the local HTTP/S ProxyServers.
     *
     *  This method stops the ProxyServers listening for HTTP and/or HTTPS traffic
     *
     */
    public void stop()
    {
        if (_http_proxy!=null)
            _http_proxy.stop(); 
        if (_ssl_proxy!=null)
            _ssl_proxy.stop();
        init();
        _testcase=null;
    }
    /**
     * orders the transaction processor to be stopped after finishing current queue
     */
    public void initiateTransactionQueueStop(RecorderStopper stopper)
    {
        if(_txn_processor == null)
            return;

        Thread t = new Thread(_queueing_group, stopper, stopper.getClass().getSimpleName());
        t.setPriority( 3 );
        t.start();
    }
    /**
     * Any previous filter is removed first; passing null for both sets leaves no filter
     * registered.
     */
    @Deprecated
    public void setDomainFilter(Set<String> allow, Set<String> deny)
    {
        if(_domain_filter != null)
        {
            _interceptList.removeIntercept(_domain_filter);
            _domain_filter = null;
        }

        if(allow != null || deny != null)
        {
            _domain_filter = HostPassThroughIntercept.newDomainFilter(allow, deny);
            _interceptList.registerIntercept(_domain_filter);
        }
    }
    public ProxyActivityMonitor getActivityMonitor()
    {
        return _activity_monitor;
    }

    public void addConnectionListener(ConnectionListener listener)
    {
        _http_proxy.addConnectionListener(listener);
        _ssl_proxy.addConnectionListener(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        _http_proxy.removeConnectionListener(listener);
        _ssl_proxy.removeConnectionListener(listener);
    }
    /**
     * Each new connection handler reports its transactions to this recorder until connectionClosed
     * detaches it.
     */
    @Override
    public void connectionInitiated(ChannelConnectionHandler handler)
    {
        handler.addTransactionListener(this);
    }
    @Override
    public void connectionClosed(ChannelConnectionHandler handler, com.aldelix.util.Error error)
    {
        handler.removeTransactionListener(this);
    }

    @Override
    public void connectionOpened(ChannelConnectionHandler handler)
    {
    }

    /**
     * The first transaction after recording starts stamps the test case start time and seeds
     * _last_txn_end_time. The timing entry created here is the one that later callbacks look up.
     */
    public void requestInitiated(HttpTransaction txn) 
    {
        if (_txns_started == 0 && _testcase != null)
        {
            _testcase.setStartTime(System.currentTimeMillis());
            _last_txn_end_time = System.currentTimeMillis();
        }

        _txns_started++;
        TransactionTimingInfo info = new TransactionTimingInfo(txn);
        info.requestInitiated();
        _transaction_info_list.add(info);
    }
    /**
     * No timing is tracked for a restart; the event is only forwarded.
     */
    @Override
    public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
        _transaction_listener.transactionRestartedForCAN(txn, handler);
    }

    /**
     * The entry is looked up without removing it, because later callbacks still need it; a missing
     * entry is logged and the event is still forwarded.
     */
    @Override
    public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) 
    {
        try
        {
            TransactionTimingInfo info = getTransactionInfoFor(txn, false);
            info.requestStarted();

        }
        catch(NoSuchElementException nsee )
        {
            Debug.log.out("Request started, but have no initial timing information: " + nsee.getMessage());
        }
        if(_debug_timing)
            Debug.log.out("Recorder.requestStarted() - " + System.currentTimeMillis());

        _transaction_listener.requestStarted(txn, handler);
    }

    @Override
    public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) 
    {
        // Returning early when no queue is running also skips notifying transaction listeners.
        if(_txn_processor == null)
            return;

        TransactionTimingInfo info;
        try
        {
            info = getTransactionInfoFor(txn, false);
            // Request metrics are set from the nanosecond start time recorded on the timing entry
            // before the entry marks the request complete.
            HttpTransactionFactory.setRequestMetrics( txn, info._request_start_time_ns );            
            info.requestCompleted();
            if(_debug_timing)
                Debug.log.out("Recorder.requestCompleted() - Request Duration = " + txn.getMetrics().getRequestDuration());
        }
        catch(NoSuchElementException nsee )
        {
            Debug.log.out("Request completed, but have no initial timing information: " + nsee.getMessage());
        }
        _transaction_listener.requestCompleted(txn, handler);
    }

    @Override
    public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) 
    {
        if(_txn_processor == null)
            return;
        try
        {
            TransactionTimingInfo info = getTransactionInfoFor(txn, false);
            info.responseStarted();
            if(_debug_timing)
                Debug.log.out("Recorder.responseStarted() - TTFB = " + txn.getMetrics().getTimeToFirstByte());
        }
        catch(NoSuchElementException nsee )
        {
            Debug.log.out("Response completed, but have no initial timing information: " + nsee.getMessage());
        }
        _transaction_listener.responseStarted(txn, handler);
    }

    @Override
    public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
    {
        // Updated before the processor check, so the stop time passed to the test case reflects
        // the last response even after the queue begins stopping.
        _last_txn_end_time = System.currentTimeMillis();

        TransactionProcessor tp = _txn_processor;
        if(tp == null)
            return;
        try
        {
            // The entry is removed here, as this is the last lookup for a normal transaction, so
            // the list does not grow during recording.
            TransactionTimingInfo info = getTransactionInfoFor(txn, true);
            info.responseCompleted();
            //use a copy of the response held by the connection handler
            txn.setResponse(HttpResponseFactory.cloneResponse( ((ServerConnectionHandler) handler).peekResponse()));
            txn.getMetrics().setResponseSize(txn.getResponse().getLength());

            if(_debug_timing)
                Debug.log.out("Recorder.responseCompleted() - Response Duration = " + txn.getMetrics().getResponseDuration());
            tp.process(info);
        }
        catch (NoSuchElementException nsee)
        {
            //no timing information for this transaction, so ignore this one
            Debug.log.out("Completed transaction, but have no initial timing information: " + nsee.getMessage());
        }
        // The synchronizer exists only while recording, from setRecording(true) until the stop.
        if (_receive_synchronizer != null)
            _receive_synchronizer.update((ServerConnectionHandler) handler);

        _transaction_listener.responseCompleted(txn, handler);
    }

    /**
     * Failed transactions are queued only when network errors are recorded; otherwise their timing
     * entries stay in the list until the next setRecording(true) clears it.
     */
    @Override
    public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, com.aldelix.util.Error error)
    {
        TransactionProcessor tp = _txn_processor;
        if(tp == null)
            return;
        
        if(SystemProperties.getInstance().getRecordNetworkErrors())
        {
            try
            {
                tp.process(getTransactionInfoFor(txn, true));
            }
            catch(NoSuchElementException nsee )
            {
                Debug.log.out("Failed transaction, but have no initial timing information: " + nsee.getMessage());
            }
        }
        _transaction_listener.transactionFailure(txn, handler, error);
    }

    /**
     * Linear search by equals. Iterating a Collections.synchronizedCollection requires holding its
     * own lock, which this block does. With remove false the entry stays for later callbacks; with
     * true it is taken out. No match throws with the request URL as its message.
     */
    private TransactionTimingInfo getTransactionInfoFor(HttpTransaction txn, boolean remove) throws NoSuchElementException
    {
        TransactionTimingInfo tti;
        synchronized(_transaction_info_list)
        {
            for(Iterator<TransactionTimingInfo> i = _transaction_info_list.iterator();i.hasNext(); )
            {
                tti = i.next();
                if(tti.getTransaction().equals(txn))
                {
                    if(remove == true)
                        i.remove();
                    return tti;
                }
            }
        }
        throw new NoSuchElementException(txn.getRequest().getFullURL(txn.isSecure()));
    }
    /**
     * Create a recorder bound to the configured WebRecorder ports, which are user defined, and start it.
     * <p>
     * Recorder.initialize() must be called in order to use getInstance()
     * @return <b>true</b> if the network proxy settings were applied
     * @throws java.lang.Exception if the Recorder could not be init'd.
     */
    public static boolean initialize() throws Exception
    {
        SystemProperties props = SystemProperties.getInstance();
        if( RECORDER_INSTANCE != null )
        {
            Debug.log.out("Recorder.initialize() - invalid initialization order, instance exists");
            Debug.log.identifyThread(RECORDER_INSTANCE);
        }
        if (props.isManualConfigurePorts())
            RECORDER_INSTANCE = new Recorder(props.getPort(),  props.getSecurePort(), null);
        else
            RECORDER_INSTANCE = new Recorder(props.getDefaultPort(),  props.getDefaultSecurePort(), null);

        ProxyConfigurationManager proxymanager = ProxyConfigurationManager.getInstance();
        boolean settings_restored = RECORDER_INSTANCE.setProxyCalculator(proxymanager.getNetworkProxySettings());
        proxymanager.addProxyConfigurationChangeListener(RECORDER_INSTANCE);
        RECORDER_INSTANCE.start();
        return settings_restored;
    }
    /**
     * Return a static Recorder instance configured to bind to WebRecorder ports that are user defined, or created using defaults;.
     * @return the new Recorder instance
     */
    public static synchronized Recorder getInstance()
    {
        if( RECORDER_INSTANCE == null )
        {
            try
            {
                Debug.log.out("Recorder.getInstance() - invalid initialization order, instance exists");
                Debug.log.identifyThread(Recorder.class);
                initialize();
            }
            catch(Exception e)
            {
                Debug.log.out("Recorder.getInstance()", e);
            }
        }
        return RECORDER_INSTANCE;
    }

    /**
     * Keeps a running average of the socket receive buffer sizes seen on completed responses and
     * writes it into the recorder's current test case. Example: samples 65536 and 131072 give a
     * sum of 196608 over 2 samples, so 98304 is stored.
     */
    private class ReceiveBufferSynchronizer
    {
        private long _buffer_sample_sum;
        private int _samples;

        public void update(ServerConnectionHandler handler)
        {
            int receivesize = handler.getNetworkContext().getSocketReceiveBufferSize();

            //if the first connection has not initialized yet, ignore it
            if (receivesize <= 0 ) 
                return;

            _buffer_sample_sum += receivesize;
            _samples++;

            HTTPTestCase testcase = _testcase;
            if(testcase!= null)
                testcase.setSocketReceiveBufferSize((int)(_buffer_sample_sum / (long)_samples));
        }
    }

    @Override
    public void activityStarted() {
        // -1 means no idle period is pending. Example: with a 2000 ms timeout, activity that
        // stopped at 10000 and resumes at 13000 gives 3000 > 2000, so a page break is queued.
        if(_activity_stopped >= 0)
        {
            if((System.currentTimeMillis() - _activity_stopped) > _activity_timeout)
                forceNewPage();
        }
        _activity_stopped = -1;
    }
    @Override
    public void activityStopped() {
        _activity_stopped = System.currentTimeMillis();
    }

    /**
     * Reset to 0 only by setRecording(true); its value of 0 marks the first transaction of a
     * recording.
     */
    private int _txns_started = 0;
    private long _last_txn_end_time = 0;
    private volatile boolean _bRecording=false;
    private boolean _record_ssl=true;
    private NetworkContext _networkContext;
    private WebProxyServer _http_proxy;
    private WebProxyServer _ssl_proxy;
    //configured port numbers
    private int _iPort=80;
    private int _iSSLPort=443;
    private boolean _restarting = false;
    private ReceiveBufferSynchronizer _receive_synchronizer = null;
    final WebPageGrouper _grouper = new WebPageGrouper();
    /**
     * Written by proxy callbacks and read by the queue path, hence the synchronized wrapper.
     */
    private final Collection<TransactionTimingInfo> _transaction_info_list = Collections.synchronizedCollection(new LinkedList<TransactionTimingInfo>());
    HTTPTestCase _testcase;
    private Repository _repository;
    /**
     * Set by the TransactionProcessor constructor and cleared by RecorderStopper; callbacks read
     * it to decide whether to queue work.
     */
    volatile TransactionProcessor _txn_processor = null;
    private static volatile int INSTANCE_ID = 0;


    /**
     * The pre-increment gives each Recorder instance a distinct number in its thread group name.
     */
    final ThreadGroup _queueing_group = new ThreadGroup(ThreadUtils.getWpiUtilsGroup(), "Recorder " + ++INSTANCE_ID + " queueing");

    private final Set<String> _browsers = new HashSet<String>();
    private final Set<String> _servers = new HashSet<String>();
    /**
     * Holds the time activity last stopped, or -1 while activity is ongoing.
     */
    private long _activity_stopped = -1;
    private ProxyActivityMonitor _activity_monitor = null;
    private int _activity_timeout = -1;
    private Browser _browser=null;
    /**
     * Maps each title to its first transaction or its highest repeat number, as used by
     * renumberTitle.
     */
    private transient HashMap _titles = new HashMap();

    public void addRecorderListener(iHTTPRecorderListener l) 
    {
        _listener_manager.addTarget( l );
    }
    public void removeRecorderListener(iHTTPRecorderListener l) 
    {
        _listener_manager.removeTarget( l );
    }
    HostPassThroughIntercept _domain_filter = null;
    private final MethodDispatcher _listener_manager = new ConcurrentMethodDispatcher(iHTTPRecorderListener.class);
    /**
     * Calls on this proxy are dispatched to every registered iHTTPRecorderListener.
     */
    private final iHTTPRecorderListener _listener = (iHTTPRecorderListener) MethodDispatcher.getImplementation(_listener_manager);

    private final MethodDispatcher _factory_listeners = new ConcurrentMethodDispatcher(TestcaseFactoryListener.class);
    private final WebProxyListener _web_proxy_listener = new RecorderWebProxyListener();

    private class RecorderWebProxyListener implements WebProxyListener
    {
        /**
         * Creates the timing entry that every later lifecycle callback for this transaction relies
         * on.
         */
        @Override
        public void beginTransaction(HttpTransaction txn)
        {
            requestInitiated(txn);
        }

        @Override
        public void createdConnection(HttpTransaction txn) {
            // Flags the transaction's timing entry as having opened a new connection; a missing
            // entry is only logged.
            try
            {
                TransactionTimingInfo info = getTransactionInfoFor(txn, false);
                info.setNewConnectionCreatedForRequest(true);

            }
            catch(NoSuchElementException nsee )
            {
                Debug.log.out("Connection created, but have no initial timing information: " + nsee.getMessage());
            }
        }
        
    }

    private final TestcaseFactoryListener _factory_listener = (TestcaseFactoryListener) MethodDispatcher.getImplementation(_factory_listeners);
    private InterceptList _interceptList = new InterceptList();
    private final MethodDispatcher _transaction_listeners = new ConcurrentMethodDispatcher(TransactionListener.class);
    private final TransactionListener _transaction_listener = (TransactionListener) MethodDispatcher.getImplementation(_transaction_listeners);
    private RecordingHealth _recording_health = new RecordingHealth();
    
    public static boolean _debug_timing = DebugProperties.getDebugState("Recorder.timing");
    public static boolean _debug_actions = DebugProperties.getDebugState("Recorder.actions");
    public static boolean _debug_txn_queue_launch = DebugProperties.getDebugState("Recorder.transaction_queue_start_stop");
    private static Recorder RECORDER_INSTANCE = null;

    public class RecorderStopper implements Runnable
    {
        private final HTTPTestCase _stopped_testcase;

        RecorderStopper(HTTPTestCase testcase)
        {
            _stopped_testcase = testcase;
        }

        /**
         * Clearing _txn_processor first lets the processor's loop end once its queue is empty and
         * makes new callbacks stop queueing. Listeners are told only after finishUp has joined the
         * thread, so testcaseCompleted sees every queued page.
         */
        @Override
        public void run()
        {
            TransactionProcessor tp = _txn_processor;
            _txn_processor = null;
            if(tp != null)
            {
                try
                {
                    tp.finishUp();
                }
                catch(InterruptedException ie)
                {
                    Debug.log.out("Interrupted while waiting for TransactionProcessor to finish ("+tp._transactions.size()+" transactions pending)");
                }
            }
            _listener.stopped();
            _factory_listener.testcaseCompleted(Recorder.this, _stopped_testcase);
        }
    }

    //intentionally not static; hard reference to Recorder instance
    class TransactionProcessor implements Runnable
    {
        /**
         * Publishes itself as the recorder's current processor before starting a low-priority
         * daemon thread in the queueing group.
         */
        TransactionProcessor()
        {
            _runner = new Thread(_queueing_group, this, this.getClass().getEnclosingClass().getSimpleName() + "$" + this.getClass().getSimpleName() );
            _runner.setPriority(3);
            _runner.setDaemon( true );

            _txn_processor = this;
            _runner.start();
        }

        public void process(TransactionTimingInfo info)
        {
            // Counted before the recordability filter, so transactions dropped here still count as
            // recorded.
            _number_txns_recorded++;

            if(isRecordable(info._txn) == false)
                return;

            // The queue is unbounded, so offer fails only in unusual conditions; a failure is
            // logged and the transaction is lost.
            if(!_transactions.offer(info))
            {
                Debug.log.out("Recorder$TransactionProcessor.process() - Failed to record transaction " + info.getFullURL());
            }                
        }
        //called from outside this processor; interrupts the runner and waits for it to drain the queue
        void finishUp() throws InterruptedException
        {
            // The interrupt wakes the blocked take(), and run() then drains whatever is left
            // before exiting; join waits for that to finish.
            _runner.interrupt();  
            _runner.join();
        }
        void forceNewPage()
        {
            _transactions.offer(FORCE_NEW_PAGE_MARKER);
        }
        public int getNumberTransactionsRecorded()
        {
            return _number_txns_recorded;
        }

        /**
         * Uses this processor's own _testcase snapshot, not the recorder's field, so pages keep
         * going to the test case that was current when this processor was created.
         */
        private void recordTransaction(TransactionTimingInfo info)
        {
            addPage(_testcase, examineTransaction( info ) );
        }

        /**
         * Consumer side of the queue; the public process(TransactionTimingInfo) enqueues, while
         * this overload is chosen for the Object values taken from the queue.
         */
        private void process(Object o)
        {
            if(FORCE_NEW_PAGE_MARKER.equals(o))
                _grouper.forceNewPage();
            else
                recordTransaction((TransactionTimingInfo)o);
        }

        @Override
        public void run()
        {
            if(_debug_txn_queue_launch)
                Debug.log.out("Recorder$TransactionProcessor - started for recorder " + Recorder.this);

            // Runs while this is the current processor or items remain, so after RecorderStopper
            // clears the field the loop ends once the queue is empty.
            while(_txn_processor == this || !_transactions.isEmpty()) 
            {          
                try
                {
                    process(_transactions.take());                        
                }
                catch (InterruptedException ie)
                {
                    //finish up
                    Object remain;
                    while( (remain = _transactions.poll()) != null)
                        process(remain);
                }
                catch(Throwable t)
                {
                    // Any other failure is logged and the loop carries on with the next item.
                    Debug.log.out("Recorder$TransactionRunner - uncaught exception during dispatch:",t);
                }
            }            
            if(_debug_txn_queue_launch)
                Debug.log.out("Recorder$TransactionProcessor - stopped for recorder " + Recorder.this);
        }
        private int _number_txns_recorded = 0;
        private final Thread _runner;
        //the recorder's testcase at the time this processor was created
        private final HTTPTestCase _testcase = Recorder.this._testcase; 
        final BlockingQueue<Object> _transactions = new LinkedBlockingQueue<Object>(); 
    }

    /**
     * Compared by identity through Object.equals, so only this exact instance triggers a page
     * break.
     */
    final static Object FORCE_NEW_PAGE_MARKER = new Object();
}
