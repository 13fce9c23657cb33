<%@ include file="base.jspf" %><http:doGetPost url='<%= base + "echo.jsp?header" %>'><http:setHeader name="X-Test" value="by value"/></http:doGetPost>
<http:doGetPost url='<%= base + "echo.jsp?header" %>'><http:setHeader name="X-Test">by body</http:setHeader></http:doGetPost>
