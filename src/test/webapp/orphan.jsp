<%@ include file="base.jspf" %><http:setParam name="a" value="b"/>
