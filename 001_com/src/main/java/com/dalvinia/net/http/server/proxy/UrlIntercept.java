/*
 * Answers a proxied request with one stored response when the request's full URL begins with a
 * configured prefix, until that response has been handed out a set number of times. getResponse
 * builds the URL with request.getFullURL(secure), tests the prefix, checks the remaining budget
 * through isValid and then bumps the counter under the object's lock; resetUsageCount reopens the
 * budget. A null result means no match or no uses left.
 */
package com.dalvinia.net.http.server.proxy;

import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;

/**
 * Intercepts requests whose URL starts with a given prefix and answers them with a fixed response,
 * up to a limited number of times.
 */
public class UrlIntercept implements ProxyIntercept
{
  /**
   * usages is how many times the response may be returned; zero or a negative value makes isValid
   * false from the start, so the intercept never answers.
   */
  public UrlIntercept(String full_url, HttpResponse response, int usages)
  {
    _max_usages = usages;
    _usage_counter = 0;
    _response = response;
    _full_url = full_url;
    System.out.println("DEBUG UrlIntercept: Created intercept for URL: " + full_url);
  }
  
  public HttpResponse
  getResponse(HttpRequest request, boolean secure)
  {
    String requestUrl = request.getFullURL(secure);
    
    // Debug proxy_check intercepts
    if (requestUrl.contains("proxy_check.html")) {
      System.out.println("DEBUG UrlIntercept: Checking intercept '" + _full_url + "' against request '" + requestUrl + "'");
    }
    
    if (requestUrl.startsWith(_full_url))
    {
      boolean isValid = isValid();
      
      if (isValid)
      {
        // DEBUG: Log when we DO intercept proxy_check
        if (requestUrl.contains("proxy_check.html")) {
          System.out.println("DEBUG UrlIntercept: MATCHED! Returning response for: " + requestUrl);
        }
        
        synchronized(this)
        {
          _usage_counter++;
        }
        // The same response object is returned on every match.
        return(_response);
      }
    }
    
    return(null);
  }
  
  public boolean
  isValid()
  {
    // Example: with usages 2, counts 0 and 1 pass and count 2 fails, so exactly two matches are
    // answered before a reset.
    if (getUsageCount() < _max_usages)
      return(true);
    return(false);
  }
  
  public String
  getUrl()
  {
    return(_full_url);
  }
  
  
  public synchronized int
  getUsageCount()
  {
    return(_usage_counter);
  }
  
  
  public synchronized void
  resetUsageCount()
  {
    _usage_counter = 0;
  }
  
  
  public HttpResponse
  getResponseOnIntercept()
  {
    return(_response);
  }
  
  
  private final String _full_url;
  private final HttpResponse _response;
  private final int _max_usages;
  /**
   * Read, reset and incremented under this object's lock.
   */
  private int _usage_counter;
}
