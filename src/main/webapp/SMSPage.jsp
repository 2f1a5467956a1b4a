<%@ page contentType="text/html;charset=UTF-8" import="java.util.List, org.apache.commons.lang.StringEscapeUtils" %>
<html>
<head><title>SMS</title></head>
<body>
<%
    // Set by KonySMSDev: the reply screens, one String each.
    List screens = (List) request.getAttribute("smsg");
    if (screens == null || screens.isEmpty()) {
%>
<p>No reply.</p>
<%
    } else {
        for (Object screen : screens) {
%>
<pre><%= StringEscapeUtils.escapeHtml(String.valueOf(screen)) %></pre>
<%
        }
    }
%>
</body>
</html>
