/*
 * Holds a string payload and a content type that callers set; only the payload has a getter.
 */
package com.cj.http;

public class HttpBean
{
    private String data = null;
    private String contentType = null;

    public void setData(String data)
    {
	this.data = data;
    }

    public String getData()
    {
	return this.data;
    }

    public void setContentType(String contentType)
    {
	this.contentType = contentType;
    }
}
