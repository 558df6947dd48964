package com.dalvinia.trainer.playback;

import com.aldelix.net.WebPage;
import com.aldelix.param.ParameterProvider;
import com.aldelix.trainer.model.ExtractionError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.PlaybackError;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.Debug;
import com.aldelix.util.DebugProperties;
import com.aldelix.util.Error;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.collection.VUMetricsAccumulator;
import com.dalvinia.datamodel.metrics.loadtest.ProfileEntryMetricSetDefinition;
import com.dalvinia.net.NetworkError;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.OptimizedSaveDelegate;
import com.dalvinia.net.http.PlayMode;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.UserContext;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.extractor.CookieExtractor;
import com.dalvinia.net.http.extractor.ExtractorSourceNotFoundException;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ConnectionListener;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerSSL;
import com.dalvinia.net.http.io.TransactionListener;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.net.http.parsing.ParsingException;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.userstate.IContextualUserState;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.trainer.model.testarchive.ArchivedVU;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.HttpAssemblerAdapter;
import com.dalvinia.util.ConcurrentMethodDispatcher;
import com.dalvinia.util.MethodDispatcher;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A simulated user that replays an HTTP test case: it sends the requests of the test case
 * with the values its datasources give and processes the responses with the extractors and
 * post-processors of each transaction.
 *
 * <p>The user plays on a thread of its {@link VUGroup}, once or, in a load test, again as long
 * as its group lets it repeat: page after page, the transactions of a
 * page one after the other, over one connection per server, with the think time of each page
 * after it.  A response is checked (its status against the recorded one, the validators of the
 * transaction) and the values of the transaction's extractors are taken from it; a failure is
 * recorded as an error of the user and the user goes on.  The connection and transaction events
 * of its connections are passed on to the {@link VUEventListener}s with its own.</p>
 */
public class VirtualUser implements IVirtualUser
{
	/**
	 * @param group the users the user plays with
	 * @param context what the user plays, and how
	 * @param provider the values of the datasets
	 * @param entry_def the metric set of the user's profile entry
	 * @param accumulator what the user measures into
	 * @param global_state the variables every user of the test sees
	 */
	public VirtualUser(VUGroup group, UserContext context, ParameterProvider provider,
	                   ProfileEntryMetricSetDefinition entry_def, VUMetricsAccumulator accumulator,
	                   IContextualUserState global_state)
	{
		this(group, context, provider, entry_def, accumulator, new UserState(), global_state);
	}

	/**
	 * @param user_state the state the user keeps its variables and cookies in
	 */
	public VirtualUser(VUGroup group, UserContext context, ParameterProvider provider,
	                   ProfileEntryMetricSetDefinition entry_def, VUMetricsAccumulator accumulator,
	                   UserState user_state)
	{
		this(group, context, provider, entry_def, accumulator, user_state, user_state);
	}

	private VirtualUser(VUGroup group, UserContext context, ParameterProvider provider,
	                    ProfileEntryMetricSetDefinition entry_def, VUMetricsAccumulator accumulator,
	                    UserState user_state, IContextualUserState state)
	{
		_group = group;
		_context = context;
		_entry_def = entry_def;
		_accumulator = accumulator;
		_user_state = user_state;
		_state = state;
		_testcase = (HTTPTestCase)context.getTestcase();
		if (provider != null)
			_user_state.setParameterProvider(provider);
	}

	//------------------------------------------------------------------------------

	/**
	 * Starts the user on a thread of its group, or lets it go on after a pause.
	 */
	public synchronized void play()
	{
		if (_thread == null) {
			_group.addUser(this);
			_replay_context = _context.getReplayContext();
			_replay_context.addUser();
			_thread = new Thread(_group._threads, new Runnable() {
				public void run()
				{
					playTestcase();
				}
			}, "Virtual user: " + _testcase.getName());
			_thread.setDaemon(true);
			_thread.start();
		}
		else {
			_resume = true;
			notifyAll();
		}
	}

	/**
	 * Asks the user to stop: it ends the transaction it is waiting for (closing its connections)
	 * and its think time at once.
	 */
	public void requestStop()
	{
		synchronized(this) {
			_stop_requested = true;
			notifyAll();
		}
		abortThinkTime();
		CountDownLatch pending = _pending;
		if (pending != null)
			closeConnections(new NetworkError(TextFactory.getText("VirtualUser.stopped"), null));
	}

