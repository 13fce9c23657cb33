<%@ include file="base.jspf" %><http:doGetPost url='<%= base + "echo.jsp?" + request.getParameter("scope") %>' ttl="2" scope='<%= request.getParameter("scope") %>'/>
