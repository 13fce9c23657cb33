/*
 * Sends one blocking HTTP GET or POST through URLConnection and returns the response text in an
 * HttpBean. doAction applies the timeout and proxy settings, then passes control to doGet or
 * doPost. Both methods share one read path: it buffers text responses for decoding and, when
 * localPath is set, also streams the raw bytes to a file that getFile chooses. Failures never
 * throw; each stage instead returns a bean whose data is a short message. Set localPath and
 * context before calling doAction.
 */
package com.cj.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletContext;

public class GetPost
{
    private String NEWLINE = "\n";
        private String localPath;
	private ServletContext context;
    /**
     * Copied from doAction so doGet and doPost can apply it to each connection; zero or less
     * leaves connection timeouts at their defaults.
     */
    private int timeout;

    public GetPost()
    {
	NEWLINE = System.getProperty("line.separator");
	localPath = null;
    }

    public void setLocalPath(String localPath)
    {
	this.localPath = localPath;
    }

    public String getLocalPath()
    {
	return localPath;
    }

    public void setContext(ServletContext context)
    {
	this.context = context;
    }

    public ServletContext getContext()
    {
	return context;
    }


    /**
     * Method must be non-null and is compared case-insensitively: "get" takes the GET path, and
     * every other value, PUT included, is sent as a POST.
     */
    public HttpBean doAction(String method, String target, Hashtable params, Hashtable headers, String bodyData, int timeout, String proxyHost, String proxyPort, String encoding)
    {
	this.timeout = timeout;
	// A positive timeout is also written to JVM-wide system properties, so it reaches other
	// connections in this process and stays set after the call.
	if(timeout > 0)
	{
	Properties props = System.getProperties();
	props.put("sun.net.client.defaultConnectTimeout", ""+timeout);
	props.put("sun.net.client.defaultReadTimeout", ""+timeout);
	System.setProperties(props);
	}

	// Proxy settings are likewise process-wide, need both host and port, and are not removed
	// afterwards, so later calls still inherit them.
	if(proxyHost != null && proxyPort != null)
	{
	Properties props = System.getProperties();
	props.put("proxySet", "true");
	props.put("proxyHost", proxyHost);
	props.put("proxyPort", proxyPort);
	System.setProperties(props);
	}

	if("GET".equals(method.toUpperCase()))
	{
	    return doGet(target, headers, encoding);
	}
	else
	{
	    return doPost(target, params, headers, bodyData, encoding);
	}
    }

    private HttpBean doPost(String target, Hashtable params, Hashtable headers, String bodyData, String encoding)
    {
	URL url = null;
	URLConnection conn = null;
	BufferedInputStream in = null;
	BufferedOutputStream out = null;
	InputStreamReader inr = null;
	String data= "";
	StringBuffer sb = new StringBuffer("");
	HttpBean hb = new HttpBean();

	// Builds a form body such as a=1&b=x+y; pair order follows Hashtable enumeration. An encoding
	// failure is swallowed and leaves just "name=" for that pair.
	if(params != null)
	{
	    Enumeration e = params.keys();
	    while(e.hasMoreElements())
	    {
		String name = null;
		if(data.length() > 0)
		    data = data + "&";
		name = (String)e.nextElement();
		data = data + name + "=";
		try
		{
		    data = data + URLEncoder.encode( (String)params.get(name), encoding == null ? "UTF-8" : encoding);
		}catch(Exception e2)
		{
		}
	    }
	}

	// bodyData is sent only when no params produced data, so a single param causes bodyData to be
	// ignored.
	if((data == null || data.length() == 0) && bodyData != null)
	{
	    data = bodyData;
	}

	try{
	    url = new URL(target);
	    conn = url.openConnection();
	    if(timeout > 0)
	    {
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
	    }
	    conn.setDoOutput(true);
	    conn.setDoInput(true);
	    conn.setUseCaches(false);
	    String contentType = "application/x-www-form-urlencoded";
	    if(encoding != null)
	    {
		contentType = contentType + ";charset=" + encoding;
	    }

	    // Caller headers are applied after this, so a content-type entry among them takes
	    // precedence.
	    conn.setRequestProperty("content-type", contentType);
	    if(headers != null)
	    {
		Enumeration e = headers.keys();
		while(e.hasMoreElements())
		{
		    String name = (String)e.nextElement();
		    conn.setRequestProperty(name, (String)headers.get(name));
		}
	    }
	    // Create writer for data
	    PrintWriter writer = encoding == null ? new PrintWriter(conn.getOutputStream()) : new PrintWriter(new OutputStreamWriter(conn.getOutputStream(), encoding));
	    // Closing the writer sends the body; it must happen before getContentType and
	    // getInputStream below read the response.
	    writer.print(data);
	    writer.close();
	}catch(Exception e){
	    hb.setData("Could not post data to " + target);
	    return hb;
	}

	try{
	    String contentType = conn.getContentType();
	    hb.setContentType(contentType);
	    // A missing content type counts as text. Non-text responses come back as "non-text data",
	    // and when a localPath is set the bytes still go to the file.
	    boolean writeForStringBuffer = isTextType(contentType);
	    if(!writeForStringBuffer && localPath == null)
	    {
		hb.setData("non-text data");
		return hb;
	    }else if(!writeForStringBuffer)
	    {
		sb.append("non-text data");
	    }

	    try{
		in = new BufferedInputStream(conn.getInputStream());
		File f = null;
		if(localPath != null)
		{
		    f = getFile(target, contentType, localPath);
		    out = new BufferedOutputStream(new FileOutputStream(f));
		}
		int c;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		// Reads byte by byte. Text bytes are kept in memory for decoding, and with a localPath
		// every byte is also copied to the file. For non-text data the buffer stays empty, so the
		// decode loop adds nothing to the placeholder.
		while ( (c = in.read()) >= 0)
		{
		    if(writeForStringBuffer) bytes.write(c);
		    if(localPath != null) out.write(c);
		}
		// Decodes with the given encoding, or the platform default when it is null; an unknown
		// encoding name lands in the read/save failure message.
		inr = getInputStreamReader(new ByteArrayInputStream(bytes.toByteArray()), encoding);
		while ( (c = inr.read()) >= 0)
		    sb.append( (char) c);
	    }catch(Exception e2)
	    {
		hb.setData("Could not read/save response from " + target);
		return hb;
	    }

	    if (in != null) in.close();
	    if (out != null)
	    {
		out.flush();
		out.close();
	    }
	}catch(Exception e){
	    hb.setData("Could not read response from " + target);
	    return hb;
	}
	hb.setData(sb.toString());
	return hb;

    }

