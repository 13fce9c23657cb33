<%@ include file="base.jspf" %><http:doGetPost url='<%= base + "echo.jsp?post" %>' method="post" encoding="ISO-8859-1">
<http:setParam name="a" value="x y"/>
<http:setParam name="b">b&c</http:setParam>
<http:setParam name="c" value='<%= "\u00fc" %>'/>
</http:doGetPost>
