/*
 * Walks the transactions of an HTTP test case and, for each plain (non-secure) request, makes the
 * start line and the Proxy-Connection and Proxy-Authorization headers match whether the proxy
 * selector returns a proxy address for that host and URL. A system property picks the path for
 * each transaction. One path swaps data sources in the request's field facades. The other path,
 * transaction_legacy, removes filters tagged with PROXIFY_TAG and adds fresh tagged filters. Both
 * paths share one UserState, whose parameter provider is set in the constructor, and both raise
 * _changed once per altered transaction.
 */
package com.aldelix.trainer.command;

import com.aldelix.param.DataSet;
import com.aldelix.param.OutOfDataError;
import com.aldelix.param.ParameterProvider;
import com.aldelix.param.ParameterSetProvider;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.UserState;
import com.dalvinia.net.http.filter.DeProxyifyHostHeaderFilter;
import com.dalvinia.net.http.filter.DeProxyifyStartLineFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.ProxifyStartLineFilter;
import com.dalvinia.net.http.filter.RemoveHeaderFilter;
import com.dalvinia.net.http.parsing.HostHeaderParser;
import com.dalvinia.net.http.proxy.iProxyAddressFactory;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.HumanDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.RequestDataSource;
import com.dalvinia.trainer.playback.datasource2.url.RequestLineUrlPathSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.HttpUrlFieldParser;