	public synchronized boolean isStopRequested()
	{
		return _stop_requested;
	}

	public UserContext getUserContext()
	{
		return _context;
	}

	public void setUserContext(UserContext context)
	{
		_context = context;
	}

	public HTTPTestCase getTestCase()
	{
		return _testcase;
	}

	public UserState getUserState()
	{
		return _user_state;
	}

	public VUMetricsAccumulator getAccumulator()
	{
		return _accumulator;
	}

	/**
	 * @return where the user is in its test case (its business case)
	 */
	public BCState getBCState()
	{
		return _bc_state;
	}

	public synchronized void abortThinkTime()
	{
		_abort_think = true;
		notifyAll();
	}

	public boolean isThinking()
	{
		return _thinking;
	}

	public void setStartupDelay(long delay)
	{
		_startup_delay = delay;
	}

	public void setArchive(ArchivedVU archive)
	{
		_archive = archive;
	}

	public void addVUEventListener(VUEventListener listener)
	{
		_listeners.addTarget(listener);
	}

	public void removeVUEventListener(VUEventListener listener)
	{
		_listeners.removeTarget(listener);
	}

	//------------------------------------------------------------------------------

	/**
	 * The user's thread: after its startup delay, plays the test case, again as long as its
	 * group lets it repeat.
	 */
	private void playTestcase()
	{
		boolean started = false;
		try {
			if (!waitForStartupDelay())
				return;
			started = true;
			_accumulator.userStarted();
			_listener.started();
			int played = 0;
			do {
				playBusinessCase();
				closeConnections(null);
				_handlers.clear();
				_bc_state._url_states.clear();
				played++;
			}
			while (!isStopRequested() && _group.repeat(this, played));
		}
		finally {
			closeConnections(null);
			_replay_context.removeUser();
			_group.removeUser(this);
			if (started)
				_accumulator.userEnded();
			_listener.stop();
			if (_debug_progress)
				Debug.log.out("VirtualUser.playTestcase() - stopped");
		}
	}

	/**
	 * Waits the startup delay, unless the user or its group is stopped meanwhile.
	 * @return false if the user is not to start
	 */
	private boolean waitForStartupDelay()
	{
		synchronized(this) {
			long end = System.currentTimeMillis() + _startup_delay;
			long left;
			try {
				while (!_stop_requested && !_group.isStopping() && (left = end - System.currentTimeMillis()) > 0)
					wait(Math.min(left, STOP_CHECK_PERIOD));
			}
			catch (InterruptedException e) {
				return false;
			}
			return !_stop_requested && !_group.isStopping();
		}
	}

	/**
	 * Plays the test case once.
	 */
	private void playBusinessCase()
	{
		boolean complete = true;
		_listener.bcStarted();
		_listener.loopStarted();
		try {
			int pages = _testcase.getNumberPages();
			for (int i = 0; i < pages; i++) {
				if (isStopRequested()) {
					complete = false;
					break;
				}
				WebPage page = _testcase.getPage(i);
				_bc_state._page_index = i;
				_listener.pageStarted(page);
				_page_failed = false;
				_accumulator.recordPageStarted(_entry_def, getPageDefinition());
				long start = System.currentTimeMillis();
				boolean page_complete = playPage(page);
				if (page_complete && !_page_failed)
					_accumulator.recordPage(System.currentTimeMillis() - start, _entry_def, getPageDefinition());
				else if (page_complete)
					_accumulator.recordFailedPage(_entry_def, getPageDefinition());
				_listener.pageEnded(page, page_complete);
				if (!page_complete) {
					complete = false;
					break;
				}
				if (i < pages - 1) {
					if (_context.getPlayMode() == PlayMode.SINGLE_PAGE && !waitWhilePaused()) {
						complete = false;
						break;
					}
					think(page);
				}
			}
		}
		catch (RuntimeException e) {
			Debug.log.out("VirtualUser.playTestcase() - " + _testcase.getName(), e);
			recordError(new PlaybackError(TextFactory.getText("VirtualUser.internal_error", new Object[] {e.toString()}), null, false));
			complete = false;
		}
		finally {
			_listener.loopEnded(complete);
			_listener.bcEnded(complete);
			if (_debug_progress)
				Debug.log.out("VirtualUser.playBusinessCase() - ended, complete=" + complete);
		}
	}

