<%@ include file="base.jspf" %><http:doGetPost url='<%= base + "echo.jsp?body" %>' method="post">raw body</http:doGetPost>
