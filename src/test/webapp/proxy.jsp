<%@ include file="base.jspf" %><http:doGetPost url="http://proxied.test/echo.jsp?proxy" proxyHost="localhost" proxyPort='<%= "" + request.getLocalPort() %>'/>