	/**
	 * @return false if the user stopped before the end of the page
	 */
	private boolean playPage(WebPage page)
	{
		List<HttpTransaction> txns = page.getTransactions();
		for (int i = 0; i < txns.size(); i++) {
			if (isStopRequested())
				return false;
			playTransaction(txns.get(i));
			if (i < txns.size() - 1 && _context.getPlayMode() == PlayMode.SINGLE_URL && !waitWhilePaused())
				return false;
		}
		if (_context.getPlayMode() == PlayMode.SINGLE_URL && _bc_state._page_index < _testcase.getNumberPages() - 1)
			return waitWhilePaused();
		return !isStopRequested();
	}

	/**
	 * Pauses until the user is played again.
	 * @return false if the user was asked to stop instead
	 */
	private boolean waitWhilePaused()
	{
		_listener.paused();
		synchronized(this) {
			_resume = false;
			while (!_resume && !_stop_requested) {
				try {
					wait();
				}
				catch (InterruptedException e) {
					return false;
				}
			}
			return !_stop_requested;
		}
	}

	private void think(WebPage page)
	{
		if (_context.getThinkTimeGenerator() == null)
			return;
		long think_time = _context.getThinkTimeGenerator().getThinkTime(page);
		if (think_time <= 0)
			return;
		_thinking = true;
		_listener.thinking(true);
		try {
			synchronized(this) {
				_abort_think = false;
				long end = System.currentTimeMillis() + think_time;
				long left;
				while (!_abort_think && !_stop_requested && (left = end - System.currentTimeMillis()) > 0)
					wait(left);
			}
		}
		catch (InterruptedException e) {
			// stop thinking
		}
		finally {
			_thinking = false;
			_listener.thinking(false);
		}
	}

	/**
	 * Sends the transaction and waits for its response to be processed (or its failure), at most
	 * the read time-out; a transaction that takes longer fails and its connection is closed.
	 */
	private void playTransaction(HttpTransaction txn)
	{
		ServerConnectionHandler handler;
		try {
			handler = getHandler(txn);
		}
		catch (GeneralSecurityException e) {
			recordError(txn, null, new PlaybackError(TextFactory.getText("VirtualUser.ssl_unavailable", new Object[] {e.getMessage()}), e.toString(), false));
			return;
		}
		if (handler == null) {
			recordError(txn, null, new PlaybackError(TextFactory.getText("VirtualUser.no_host", new Object[] {_testcase.getTitle(txn)}), null, false));
			return;
		}
		DataSourceAssembler assembler = ((HttpAssemblerAdapter)handler.getAssembler()).getDataSourceAssembler();
		for (TransactionProcessor processor : txn.getPostProcessors()) {
			if (processor.getPriorityClass() >= BEFORE_REQUEST)
				processor.processTransaction(txn, null, _user_state, handler, this, assembler);
		}
		CountDownLatch done = new CountDownLatch(1);
		_pending = done;
		_pending_txn = txn;
		handler.sendRequest(txn);
		long timeout = SystemProperties.getInstance().getDefaultAgentReadTimeout().toMilliSeconds();
		try {
			if (!done.await(timeout, TimeUnit.MILLISECONDS)) {
				handler.close(new NetworkError(TextFactory.getText("VirtualUser.timeout", new Object[] {timeout / 1000}), null));
				done.await(5, TimeUnit.SECONDS);
			}
		}
		catch (InterruptedException e) {
			handler.close(new NetworkError(TextFactory.getText("VirtualUser.stopped"), null));
		}
		finally {
			_pending = null;
			_pending_txn = null;
		}
	}

