<%@ include file="base.jspf" %><http:doGetPost url='<%= base + "echo.jsp?post" %>' method="post" encoding="UTF-8">
<http:setParam name="a" value="x y"/>
<http:setParam name="b">b&c</http:setParam>
</http:doGetPost>
