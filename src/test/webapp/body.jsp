<%@ include file="base.jspf" %><http:doGetPost url='<%= base + "echo.jsp?body" %>' method="post">raw body</http:doGetPost>
<http:doGetPost url='<%= base + "echo.jsp?empty" %>' method="post"/>
<http:doGetPost url='<%= base + "echo.jsp?latin" %>' method="post" encoding="ISO-8859-1">b<%= "\u00f6" %>dy</http:doGetPost>
