<%@ page contentType="text/html;charset=UTF-8" import="org.apache.commons.lang.StringEscapeUtils" %><%
    // Set by DeviceDetectionServlet. error already has the appid escaped; url is relative to /ota/.
    String message = (String) request.getAttribute("message");
    String url = (String) request.getAttribute("url");
    String error = (String) request.getAttribute("error");
%><!DOCTYPE html PUBLIC "-//W3C//DTD XHTML Basic 1.1//EN" "http://www.w3.org/TR/xhtml-basic/xhtml-basic11.dtd">
<html xmlns="http://www.w3.org/1999/xhtml">
<head><title>Application download</title></head>
<body>
<% if (error != null) { %>
<p><%= error %></p>
<% } %>
<% if (message != null) { %>
<p><% if (url != null) { %><a href="<%= StringEscapeUtils.escapeXml(url) %>"><%= StringEscapeUtils.escapeXml(message) %></a><% } else { %><%= StringEscapeUtils.escapeXml(message) %><% } %></p>
<% } %>
</body>
</html>
