package com.dalvinia.analyzer.replay;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.ExtractionError;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.ValidationError;
import com.aldelix.util.Error;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpTransactionMetrics;
import com.dalvinia.net.http.io.ChannelConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandler;
import com.dalvinia.net.http.io.ServerConnectionHandlerSSL;
import com.dalvinia.net.http.parsing.HttpAssembler;
import com.dalvinia.trainer.playback.UrlState;
import com.dalvinia.trainer.playback.VUEventListener;
import com.dalvinia.trainer.playback.VirtualUser;
import com.dalvinia.util.Clock;
import com.dalvinia.util.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Listens to a virtual user's events and builds a new test case that mirrors the original one.
 * Each completed or failed transaction goes into the slot matching its position in the original
 * page.
 */
public class VUTestcaseBuilder implements VUEventListener {
	
	public VUTestcaseBuilder(VirtualUser user, HTTPTestCase new_testcase) {
		_user = user;
		_new_testcase = new_testcase;
		// The updater is started before this listener is registered, so it is running when the
		// first event hands it a page.
		_updater = new TestcaseUpdater(_new_testcase);
		_updater.start();
		
		_user.addVUEventListener(this);
	}
	
	
	//------------------------------------------------------------------------------
	
	
	private static HttpRequest getBaseRequest(List<HttpRequest> requests, int index) {
		// An empty list or a negative index, such as -1, yields null instead of throwing.
		if (index < 0 || index >= requests.size()) {
			return null;
		}
		
		// try to find the base (pivotal) request, starting with preferred request at index
		HttpRequest request = requests.get(index);
		if (request != null) {
			return request;
		}
		
		// search backwards from supposed index
		ListIterator<HttpRequest> li = requests.listIterator(index);
		while (li.hasPrevious()) {
			request = li.previous();
			if (request != null) {
				return request;
			}
		}
		
		// search forwards from supposed index
		li = requests.listIterator(index);
		while (li.hasNext()) {
			request = li.next();
			if (request != null) {
				return request;
			}
		}
		
		// give up
		return null;
	}
	
	
	private HttpTransaction createTransaction(HttpTransaction original_txn, ChannelConnectionHandler handler, Error error) {
		ServerConnectionHandler sch = (ServerConnectionHandler)handler;
		
		// retrieve the actual requests that came across the wire; the original request may have been modified by BC
		HttpAssembler<?> assembler = sch.getAssembler();
		int requestcount = assembler.countHeldMessages();
		List<HttpRequest> requests = new ArrayList<HttpRequest>(requestcount);
		for (int i=0; i<requestcount; i++) {
			HttpRequest request = (HttpRequest)assembler.captureWrittenMessage(i);
			requests.add(request);
		}
		
		// the base request of the sequence is the request whose response will actually be processed
		int baserequestindex = assembler.captureIndexOfBaseMessage();
		HttpRequest base_request = getBaseRequest(requests, baserequestindex);
		if (base_request == null) {
			return null;
		}
		HttpTransaction new_txn = new HttpTransaction(original_txn, base_request, sch instanceof ServerConnectionHandlerSSL);
		
		// get final response (if any)
		HttpResponse last_response;
		// Extraction and validation errors happen after a response arrived, so the real response
		// is kept. Any other error gets a response built from the error.
		if (error == null || error instanceof ExtractionError || error instanceof ValidationError) {
			last_response = HttpResponseFactory.cloneResponse(sch.peekResponse());
		} else {
			last_response = HttpResponseFactory.createErrorResponse(error, 0, error.getDescription());
		}
		new_txn.setResponse(last_response);
		
		// get intercepted responses (if any)
		List<HttpResponse> responses = sch.peekInterceptedResponses();
		if (responses == null || responses.isEmpty()) {
			// nothing more to do
		} else {
			// The handler's list is copied so that appending the final response leaves it
			// unchanged.
			responses = new ArrayList<HttpResponse>(responses);
			responses.add(last_response);
			
			// Pairing is by position, so it needs exactly one response per captured request. For
			// example, 3 captured requests pair with 2 intercepted responses plus the final one.
			if (responses.size() != requests.size()) {
				// nothing more to do; re-assembly will get the responses confused
			} else {
				HttpTransaction[] intercepted = new HttpTransaction[responses.size()];
				for (int i=0; i<intercepted.length; i++) {
					HttpTransaction intercept = new HttpTransaction();
					
					// secure only for the base transaction and those after it, and only if the new transaction is secure
					intercept.setSecure(new_txn.isSecure() && i >= baserequestindex);
					
					HttpRequest request = requests.get(i);
					intercept.setRequest(request);
					
					HttpResponse response = responses.get(i);
					intercept.setResponse(responses.get(i));
					
					intercepted[i] = intercept;
					
					// Metrics stored when a response was intercepted for a CAN restart are taken
					// out, so each set is used once.
					HttpTransactionMetrics metrics = _can_metrics_map.remove(response);
					if (metrics == null) {
						// for the last (base) transaction, time-stamp it from the measurements cloned when its response started
						if (i == intercepted.length-1) { 
							UrlState url_state = _cloned_timing_measurements.remove(original_txn);
							url_state.markComplete();
							metrics = collectTimingMetrics(url_state);
						}
					}
					
					// populate the request/response sizes, if possible
					if (metrics != null) {
						addSizingMetrics(metrics, request, response);
						intercept.setMetrics(metrics);
					}
				}
				new_txn.setInterceptedTransactions(intercepted);
			}
		}
		
		new_txn.setError(error);
		
		// the cloned UrlState may not have been removed above; remove it now
		_cloned_timing_measurements.remove(original_txn);
		
		// get timing info
		UrlState url_state = _user.getBCState().getUrlState(handler);
		HttpTransactionMetrics metrics = collectTimingMetrics(url_state);
		addSizingMetrics(metrics, base_request, last_response);
		new_txn.setMetrics(metrics);
		
		return new_txn;
	}
	
	
	// get timing info
	private static HttpTransactionMetrics collectTimingMetrics(UrlState url_state) {
		HttpTransactionMetrics metrics = new HttpTransactionMetrics();
		if (url_state.isRequestCompleted()) {
			metrics.setRequestDuration(url_state.getRequestDurationMs());
		}
		
		if (url_state.isResponseStarted()) {
			metrics.setTimeToFirstByte(url_state.getTTFBMs());
		}
		
		if (url_state.isResponseCompleted()) {
			metrics.setResponseDuration(url_state.getResponseDurationMs());
		}
		return metrics;
	}
	
	
	private void addSizingMetrics(HttpTransactionMetrics metrics, HttpRequest request, HttpResponse response) {
		if (request != null) {
			metrics.setRequestSize(request.getLength());
		}
		if (response != null) {
			metrics.setResponseSize(response.getLength());
		}
	}
	
	
	/**
	 * Stores new_txn in the slot at the original transaction's index. The first transaction
	 * recorded for a page creates that page.
	 */
	private void recordTransaction(HttpTransaction new_txn, HttpTransaction original_txn) {
		long time = System.nanoTime();
		
		if (_current_page == null && _page_start_NT == 0) {
			_page_start_NT = time;
		}
		
		// find the transaction index by finding the parent page thru the user's current test case (page) index
		WebPage original_page = lookupActiveOriginalPage();
		int txn_index = original_page.findTransaction(original_txn);
		
		// store the new transaction in the current page
		HttpTransaction former_txn = _current_txns[txn_index];
		_current_txns[txn_index] = new_txn;
		
		if (_current_page == null) {
			// create the new html page
			_current_page = new WebPage(new_txn, System.currentTimeMillis(), original_page);
			_updater.addPage(_current_page);
			
			// time the page start
			_current_page.start(_page_start_NT, Clock.PROCESSOR_TIME);
		} else {
			if (former_txn != null) {
				// subsequent finishing of the page transaction, replace it
				_updater.replaceTransaction(_current_page, new_txn, former_txn);
			} else {
				// normal intermediary case, find a reference transaction to add the new transaction after
				int i = txn_index - 1;
				while (i >= 0 && former_txn == null) {
					former_txn = _current_txns[i];
					i--;
				}
				_updater.addTransaction(_current_page, new_txn, former_txn);
			}
		}
	}
	
	
	//------------------------------------------------------------------------------
	
	
	@Override
	public void errorRecorded(Error error) {
	}
	
	
	@Override
	public void paused() {
	}
	
	
	@Override
	public void thinking(boolean thinking) {
	}
	
	
	@Override
	public void bcStarted() {
	}


