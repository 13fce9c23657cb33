<%@ include file="base.jspf" %><http:doGetPost url='<%= base + request.getParameter("f") %>' localPath='<%= request.getParameter("p") %>'/>
