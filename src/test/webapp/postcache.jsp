<%@ include file="base.jspf" %><http:doGetPost url='<%= base + "echo.jsp?postcache" %>' method="post" ttl="60"><%= request.getParameter("b") %></http:doGetPost>
