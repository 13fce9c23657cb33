/*
 * Runs a GetPost request on its own thread so the page that starts it does not wait. The
 * constructor takes a snapshot of every argument, copying params and headers into its own tables.
 * run performs the request and discards the result, so its only lasting effect is a response saved
 * under localPath.
 */
package com.cj.http;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.ServletContext;

public class aGetPost extends Thread
{
    private String method;
    private String url;
    private String localPath;
    private int timeout;
    private String proxyHost;
    private String proxyPort;

	private ServletContext context;

    private Hashtable params = new Hashtable();
    private Hashtable headers = new Hashtable();
    private String sBody;
    private String encoding;

    public aGetPost(String method,
	String url,
	Hashtable params,
	Hashtable headers,
	String sBody,
	String localPath,
	int timeout,
	String proxyHost,
	String proxyPort,
	String encoding,
	ServletContext context)
    {
	this.method = method;
	this.url = url;
	this.localPath = localPath;
	this.timeout = timeout;
	this.proxyPort = proxyPort;
	this.proxyHost = proxyHost;
	this.context = context;
	this.encoding = encoding;

	// The copy lets the tag reset or refill its own maps after start without changing this
	// request.
	if(params != null)
	{
	    Enumeration e = params.keys();
	    while(e.hasMoreElements())
	    {
		String key = (String)e.nextElement();
		this.params.put(key, params.get(key));
	    }
	}
	if(headers != null)
	{
	    Enumeration e = headers.keys();
	    while(e.hasMoreElements())
	    {
		String key = (String)e.nextElement();
		this.headers.put(key, headers.get(key));
	    }
	}
	this.sBody = sBody;
    }

    public void run()
    {
	GetPost gp = new GetPost();
	// The servlet context is passed only with a localPath, where relative paths need it.
	if(localPath != null)
	{
	    gp.setLocalPath(localPath);
	    gp.setContext(context);
	}
	gp.doAction(method, url, params, headers, sBody, timeout, proxyHost, proxyPort, encoding);
    }
}