    /**
     * Sends no params or body, so any query must already be in target; encoding only decodes the
     * response.
     */
    private HttpBean doGet(String target, Hashtable headers, String encoding)
    {
	URL url = null;
	URLConnection conn = null;
	BufferedInputStream in = null;
	BufferedOutputStream out = null;
	InputStreamReader inr = null;
	HttpBean hb = new HttpBean();
	StringBuffer sb = new StringBuffer("");

	try{
	    url = new URL(target);
	    conn = url.openConnection();
	    if(timeout > 0)
	    {
		conn.setConnectTimeout(timeout);
		conn.setReadTimeout(timeout);
	    }
	    conn.setDoInput(true);
	    conn.setUseCaches(false);
	    if(headers != null)
	    {
		Enumeration e = headers.keys();
		while(e.hasMoreElements())
		{
		    String name = (String)e.nextElement();
		    conn.setRequestProperty(name, (String)headers.get(name));
		}
	    }
	}catch(Exception e){
	    hb.setData("Could not connect to " + target);
	    return hb;
	}
	try{
	    String contentType = conn.getContentType();
	    boolean writeForStringBuffer = isTextType(contentType);
	    if(!writeForStringBuffer && localPath == null)
	    {
		hb.setData("non-text data");
		return hb;
	    }else if(!writeForStringBuffer)
	    {
		sb.append("non-text data");
	    }
	    try{
		in = new BufferedInputStream(conn.getInputStream());
		File f = null;
		if(localPath != null)
		{
		    f = getFile(target, contentType, localPath);
		    out = new BufferedOutputStream(new FileOutputStream(f));
		}
		int c;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();

		while ( (c = in.read()) >= 0)
		{
		    if(writeForStringBuffer) bytes.write(c);
		    if(localPath != null) out.write(c);
		}
		inr = getInputStreamReader(new ByteArrayInputStream(bytes.toByteArray()), encoding);
		while ( (c = inr.read()) >= 0)
		    sb.append( (char) c);
	    }catch(Exception e2)
	    {
		hb.setData("Could not read/save response from " + target);
		return hb;
	    }

	    if (in != null) in.close();
	    if (out != null)
	    {
		out.flush();
		out.close();
	    }
	}catch(Exception e){
	    hb.setData("Could not read response from " + target);
	    return hb;
	}
	hb.setData(sb.toString());
        return hb;
    }

    private File getFile(String url, String contentType, String localPath)
    {
	File f = lookupFile(context, localPath);
	if(f.isDirectory())
	{
	    String fname = url, s = "";
	    int k = 0;

	    if((k = fname.lastIndexOf("/")) > 0)
	    {
		if(k != fname.length()-1)
		{
		    fname = fname.substring(k+1);
		}
	    }

	    if((k = fname.indexOf("?")) > 0)
	    {
		fname = fname.substring(0, k);
	    }

	    if(fname.indexOf(".") < 0 && contentType != null)
	    {
		if((k = contentType.indexOf("/")) > 0)
		{
		    if(k != contentType.length()-1)
		    {
			fname = fname + "." + contentType.substring(k+1);
		    }
		}
	    }

	    String p = localPath;
	    s = System.getProperty("file.separator");
	    if(!p.endsWith(s) && !p.endsWith("/"))
		p = p + s;
	    return lookupFile(context, p + fname);
	}
	else
	    return f;
    }

    /**
     * Absolute paths are used as given; relative ones resolve under the web application's root
     * from getRealPath("/"), which needs a non-null context.
     */
    private File lookupFile(ServletContext context, String path)
    {
	File f = new File(path);
	if(f.isAbsolute())
	    return f;
	else
	    return new File(context.getRealPath("/"), path);
    }

    private InputStreamReader getInputStreamReader(InputStream in, String encoding)
	throws UnsupportedEncodingException
    {
	if(encoding == null)
	    return new InputStreamReader(in);
	else
	    return new InputStreamReader(in, encoding);
    }

    private boolean isTextType(String contentType)
    {
	if(contentType == null)
	{
	    return true;
	}
	if(contentType.startsWith("text"))
	    return true;
	if(contentType.indexOf("json") >= 0)
	    return true;
	if(contentType.indexOf("xml") >= 0)
	    return true;
	if(contentType.indexOf("javascript") >= 0)
	    return true;
	return false;
    }
}
