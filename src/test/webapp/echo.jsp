<%@ page contentType="text/plain" %><%
String key = "hits " + request.getQueryString();
Integer hits = (Integer)application.getAttribute(key);
hits = new Integer(hits == null ? 1 : hits.intValue() + 1);
application.setAttribute(key, hits);
%><%= request.getMethod() %> <%= request.getServerName() %> ?<%= request.getQueryString() %> type=<%= request.getContentType() %> x=<%= request.getHeader("X-Test") %> hits=<%= hits %> body=<%= request.getReader().readLine() %> length=<%= request.getContentLength() %>