	private ServerConnectionHandler getHandler(HttpTransaction txn) throws GeneralSecurityException
	{
		boolean secure = txn.isSecure();
		String host_port = txn.getRequest().getHeaders().getHostPort(secure);
		if (host_port == null)
			return null;
		String key = (secure ? "https://" : "http://") + host_port;
		ServerConnectionHandler handler = _handlers.get(key);
		if (handler == null) {
			if (secure)
				handler = new ServerConnectionHandlerSSL(_replay_context.getChannelRunner(), _context.getNetworkContext(),
				                                         host_port, _replay_context.getClientSSLContext(), null);
			else
				handler = new ServerConnectionHandler(_replay_context.getChannelRunner(), _context.getNetworkContext(),
				                                      host_port, null);
			DataSourceAssembler assembler = _state == _user_state ? new DataSourceAssembler(_user_state)
			                                                      : new DataSourceAssembler(_state, _user_state);
			assembler.setConnectionState(handler);
			handler.setAssembler(new HttpAssemblerAdapter(assembler));
			handler.addConnectionListener(_handler_listener);
			handler.addTransactionListener(_handler_listener);
			_handlers.put(key, handler);
			_bc_state._url_states.put(handler, new UrlState());
		}
		return handler;
	}

	private void closeConnections(Error error)
	{
		for (ServerConnectionHandler handler : new ArrayList<ServerConnectionHandler>(_handlers.values())) {
			if (error == null)
				handler.close();
			else
				handler.close(error);
		}
	}

	//------------------------------------------------------------------------------

	/**
	 * Checks the response of a transaction and takes the values of its extractors and
	 * post-processors from it.
	 * @return the errors found; empty if none
	 */
	private List<Error> processResponse(HttpTransaction txn, ServerConnectionHandler handler)
	{
		List<Error> errors = new ArrayList<Error>();
		HttpResponse response = handler.peekResponse();
		HttpAssembler<?> written = handler.getAssembler();
		HttpRequest request = null;
		if (written.countHeldMessages() > 0)
			request = (HttpRequest)written.captureWrittenMessage(written.captureIndexOfBaseMessage());
		if (request == null)
			request = txn.getRequest();
		DataSourceAssembler assembler = ((HttpAssemblerAdapter)handler.getAssembler()).getDataSourceAssembler();

		// as a browser does, the user keeps the cookies the servers set
		COOKIES.extractCookies(request, response, _user_state.getCookieJar(), assembler);

		int recorded = txn.getResponse() == null ? 0 : txn.getResponse().getStatusLine().getStatusCode();
		int status = response.getStatusLine().getStatusCode();
		// the status codes expected of the transaction, if set, check the status instead of the recorded one
		boolean expected = false;
		for (HttpValidator validator : txn.getValidators())
			expected |= validator instanceof FreeformStatusValidator;
		if (recorded != 0 && status != recorded && status >= 400 && !expected) {
			String message = TextFactory.getText("VirtualUser.unexpected_status", new Object[] {status, recorded, _testcase.getTitle(txn)});
			errors.add(new ValidationError(message, message + "\n" + response.getStatusLine() + "\n" + response.getTextContent(2000)));
		}
		for (HttpValidator validator : txn.getValidators()) {
			String failure = validator.validate(response);
			if (failure != null)
				errors.add(new ValidationError(failure, response.getStatusLine().toString()));
		}
		for (HttpExtractor extractor : txn.getExtractors()) {
			try {
				extractor.extractData(request, response, _user_state, assembler);
			}
			catch (ExtractorSourceNotFoundException e) {
				String name = extractor.getVariableName();
				errors.add(new ExtractionError(TextFactory.getText("VirtualUser.extraction_failed",
				                                                   new Object[] {name == null ? extractor.toString() : name, _testcase.getTitle(txn)}),
				                               e.getMessage()));
			}
		}
		List<TransactionProcessor> processors = new ArrayList<TransactionProcessor>();
		for (TransactionProcessor processor : txn.getPostProcessors()) {
			if (processor.getPriorityClass() < BEFORE_REQUEST)
				processors.add(processor);
		}
		processors.sort(Comparator.comparingInt(TransactionProcessor::getPriorityClass));
		for (TransactionProcessor processor : processors)
			processor.processTransaction(txn, response, _user_state, handler, this, assembler);

		for (Error error : errors) {
			if (error instanceof PlaybackError)
				((PlaybackError)error).setTransaction(getMetricSetId(txn), withScheme(txn, request), response);
		}
		return errors;
	}

	private int getMetricSetId(HttpTransaction txn)
	{
		MetricSetDefinition def = _entry_def == null ? null : _entry_def.getTransactionDefinition(txn);
		return def == null ? -1 : def.getSetId();
	}