public class ProxifyTestcaseCommand extends TestcaseTraversalCommand
{
  /**
   * Builds the parameter set provider from every data set in the repository.
   */
  public ProxifyTestcaseCommand(HTTPTestCase testcase,iProxyAddressFactory proxyselector,Repository repo)
  {
    this(new ParameterSetProvider(repo.getDatasetList().
                                  toArray(new DataSet[0])),
         testcase,proxyselector);
  }
  public ProxifyTestcaseCommand(HTTPTestCase testcase,iProxyAddressFactory proxyselector,ParameterSetProvider psp)
  {
    // Hands on psp.createIndependantCopy() rather than psp itself, so the parameters read during
    // traversal come from that returned provider.
    this(psp.createIndependantCopy(),testcase,proxyselector);
  }
  private ProxifyTestcaseCommand(ParameterSetProvider        psp,
                                 HTTPTestCase testcase,
                                 iProxyAddressFactory proxyselector)
  {
    super("Proxify testcase",testcase);
    // Every traversal path dereferences the selector, so a null selector is rejected here rather
    // than failing midway through a test case.
    if(proxyselector==null)
      throw new NullPointerException("proxyselector");
    _proxy_selector = proxyselector;
    // Field initializers have already run by this point, so _userstate exists and gets its
    // provider before any transaction is visited.
    _userstate.setParameterProvider(new ParameterProvider(psp));
    _remove_proxy_headers  = new RemoveHeaderFilter[]
    {
      new RemoveHeaderFilter(HeaderID.PROXY_CONNECTION    ,50),
      new RemoveHeaderFilter(HeaderID.PROXY_AUTHORIZATION ,50)
    };
    // The tag lets a later legacy pass recognize these filters and remove them before deciding
    // again.
    for(RemoveHeaderFilter rhf : _remove_proxy_headers)
      rhf.setTag(PROXIFY_TAG);
  }
  @Override
  public void doUndo()
  {
    // this command is not undoable!!
  }
  public int getChangedTransactionCount()
  {
    // Counts transactions changed by earlier transaction() calls; each call adds at most one.
    return(_changed);
  }
  @Override
  public boolean isUndoable()
  {
    return false;
  }
  //---- test case traversal callback handler methods
  @Override
  public final void transaction(HttpTransaction txn,int trans_num)
  {
    if(!SystemProperties.getInstance().getVirtualUserRunWithDatasources())
      transaction_legacy(txn);
    else
    {
      // Both results are computed before the test so header stripping still runs when the start
      // line changed; putting the calls inside the || would skip stripProxyHeaders whenever
      // proxifyStartline returned true.
      boolean proxify_startline = proxifyStartline(txn,_proxy_selector,_userstate),
              strip_proxy_headers = stripProxyHeaders(txn,_proxy_selector,_userstate);
      if(proxify_startline || strip_proxy_headers)
        _changed++;
    }
  }
  //Transaction modification methods
  private static class HostAndURL
  {
    /**
     * Either string stays null when no source or fallback could supply it.
     */
    String          _host       = null,
                    _url        = null;
    DataSource _url_source;
  }
  /**
   * Resolves host and URL through a DataSourceAssembler bound to userstate and this transaction;
   * an OutOfDataError leaves that value null and moves on to fallbacks. The host then falls back
   * to the request-line URL host and then to the Host header, so it can still end up null. The URL
   * falls back to getFullURL(false).
   */
  private static HostAndURL guessHostAndURL(HttpTransaction txn,UserState userstate)
  {
    HostAndURL guess      = new HostAndURL();
    //1. get host and  URL from the RequestDataSource
    RequestDataSource request_source = txn.getRequestDataSource();
    guess._url_source = request_source.getUrlSource();
    DataSourceAssembler assembler = new DataSourceAssembler(userstate);
    assembler.setTransaction(txn);
    try
    {
      guess._host = HttpUrlFieldParser.getValueAsString(guess._url_source, HttpUrlFieldParser.UrlField.HostPort,assembler);
    }
    catch(OutOfDataError e) {}
    try
    {
      guess._url = DataSourceAssembler.getValueAsString(assembler,guess._url_source);
    }
    catch(OutOfDataError e) {}
    //2. generate best guess host for possible overrides from a bad Request Data Source
    if(guess._host==null)
      guess._host = txn.getRequest().getRequestLine().getUrl().getHost();
    if(guess._host==null)
      guess._host = txn.getRequest().getHeaders().getHeaderValueByID(HeaderID.HOST);
    //3. guess the  URL if we didn't get it from the Requst Data Source
    if(guess._url==null)
      guess._url = txn.getRequest().getFullURL(false);

    return(guess);
  }
  public static boolean proxifyStartline(HttpTransaction txn,iProxyAddressFactory proxy_selector,UserState userstate)
  {
    // Secure transactions are left alone and report no change.
    if(txn.isSecure())  //proxy does not apply!
      return false;
    HostAndURL guess      = guessHostAndURL(txn,userstate);
    //2. determine if this URL should be proxified
    boolean    proxied = true;
    try
    {
      proxied = proxy_selector.getProxyAddress(HostHeaderParser.getHost(guess._host),guess._url)!=null;
    }
    catch(Exception ex)
    {
      Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for "+guess._url,ex);
      return false;
    }
    //3. replace the HTTTPRequest start line Data Source with the new "toggle proxy" version
    HttpRequestFieldFacade root_facade = new HttpRequestFieldFacade(txn);
    // Wraps the existing URL source in a Proxifier-authored source carrying the desired proxied
    // flag, so the underlying URL data is kept.
    RequestLineUrlPathSource new_source = new RequestLineUrlPathSource(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier),guess._url_source,proxied);
    FieldFacade target = root_facade.getStartLine().getComponents().get("URI");
    //3a. do nothing if the current RequestLineUrlPathSource has the same proxified/delproxified value
    DataSource old_target_ds = target.getCurrentSource(false);
    // A source already in place is replaced only when it is the same class, its initial author is
    // not a human, and its flag differs. Example: a recorded RequestLineUrlPathSource with
    // isProxified() true and a selector returning null gives proxied false, so it is replaced; if
    // the selector returned an address, the method would return false.
    if(old_target_ds!=null)
    {
      if(!old_target_ds.getClass().equals(new_source.getClass()))    //a different kind of source is in place; leave it alone
        return false;
      if(DataSourceAnalyzer.getInitialAuthor(old_target_ds) instanceof HumanDataSourceAuthor)
        return false;
      if(((RequestLineUrlPathSource)old_target_ds).isProxified()==proxied)
        return false;
    }
    try
    {
      // A replacement exception is only logged, and the method still reports true.
      target.setSource(new_source,false,DataSourceReplacementConflictHandler.REPLACE_ALL);
    }
    catch(DataSourceReplacementException e)
    {
      Debug.log.out("ProxifyTestcaseCommand (when adjusting the startline) - ",e);
    }
    return true;
  }
  /**
   * Blanks proxy headers only for URLs the selector does not proxy; proxied URLs keep their
   * headers and the method returns false.
   */
  public static boolean stripProxyHeaders(HttpTransaction txn,iProxyAddressFactory proxy_selector,UserState userstate)
  {
    boolean changed = false;
    HttpRequestFieldFacade root_facade = new HttpRequestFieldFacade(txn);
    HeaderSetFacade        headers_facade = root_facade.getHeaderSet();
    //1. gather the target host and URL
    HostAndURL guess      = guessHostAndURL(txn,userstate);
    //2. determine if this URL should be proxified
    boolean    proxied = true;
    try
    {
      proxied = proxy_selector.getProxyAddress(HostHeaderParser.getHost(guess._host),guess._url)!=null;
    }
    catch(Exception ex)
    {
      Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for "+guess._url,ex);
      return false;
    }
    //3. do not alter anything if this URL should be proxified as usual;
    //   otherwise strip all values previously seen in Recorded/Proxifier modes ONLY
    if(!proxied)
    {
      // Walks every header matching each ID in PROXY_HEADERS, so duplicates of one header are each
      // handled.
      for(HeaderID unwanted_headers : PROXY_HEADERS)
        for(NameValueFieldFacade proxy_header : headers_facade.getHeadersById(unwanted_headers))
        {
          if(proxy_header==null)
            continue;
          DataSource old_source = proxy_header.getCurrentSource(false);
          // A header whose current author is not the Proxifier and whose initial author is not
          // Recorded (for example a hand-edited value) stops the method with false. Headers
          // already blanked earlier in this loop stay blanked.
          if(    (old_source!=null)
              && (   (!AutomatedDataSourceAuthor.Proxifier.equals(DataSourceAnalyzer.getAuthor(old_source)))
                  && (!AutomatedDataSourceAuthor.Recorded.equals(DataSourceAnalyzer.getInitialAuthor(old_source))))
            )
            return false;
          try
          {
            // Replaces the value with an empty Proxifier-authored byte source, using exact-match
            // conflict handling.
            proxy_header.setSource(new ByteArrayDataSource<>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Proxifier),new byte[0]),false,DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
            changed = true;
          }
          catch(DataSourceReplacementException e)
          {
            Debug.log.out("ProxifyTestcaseCommand - (when removing proxy headers) ",e);
          }
        }
    }

    return changed;
  }
  @SuppressWarnings("deprecation")
  public final void transaction_legacy(HttpTransaction txn)
  {
    if(txn.isSecure())  //proxy does not apply!
      return;
    boolean    changed      = false;
    HttpFilterList        filters      = txn.getFilters();
    // Iterates from the end so removing filter f does not shift the indexes still to be visited.
    for(int f=filters.size(); --f>=0; )
    {
      HttpFilter f_f    = filters.getFilter(f);
      String     f_tag  = f_f.getTag();
      if(PROXIFY_TAG.equals(f_tag))
      {
        filters.removeFilter(f);
        changed = true;
      }
    }
    String         host        = null;
    HttpRequest    request     = txn.getRequest();
    HeaderSet      headers     = request.getHeaders();
    // Prefers a filter that supplies the Host header value and falls back to a constant Host
    // filter; resolving it against _userstate gives the host that parameters would produce.
    HttpFilter     host_port_filter  = filters.findHeaderValueFilter(headers.findHeaderByID(HeaderID.HOST));
    if(host_port_filter==null)  //look for constant values, which don't depend on parameter values
      host_port_filter  = filters.findHeaderValueConstantFilter(HeaderID.HOST);
    if(host_port_filter!=null)
    {
      try
      {
        // Resolution failures are ignored, leaving host null for the fallbacks below.
        host = new String(host_port_filter.resolveFilter(request, _userstate, null, txn.getFilterMap(), null, null));
      }
      catch(Exception e)
      {
      }
    }
    if(host==null)
    {
      host = request.getRequestLine().getUrl().getHost();
      if(host==null)
        host = headers.getHeaderValueByID(HeaderID.HOST);
    }
    String  url = request.getFullURL(false);
    boolean proxied;
    try
    {
      proxied = _proxy_selector.getProxyAddress(HostHeaderParser.getHost(host),request.getFullURL(false))!=null;
    }
    catch(Exception ex)
    {
      Debug.log.out("ProxifyTestcaseCommand - unable to determine proxy requirement for "+url,ex);
      return;
    }
    // Acts only when the wanted state differs from the recorded start line. Example: proxied true
    // with a non-proxified start line adds the proxify filter; proxied false with a proxified
    // start line takes the deproxify branch; equal states add nothing.
    if(proxied^request.getRequestLine().isProxified())    //only when the start line's proxy state needs to change
    {
      if(proxied)
        filters.addFilter(_proxify_startline_filter);
      else
      {
        filters.addFilter(_deproxify_startline_filter);
        // The Host header is rewritten only when no existing filter already produces its value.
        if(host_port_filter==null)
          filters.addFilter(_deproxify_host_header);
        for(RemoveHeaderFilter rhf : _remove_proxy_headers)
          if(headers.findHeaderByID(rhf.getHeaderID())>=0)
            filters.addFilter(rhf);
      }
      changed = true;
    }
    // Removing old tagged filters alone still counts as a change, but a transaction counts once
    // even when filters were both removed and added.
    if(changed)
      _changed++;
  }
  /**
   * Tags the filter so the reverse scan in transaction_legacy strips it on a later pass.
   */
  private static HttpFilter initFilter(HttpFilter filter)
  {
    filter.setTag(PROXIFY_TAG);
    return filter;
  }
  //--------------Instance data
  private final iProxyAddressFactory           _proxy_selector;
  private int                   _changed;
  //Transaction modification data
  private final UserState                     _userstate                   = new UserState();
  private final HttpFilter                    _proxify_startline_filter    = initFilter(new ProxifyStartLineFilter());
  private final HttpFilter                    _deproxify_startline_filter  = initFilter(new DeProxyifyStartLineFilter(50));
  private final HttpFilter                    _deproxify_host_header       = initFilter(new DeProxyifyHostHeaderFilter(50));
  private final RemoveHeaderFilter[]          _remove_proxy_headers;
  /**
   * Header IDs checked by the data-source path; the legacy path covers the same two IDs through
   * _remove_proxy_headers.
   */
  private static final HeaderID[]             PROXY_HEADERS                = new HeaderID[]
  {
    HeaderID.PROXY_CONNECTION,
    HeaderID.PROXY_AUTHORIZATION
  };
  private static final String   PROXIFY_TAG                 = "Proxify";
}
