<%@ include file="base.jspf" %><http:doGetPost url='<%= base + "slow.jsp" %>' timeout="1000"/>
