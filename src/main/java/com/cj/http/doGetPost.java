/*
 * JSP body tag that performs an HTTP request and puts the response text on the page or in a
 * page-scope variable. Attributes arrive through the setters, nested setParam and setHeader tags
 * fill the params and headers tables, and doAfterBody keeps the trimmed body as POST data.
 * doEndTag then does one of three things: starts an aGetPost thread and outputs nothing, fetches
 * directly, or, when ttl is positive, serves from a time-limited cache kept in application or
 * session attributes. Every field is reset after the end tag.
 */
package com.cj.http;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class doGetPost extends BodyTagSupport
{
    PageContext pageContext;
    /**
     * Keys inside each cache entry table: TIMESTAMP holds the store time in milliseconds,
     * CACHEVALUE holds the response text.
     */
    private static final String TIMESTAMP = "1";
    private static final String CACHEVALUE = "2";

    /**
     * Attribute names of the two cache roots, one for GET and one for all other methods. Each root
     * maps a url to a table of request keys, and each request key maps to an entry table.
     */
    private static final String GETPOSTGETCACHE = "gtpstgtchcj2002";
    private static final String GETPOSTPUTCACHE = "gtpstptchcj2002";
    private String url = null;
    private String id = null;
    /**
     * Seconds a cached response stays valid; zero or less bypasses the cache.
     */
    private int ttl = 0;
    private boolean asynch = false;
    private String method = "get";
    private String scope = "APPLICATION";
    private String localPath = null;
    private String proxyHost = null;
    private String proxyPort = null;
    private int timeout = -1;

    private Hashtable params = null;
    private Hashtable headers = null;
    private String sBody = null;
    private String encoding = null;

    public void setEncoding(String encoding)
    {
	this.encoding = encoding;
    }

    public String getEncoding()
    {
	return this.encoding;
    }

    public void setUrl(String url)
    {
	this.url = url;
    }

    public String getUrl()
    {
	return this.url;
    }

    public void setId(String id)
    {
	this.id = id;
    }

    public String getId()
    {
	return this.id;
    }

    public void setMethod(String method)
    {
	this.method = method;
    }

    public String getMethod()
    {
	return method;
    }

    public void setTtl(int ttl)
    {
	this.ttl = ttl;
    }

    public int getTtl()
    {
	return this.ttl;
    }

    public void setAsynch(boolean asynch)
    {
	this.asynch = asynch;
    }

    public boolean getAsynch()
    {
	return this.asynch;
    }

    /**
     * Stored in upper case. The cache methods treat APPLICATION as the servlet context and any
     * other value as the session. A null scope throws NullPointerException.
     */
    public void setScope(String scope)
    {
	this.scope = scope.toUpperCase();
    }

    public String getScope()
    {
	return this.scope;
    }

    public void setLocalPath(String localPath)
    {
	this.localPath = localPath;
    }

    public String getLocalPath()
    {
	return this.localPath;
    }


    public void setProxyHost(String proxyHost)
    {
	this.proxyHost = proxyHost;
    }

    public String getProxyHost()
    {
	return this.proxyHost;
    }

    public void setProxyPort(String proxyPort)
    {
	this.proxyPort = proxyPort;
    }

    public String getProxyPort()
    {
	return this.proxyPort;
    }

    /**
     * Called by nested setParam tags; a repeated name keeps the last value.
     */
    public void setParam(String name, String value)
    {
	if(params == null)
		params = new Hashtable();
	params.put(name, value);
    }

    public void setHeader(String name, String value)
    {
	if(headers == null)
	    headers = new Hashtable();
	headers.put(name, value);
    }

    public void setPageContext(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    /**
     * Clears params and headers before the body runs, so the nested tags collect them afresh.
     */
    public void doInitBody()
    {
	this.params = null;
	this.headers = null;
    }

    public void setTimeout(int timeout)
    {
	this.timeout = timeout;
    }

    public int getTimeout()
    {
	return this.timeout;
    }

    public int doAfterBody()
    {
        BodyContent bodyContent = getBodyContent();
        if(bodyContent != null)
        {
            sBody = bodyContent.getString();
	    bodyContent.clearBody();
        }
	// The body is trimmed, and a missing body becomes an empty string; SKIP_BODY means the body is
	// evaluated once.
	if(sBody == null)
		sBody = "";
	else
		sBody = sBody.trim();
        return SKIP_BODY;
    }

    public int doEndTag()
	    throws JspException
    {
	HttpBean hb;
	// Asynchronous requests ignore ttl, id and the cache and write nothing to the page.
	if(asynch)
	{
	    (new aGetPost(method, url, params, headers, sBody, localPath, timeout, proxyHost, proxyPort, encoding, pageContext.getServletContext())).start();
	}else
	{
	    if(ttl <= 0)
	    {
		GetPost gp = new GetPost();
		if(localPath != null)
		{
		    gp.setLocalPath(localPath);
		    gp.setContext(pageContext.getServletContext());
		}
		hb = gp.doAction( method, url, params, headers, sBody, timeout, proxyHost, proxyPort, encoding);
	    }else
	    {
		// The key combines params, headers and, except for GET, the body, so POSTs to one url with
		// different bodies get separate entries.
		String key = makeString(params, headers) + ("GET".equals(method.toUpperCase()) ? "" : sBody), cache;
		if((cache= getFromCache(method, url, key, ttl, scope)) == null)
		{
		    GetPost gp = new GetPost();
		    if(localPath != null)
		    {
			gp.setLocalPath(localPath);
			gp.setContext(pageContext.getServletContext());
		    }
		    hb = gp.doAction( method, url, params, headers, sBody, timeout, proxyHost, proxyPort, encoding);
		    // Whatever data the fetch returned is stored, including failure messages.
		    putCache(method, url, key, scope, hb.getData());
		}else
		{
		    hb = new HttpBean();
		    hb.setData(cache);
		}
	    }

	    // With an id the text becomes a page-scope String, matching the variable strVariable
	    // declares; otherwise it is written to the page output.
	    if(id != null)
	    {
		pageContext.setAttribute(id, hb.getData(), PageContext.PAGE_SCOPE);
	    }else
	    {
		try{
		    pageContext.getOut().write(hb.getData());
		}catch(Exception e)
		{
		    throw new JspException("HTTP tag: could not write data");
		}
	    }
	}
	dropData();
	return EVAL_PAGE;
    }

    public void release()
    {
	 dropData();
    }

    private void dropData()
    {
    	ttl = 0;
    	asynch = false;
    	method = "get";
    	sBody = null;
    	url = null;
    	id = null;
    	localPath = null;
    	scope = "APPLICATION";
    	params = null;
    	headers = null;
    	proxyHost = null;
    	proxyPort = null;
    	timeout = -1;
    	encoding = null;
    }

    /**
     * Returns null when the root, session, url or key is absent, or when the entry has expired.
     */
    private String getFromCache(String method, String url, String key, int ttl, String scope)
    {
	if(scope.equals("APPLICATION"))
	{
	    if("GET".equals(method.toUpperCase()))
	    {
	    	Hashtable h = (Hashtable)pageContext.getAttribute(GETPOSTGETCACHE, PageContext.APPLICATION_SCOPE);
	    	if (h == null)
		    return null;
		return getFromCacheHash(h, url, key, ttl);
	    }else
	    {
	    	Hashtable h = (Hashtable)pageContext.getAttribute(GETPOSTPUTCACHE, PageContext.APPLICATION_SCOPE);
		if (h == null)
		    return null;
		return getFromCacheHash(h, url, key, ttl);
	    }
	}else
	{
	    HttpSession ses = pageContext.getSession();
	    if(ses == null)
		return null;
	    if("GET".equals(method.toUpperCase()))
	    {
	    	Hashtable h = (Hashtable)ses.getAttribute(GETPOSTGETCACHE);
		if (h == null)
		    return null;
		return getFromCacheHash(h, url, key, ttl);
	    }else
	    {
	    	Hashtable h = (Hashtable)ses.getAttribute(GETPOSTPUTCACHE);
		if (h == null)
		    return null;
		return getFromCacheHash(h, url, key, ttl);
	    }
	}
    }

    private void putCache(String method, String url, String key, String scope, String value)
    {
	if(scope.equals("APPLICATION"))
	{
	    if("GET".equals(method.toUpperCase()))
	    {
	    	Hashtable h = (Hashtable)pageContext.getAttribute(GETPOSTGETCACHE, PageContext.APPLICATION_SCOPE);
		if (h == null)
		{
		    h = new Hashtable();
		    pageContext.setAttribute(GETPOSTGETCACHE, h, PageContext.APPLICATION_SCOPE);
		}
		putCacheHash(h, url, key, value);
	    }else
	    {
	    	Hashtable h = (Hashtable)pageContext.getAttribute(GETPOSTPUTCACHE, PageContext.APPLICATION_SCOPE);
		if (h == null)
		{
		    h = new Hashtable();
		    pageContext.setAttribute(GETPOSTPUTCACHE, h, PageContext.APPLICATION_SCOPE);
		}
		putCacheHash(h, url, key, value);
	    }
	}else
	{
	    HttpSession ses = pageContext.getSession();
	    if(ses == null)
		return;
	    if("GET".equals(method.toUpperCase()))
	    {
	    	Hashtable h = (Hashtable)ses.getAttribute(GETPOSTGETCACHE);
		if (h == null)
		{
		    h = new Hashtable();
		    ses.setAttribute(GETPOSTGETCACHE, h);
		}
		putCacheHash(h, url, key, value);
	    }else
	    {
	    	Hashtable h = (Hashtable)ses.getAttribute(GETPOSTPUTCACHE);
		if (h == null)
		{
		    h = new Hashtable();
		    ses.setAttribute(GETPOSTPUTCACHE, h);
		}
		putCacheHash(h, url, key, value);
	    }
	}
    }

    private String getFromCacheHash(Hashtable cache, String url, String key, int ttl)
    {
	Hashtable h = (Hashtable)cache.get(url);
	if(h == null)
	    return null;
	Hashtable values = (Hashtable)h.get(key);
	if(values == null)
	    return null;
	// Multiplying by 1000L keeps the sum in long, so a large ttl does not overflow. Example: for
	// an entry stored at 10000 ms with ttl 5, the entry is valid through 15000; at 15001 it is
	// removed and null is returned, which forces a fresh fetch. The ttl used is the current tag's.
	if(((Long)values.get(TIMESTAMP)).longValue() + ttl*1000L < System.currentTimeMillis())
	{
	    h.remove(key);
	    return null;
	}

	return (String)values.get(CACHEVALUE);
    }

    private void putCacheHash(Hashtable cache, String url, String key, String value)
    {
	Hashtable h = (Hashtable)cache.get(url);
	if(h == null)
	{
	    h = new Hashtable();
	    cache.put(url, h);
	}
	// Each put replaces the key's entry with a fresh timestamp.
	Hashtable values = new Hashtable();
	values.put(TIMESTAMP, new Long(System.currentTimeMillis()));
	values.put(CACHEVALUE, value);
	h.put(key, values);
    }

    /**
     * Builds "s" followed by each param and header as an upper-cased name and its value. For
     * example, params {a=1} and headers {X=y} give sA1Xy. Pair order follows Hashtable
     * enumeration.
     */
    private String makeString(Hashtable params, Hashtable headers)
    {
	Enumeration e;
	StringBuffer sb = new StringBuffer("s");

	if(params != null)
	{
	    e = params.keys();
	    while(e.hasMoreElements())
	    {
		String key = (String)e.nextElement();
		sb.append(key.toUpperCase());
		sb.append(params.get(key));
	    }
	}

	if(headers != null)
	{
	    e = headers.keys();
	    while(e.hasMoreElements())
	    {
		String key = (String)e.nextElement();
		sb.append(key.toUpperCase());
		sb.append(headers.get(key));
	    }
	}

	return sb.toString();

    }
}
