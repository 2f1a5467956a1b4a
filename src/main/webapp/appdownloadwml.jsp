<%@ page contentType="text/vnd.wap.wml;charset=UTF-8" trimDirectiveWhitespaces="true" import="org.apache.commons.lang.StringEscapeUtils" %>
<%
    // Set by DeviceDetectionServlet. error already has the appid escaped; url is relative to /ota/.
    String message = (String) request.getAttribute("message");
    String url = (String) request.getAttribute("url");
    String error = (String) request.getAttribute("error");
%>
<?xml version="1.0"?>
<!DOCTYPE wml PUBLIC "-//WAPFORUM//DTD WML 1.1//EN" "http://www.wapforum.org/DTD/wml_1.1.xml">
<wml>
<card id="download" title="Application download">
<% if (error != null) { %>
<p><%= error %></p>
<% } %>
<% if (message != null) { %>
<p><% if (url != null) { %><a href="<%= StringEscapeUtils.escapeXml(url) %>"><%= StringEscapeUtils.escapeXml(message) %></a><% } else { %><%= StringEscapeUtils.escapeXml(message) %><% } %></p>
<% } %>
</card>
</wml>
