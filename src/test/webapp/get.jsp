<%@ include file="base.jspf" %><http:doGetPost url='<%= base + "echo.jsp?get" %>'/>