	@Override
	public void loopStarted() {
	}


	@Override
	public void loopEnded(boolean complete) {
	}
	
	
	@Override
	public void bcEnded(boolean complete) {
	}
	
	
	@Override
	public void started() {
		_stopped = false;
		// The original test case is captured at each start, and page lookups resolve against it.
		_original_testcase = _user.getTestCase();
		_new_testcase.start(System.nanoTime(), Clock.PROCESSOR_TIME);
	}
	
	
	@Override
	public void stop() {
		// The flag is set first so that page and transaction events arriving during shutdown are
		// ignored.
		_stopped = true;
		if (_current_page != null) {
			finishPage();
		}
		
		_new_testcase.stop();
		
		_user.removeVUEventListener(this);
	}
	
	
	//------------------------------------------------------------------------------
	
	
	@Override
	public void pageStarted(Object id) {
		if (_stopped) {
			return; // still spooling down
		}
		
		WebPage original_page = lookupActiveOriginalPage();
		// The slots are sized to the original page's composite size so that indexes from
		// findTransaction fit.
		_current_txns = new HttpTransaction[original_page.getCompositeSize()];
		_page_start_NT = System.nanoTime(); // adjust for page start
		
		if (_last_page != null) {
			// Think time is the gap from the previous page's stop to this page's start. For
			// example, 1,500,000,000 ns becomes 1500 ms.
			long think_time = _page_start_NT - _last_page.getStopTime(Clock.PROCESSOR_TIME);
			_last_page.setTimeDelay(TimeUnit.NANOSECONDS.toMillis(think_time));
		}
	}
	
	
	private WebPage lookupActiveOriginalPage() {
		return _original_testcase.getPage(_user.getBCState().getCurrentPageIndex());
	}
	
	
	@Override
	public void pageEnded(Object id, boolean complete) {
		if (_stopped) {
			return; // still spooling down
		}
		
		if (_current_page != null) {
			finishPage();
			_current_page = null;
		}
	}
	
	
	private void finishPage() {
		_current_page.stop();
		
		WebPage original = lookupActiveOriginalPage();
		int original_page_txn_index = original.findPageTransaction();
		// This slot is null if the page transaction was never recorded.
		HttpTransaction target_txn = _current_txns[original_page_txn_index];
		
		_updater.setPageTransaction(_current_page, target_txn);
		_last_page = _current_page;
		_current_page = null;
	}
	
	
	
