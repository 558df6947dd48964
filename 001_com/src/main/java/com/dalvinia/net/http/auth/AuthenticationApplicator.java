package com.dalvinia.net.http.auth;

import com.aldelix.trainer.model.TestCaseEnumerationAdapter;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HeaderSetMap;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.playback.datasource2.AuthenticationDataSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAnalyzer;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementException;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.List;
import java.util.ListIterator;

/** 
 * Adds credentials to the requests that need them (server and proxy
 * authentication headers) and binds the Content-Length header of requests
 * with a body to the length of that body.
 */
public class AuthenticationApplicator extends TestCaseEnumerationAdapter
{
  /**
   * Server authentication is applied before proxy authentication. The Content-Length binding comes
   * last so it follows the body's current source.
   */
  @Override
  public void transaction(HttpTransaction txn, int number) 
  {
    // Must be set before applyAuthenticationHeaders, because getInsertionPoint reads the
    // transaction's request and intercepts from it.
    _txn = txn;
    
    HttpRequestFieldFacade request = new HttpRequestFieldFacade(txn);
    HeaderSetFacade headers = request.getHeaderSet();
    
    applyAuthenticationHeaders(headers, HttpAuthenticationType.SERVER);
    applyAuthenticationHeaders(headers, HttpAuthenticationType.PROXY);
    
    FieldFacade body = request.getBody();
    // Requests without a body keep their Content-Length headers unchanged.
    if (body != null) {
      for (NameValueFieldFacade length : headers.getHeadersById(HeaderID.CONTENT_LENGTH)) {
        // Every Content-Length header becomes a transform of the body's length. Later edits to the
        // body then keep the header consistent.
        length.getValue().setSource(new TransformedDataSource<>
          (DataSourceInitializer.createAutomaticContext(), body.getCurrentSource(true), ByteLengthTransform.INSTANCE),
          false, DataSourceReplacementConflictHandler.REPLACE_ALL);
      }
    }
  }

  private void applyAuthenticationHeaders
    (HeaderSetFacade headers, HttpAuthenticationType authtype)
  {
    List<NameValueFieldFacade> authheaders = headers.getHeadersById(authtype.request_header);
    if (authheaders.isEmpty()) {
      DataSource source = headers.getCurrentSource(false);
      // Iterate through referenced datasources looking for an auth header with matching authtype.
      for (AuthenticationDataSource ds : DataSourceAnalyzer.findReferencedDataSourcesOfType(source, AuthenticationDataSource.class)) {
        // The headers already reference a generated credential source of this type, so inserting
        // another would duplicate the header.
        if (ds.getAuthenticationType() == authtype) {
          return;
        }
      }
      if (source instanceof PartitionableDataSource) {
        PartitionableDataSource partsource = (PartitionableDataSource) source;
        // A zero-length replacement at the insertion point is a pure insertion. INSERT_BEFORE
        // places it ahead of anything starting at that offset.
        PartitionableDataSource inserted = partsource.replaceRegion
          (getInsertionPoint(authtype.request_header),
           0,
           new AuthenticationDataSource(_source_init, authtype),
           DataSourceReplacementConflictHandler.INSERT_BEFORE);
        headers.setSource
          (inserted,
           false,
           DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH);
      }
      else {
        // Sources that cannot be split are left unchanged, and the request goes out without this
        // header.
        Debug.log.out("AuthenticationApplicator - unable to insert authentication header into source " + source);
      }
    }
    else {
      for (NameValueFieldFacade authheader : authheaders) {
        try {
          // Check if this auth header contains a Bearer token - if so, do not overwrite.
          // Prefer the recorded value, falling back to the current string value.
          DataSource recordedSource = authheader.getValue().getRecordedSource();
          String authValue = recordedSource != null 
            ? recordedSource.toString() 
            : authheader.getValue().getStringValue();
          Debug.log.out("AuthenticationApplicator - checking auth header value of length: " + 
            (authValue != null ? String.valueOf(authValue.length()) : "null"));
          
          // The value may be just "Bearer <token>" or the full header format
          boolean isBearerToken = false;
          if (authValue != null) {
            // Matching is case-insensitive after trimming. The second form covers a recorded value
            // that holds the whole header line.
            String normalizedValue = authValue.trim().toLowerCase();
            // Match "bearer ..." or "authorization: ... bearer ..."
            isBearerToken = normalizedValue.startsWith("bearer ") || 
                           (normalizedValue.startsWith("authorization:") && 
                            normalizedValue.contains("bearer "));
          }
          if (isBearerToken) {
            // Preserve existing Bearer token - don't overwrite it
            continue;
          }
          authheader.setSource(new AuthenticationDataSource(_source_init, authtype), false, DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED);
        }
        catch (DataSourceReplacementException ex) {
          // A failure on one header is only logged, and the loop goes on to the remaining headers.
          Debug.log.out("AuthenticationApplicator - unable to apply authentication header source", ex);
        }
      }
    }
  }

  /**
   * Finds the offset in the request headers where the given (absent) header
   * should be inserted, based on its position in intercepted transactions.
   */
  private int getInsertionPoint(HeaderID header) 
  {
    HeaderSet reqheaders = _txn.getRequest().getHeaders();
    // Precondition: the header must be absent from the request.
    if (reqheaders.findHeaderByID(header) >= 0) {
      throw new IllegalArgumentException("trying to insert a header that already exists");
    }
    
    int headerindex = findObjectiveIndexForHeader(header);
    // No intercepted request carries this header, so it goes at the very start of the headers.
    if (headerindex < 0) {
      return 0;
    }
    
    HeaderSetMap map = reqheaders.getMap();
    int numheaders = map.getNumberHeaders();
    // The recorded position lies past the current headers, so the new header is appended after the
    // last one.
    if (headerindex >= numheaders && numheaders > 0) {
      int lastheader = numheaders - 1;
      return map.getHeaderStartIndex(lastheader) + map.getHeaderLength(lastheader);
    }
    
    return map.getHeaderStartIndex(headerindex);
  }
  
  /** 
   * Returns the header index of the given header in the last intercepted
   * transaction that contains it, or -1 if none does.
   */
  private int findObjectiveIndexForHeader(HeaderID header) 
  {
    List<HttpTransaction> intercepts = _txn.getInterceptedTransactions();
    if (intercepts == null) {
      return -1;
    }
    
    // Returning anything except the LAST found header could be considered wrong. 
    ListIterator<HttpTransaction> li = intercepts.listIterator(intercepts.size());
    while (li.hasPrevious()) {
      HttpTransaction intercept = li.previous();
      int match = intercept.getRequest().getHeaders().findHeaderByID(header);
      if (match >= 0) {
        return match;
      }
    }
    
    return -1;
  }

  private HttpTransaction _txn;
  
  private final DataSourceInitializer _source_init = DataSourceInitializer.createNewContext
    (AutomatedDataSourceAuthor.Authenticator);

}
