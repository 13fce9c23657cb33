/*
 * Nested JSP tag that adds one request header to the enclosing doGetPost tag. The value attribute
 * wins when set; otherwise the trimmed body text is used, or an empty string when there is no
 * body.
 */
package com.cj.http;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyContent;
import javax.servlet.jsp.tagext.BodyTagSupport;

public class setHeader extends BodyTagSupport
{
    PageContext pageContext;
    private String name = null;
    private String value = null;
    private String sBody = null;

    public void setName(String name)
    {
	this.name = name;
    }

    public String getName()
    {
	return this.name;
    }

    public void setValue(String value)
    {
	this.value = value;
    }

    public String getValue()
    {
	return this.value;
    }

    public void setPageContext(PageContext pageContext)
    {
        this.pageContext = pageContext;
    }

    public int doAfterBody()
    {
        BodyContent bodyContent = getBodyContent();
        if(bodyContent != null)
        {
            sBody = bodyContent.getString();
	    if(sBody != null)
		sBody = sBody.trim();
            bodyContent.clearBody();
        }
        return SKIP_BODY;
    }

    public int doEndTag()
	    throws JspException
    {
	// Looks for the nearest enclosing doGetPost; used outside one, the tag fails with a
	// JspException.
	doGetPost gp = (doGetPost)findAncestorWithClass(this, doGetPost.class);
	if(gp == null)
	{
	    throw new JspException("Could not find ancestor GetPost");
	}
	if(sBody == null)
	    sBody = "";
	if(this.value == null)
	{
	    this.value = this.sBody;
	}
	gp.setHeader(this.name, this.value);
	// Clearing the fields means a reused handler does not carry over the previous name, value or
	// body.
	dropData();
	return EVAL_PAGE;
    }


    public void release()
    {
	 dropData();
    }

    private void dropData()
    {
    	name = null;
        value = null;
        sBody = null;
    }
}