	//---------------------------------------------------------------------------
	
	
	@Override
	public void connectionInitiated(ChannelConnectionHandler handler) {
	}
	
	
	@Override
	public void connectionOpened(ChannelConnectionHandler handler) {
	}
	
	
	@Override
	public void connectionClosed(ChannelConnectionHandler handler, Error error) {
	}
	
	
	@Override
	public void requestStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
	}
	
	
	@Override
	public void requestCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
	}
	
	
	@Override
	public void responseStarted(HttpTransaction txn, ChannelConnectionHandler handler) {
		// clone measurement info before it is reset
		UrlState url_state = _user.getBCState().getUrlState(handler);
		// Keyed by transaction, so a later responseStarted for the same transaction overwrites the
		// earlier clone.
		_cloned_timing_measurements.put(txn, url_state.clone());
	}
	
	
	@Override
	public void transactionRestartedForCAN(HttpTransaction txn, ChannelConnectionHandler handler) {
		ServerConnectionHandler sch = (ServerConnectionHandler)handler;
		
		// The newest intercepted response is the one this restart concerns. Its timing is keyed by
		// that response so that createTransaction can attach it to the matching intercept.
		HttpResponse response = CollectionUtils.last(sch.peekInterceptedResponses());
		
		UrlState url_state = _cloned_timing_measurements.remove(txn);
		url_state.markComplete();
		HttpTransactionMetrics timing = collectTimingMetrics(url_state);
		_can_metrics_map.put(response, timing);
	}
	
	
	@Override
	public void responseCompleted(HttpTransaction txn, ChannelConnectionHandler handler) {
		if (_stopped) {
			return; // do not add transactions when not running
		}
		
		HttpTransaction new_txn = createTransaction(txn, handler, null);
		
		recordTransaction(new_txn, txn);
	}
	
	
	@Override
	public void transactionFailure(HttpTransaction txn, ChannelConnectionHandler handler, Error error) {
		if (_stopped) {
			return; // do not add transactions when not running
		}
		
		if (error != null) {
			// The error's time is made relative before it is copied into the new transaction.
			_user.getAccumulator().makeErrorTimeRelative(error);
		}
		
		HttpTransaction new_txn = createTransaction(txn, handler, error);
		// Null means no base request could be found, and such a failure is not recorded.
		if (new_txn != null) {
			// record the failed transaction in the current page
			recordTransaction(new_txn, txn);
		}
	}
	
	
	//-----------------------------------------------------------------------
	
	
	TestcaseUpdater getUpdater() {
		return _updater;
	}
	
	
	//-----------------------------------------------------------------------
	
	
	private VirtualUser _user;
	private HTTPTestCase _original_testcase;
	private HTTPTestCase _new_testcase;
	private final TestcaseUpdater _updater;
	private final Map<HttpResponse, HttpTransactionMetrics> _can_metrics_map = new HashMap<HttpResponse, HttpTransactionMetrics>();
	private final Map<HttpTransaction, UrlState> _cloned_timing_measurements = new HashMap<HttpTransaction, UrlState>();
	private long _page_start_NT = System.nanoTime()-20000;
	private WebPage _current_page = null;
	private HttpTransaction[] _current_txns = null;
	private boolean _stopped;
	private WebPage _last_page = null;
}
