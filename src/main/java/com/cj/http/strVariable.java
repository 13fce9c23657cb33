/*
 * Declares a String scripting variable named by the tag's id attribute, available after the end
 * tag where doGetPost stores the response; with no id, no variable is declared.
 */
package com.cj.http;

import javax.servlet.jsp.tagext.TagData;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.VariableInfo;

public class strVariable extends TagExtraInfo
{
    public VariableInfo[] getVariableInfo(TagData data)
    {
	String id = data.getAttributeString("id");
	if(id == null)
            return null;

        VariableInfo vi = new VariableInfo(id,
                                            "java.lang.String",
				            true,
                                            VariableInfo.AT_END);
	return new VariableInfo[] {vi};
    }
}