	/**
	 * @return the request as an error keeps it: its URL absolute, so that it tells the scheme it
	 *         was sent with
	 */
	private static HttpRequest withScheme(HttpTransaction txn, HttpRequest request)
	{
		RequestLine line = request.getRequestLine();
		String text = line.toString();
		byte[] bytes = (text.substring(0, line.getUrlStart()) + request.getFullURL(txn.isSecure())
		                + text.substring(line.getUrlStart() + line.getUrlLength()) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
		try {
			return new HttpRequest(new RequestLine(bytes, 0, bytes.length), request.getHeaders(), request.getBody());
		}
		catch (ParsingException e) {
			return request;
		}
	}

	private void recordError(Error error)
	{
		_accumulator.recordError(error, _entry_def);
		_listener.errorRecorded(error);
	}

	private void recordError(HttpTransaction txn, HttpRequest request, PlaybackError error)
	{
		error.setTransaction(getMetricSetId(txn), withScheme(txn, request == null ? txn.getRequest() : request), null);
		_page_failed = true;
		MetricSetDefinition txn_def = _entry_def == null ? null : _entry_def.getTransactionDefinition(txn);
		_accumulator.recordError(error, _entry_def, txn_def, getPageDefinition());
		_listener.errorRecorded(error);
	}

	/**
	 * @return the metric set of the page being played, or null
	 */
	private MetricSetDefinition getPageDefinition()
	{
		return _entry_def == null ? null : _entry_def.getPageDefinition(_testcase.getPage(_bc_state._page_index));
	}

	private void transactionDone(HttpTransaction txn)
	{
		CountDownLatch pending = _pending;
		if (pending != null && _pending_txn == txn)
			pending.countDown();
	}

	/**
	 * Writes the transaction to the user's session log, if it has one: its request line, the
	 * status of its response, its first error, and the content of the response if the user's
	 * content save delegate saves it.
	 */
	private void archive(HttpTransaction txn, HttpResponse response, Error error)
	{
		ArchivedVU archive = _archive;
		if (archive == null)
			return;
		StringBuilder entry = new StringBuilder(txn.getRequest().getRequestLine().toString());
		if (response != null)
			entry.append(" -> ").append(response.getStatusLine()).append(" (").append(response.getLength()).append(" bytes)");
		if (error != null)
			entry.append(" ERROR: ").append(error.getDescription());
		OptimizedSaveDelegate saver = _context.getNetworkContext().getContentSaveDelegate();
		if (saver != null && saver.isContentSaved(txn, response))
			entry.append(System.lineSeparator()).append(response.getTextContent());
		archive.write(entry.toString());
	}

	//------------------------------------------------------------------------------

	/**
	 * Listens to the user's connections: it times the transactions, processes their responses
	 * and passes the events on to the user's listeners.
	 */
	private class HandlerListener implements ConnectionListener, TransactionListener
	{
		public void connectionInitiated(ChannelConnectionHandler handler)
		{
			_listener.connectionInitiated(handler);
		}

		public void connectionOpened(ChannelConnectionHandler handler)
		{
			_listener.connectionOpened(handler);
		}

		public void connectionClosed(ChannelConnectionHandler handler, Error error)
		{
			_listener.connectionClosed(handler, error);
		}

		public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler)
		{
			_bc_state.getUrlState(handler).markRequestStarted();
			_listener.requestStarted(txn, handler);
		}

		public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
		{
			_bc_state.getUrlState(handler).markRequestCompleted();
			_listener.requestCompleted(txn, handler);
		}

		public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler)
		{
			_bc_state.getUrlState(handler).markResponseStarted();
			_listener.responseStarted(txn, handler);
		}

