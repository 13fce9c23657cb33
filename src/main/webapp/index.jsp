<%@ taglib uri="/WEB-INF/http.tld" prefix="http" %>
<http:doGetPost url='<%= request.getParameter("url") %>' id="text"/>
<html><body><pre><%= text %></pre></body></html>
