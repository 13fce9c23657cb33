<%@ include file="base.jspf" %><http:doGetPost url='<%= base + "echo.jsp?async" %>' asynch="true"/>
