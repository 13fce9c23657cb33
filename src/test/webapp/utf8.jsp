<%@ page contentType="text/plain;charset=ISO-8859-1" %><%@ include file="base.jspf" %><http:doGetPost url='<%= base + "utf8.txt" %>' method='<%= request.getParameter("m") %>' encoding="UTF-8"/>