		public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler)
		{
			UrlState timing = _bc_state.getUrlState(handler);
			timing.markResponseCompleted();
			ServerConnectionHandler sch = (ServerConnectionHandler)handler;
			try {
				List<Error> errors = processResponse(txn, sch);
				HttpResponse response = sch.peekResponse();
				MetricSetDefinition txn_def = _entry_def == null ? null : _entry_def.getTransactionDefinition(txn);
				_accumulator.recordTransaction(response == null ? 0 : response.getLength(), timing.getTTFBMs() + timing.getResponseDurationMs(),
				                               _entry_def, txn_def, getPageDefinition());
				archive(txn, response, errors.isEmpty() ? null : errors.get(0));
				if (errors.isEmpty()) {
					_listener.responseCompleted(txn, handler);
				}
				else {
					_listener.transactionFailure(txn, handler, errors.get(0));
					_page_failed = true;
					for (Error error : errors) {
						_accumulator.recordError(error, _entry_def, txn_def, getPageDefinition());
						_listener.errorRecorded(error);
					}
				}
			}
			catch (RuntimeException e) {
				Debug.log.out("VirtualUser.responseCompleted() - " + _testcase.getTitle(txn), e);
				recordError(txn, null, new PlaybackError(TextFactory.getText("VirtualUser.internal_error", new Object[] {e.toString()}), null, false));
			}
			finally {
				transactionDone(txn);
			}
		}

		public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler)
		{
			_listener.transactionRestartedForCAN(txn, handler);
		}

		public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error)
		{
			try {
				_bc_state.getUrlState(handler).markComplete();
				PlaybackError failure;
				if (error instanceof PlaybackError) {
					failure = (PlaybackError)error;
				}
				else {
					failure = new PlaybackError(error.getDescription(), error.getLongDescription(), error.isWarningOnly());
				}
				failure.setTransaction(getMetricSetId(txn), withScheme(txn, txn.getRequest()), null);
				_page_failed = true;
				_listener.transactionFailure(txn, handler, failure);
				MetricSetDefinition txn_def = _entry_def == null ? null : _entry_def.getTransactionDefinition(txn);
				_accumulator.recordError(failure, _entry_def, txn_def, getPageDefinition());
				_listener.errorRecorded(failure);
				archive(txn, null, failure);
			}
			finally {
				transactionDone(txn);
			}
		}
	}

	/**
	 * Where the user is in its test case: the page it plays and the timing of the transaction
	 * on each of its connections.
	 */
	public static class BCState
	{
		public int getCurrentPageIndex()
		{
			return _page_index;
		}

		/**
		 * @return the timing of the transaction on the connection
		 */
		public UrlState getUrlState(ChannelConnectionHandler handler)
		{
			UrlState state = _url_states.get(handler);
			if (state == null) {
				state = new UrlState();
				_url_states.put(handler, state);
			}
			return state;
		}

		private volatile int _page_index;
		private final Map<ChannelConnectionHandler, UrlState> _url_states = new ConcurrentHashMap<ChannelConnectionHandler, UrlState>();
	}

	//------------------------------------------------------------------------------

	private final VUGroup _group;
	private volatile UserContext _context;
	private final ProfileEntryMetricSetDefinition _entry_def;
	private final VUMetricsAccumulator _accumulator;
	private final UserState _user_state;
	private final IContextualUserState _state;
	private final HTTPTestCase _testcase;
	private final BCState _bc_state = new BCState();
	private final Map<String, ServerConnectionHandler> _handlers = new ConcurrentHashMap<String, ServerConnectionHandler>();
	private final HandlerListener _handler_listener = new HandlerListener();
	private ReplayContext _replay_context;
	private Thread _thread;
	private boolean _resume;
	private boolean _stop_requested;
	private boolean _abort_think;
	private volatile boolean _thinking;
	private volatile CountDownLatch _pending;
	private volatile HttpTransaction _pending_txn;
	private long _startup_delay;
	private volatile ArchivedVU _archive;
	/** Whether an error was recorded on the page being played: it does not count as completed. */
	private volatile boolean _page_failed;

	private final MethodDispatcher _listeners = new ConcurrentMethodDispatcher(VUEventListener.class);
	private final VUEventListener _listener = (VUEventListener)MethodDispatcher.getImplementation(_listeners);

	private static final CookieExtractor COOKIES = new CookieExtractor();
	/** The priority class of the post-processors that run before the request of their transaction is sent. */
	private static final int BEFORE_REQUEST = 3;
	/** How often a user waiting to start checks whether its group is stopping (ms). */
	private static final long STOP_CHECK_PERIOD = 100;
	public static boolean _debug_progress = DebugProperties.getDebugState("VirtualUser.progress");
}
