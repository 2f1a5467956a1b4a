<%@ page contentType="text/html;charset=UTF-8"
    import="java.net.URLEncoder,
            java.util.ArrayList,
            java.util.Collections,
            java.util.Hashtable,
            java.util.List,
            java.util.Map,
            com.solvavo.middleware.admin.RichAppProvider,
            com.solvavo.middleware.application.ApplicationClient,
            com.solvavo.middleware.application.ApplicationUploadProxy,
            com.solvavo.middleware.registry.IKonyAppRegistryRead,
            com.solvavo.middleware.registry.vo.Application,
            com.solvavo.middleware.registry.vo.Service,
            org.apache.commons.lang.StringEscapeUtils" %>
<html>
<head><title>Middleware console</title></head>
<body>
<h1>Middleware console</h1>

<h2>Last deployment report</h2>
<%
    // Set by StepReport; a String whose lines end in <BR/>.
    String report = (String) session.getAttribute("ADMINDEPLOYERSTATUS");
%>
<p><%= report == null ? "No deployment in this session." : report %></p>

<h2>Applications</h2>
<%
    IKonyAppRegistryRead registry = IKonyAppRegistryRead.InstanceManager.getInstance();
    List<String> appIds = new ArrayList<String>();
    // application id -> application name
    Hashtable<String, String> apps = null;
    try {
        apps = registry.getAllApplications();
        appIds.addAll(apps.keySet());
        Collections.sort(appIds);
    } catch (Exception e) {
%>
<p>Cannot read the application registry: <%= StringEscapeUtils.escapeHtml(String.valueOf(e.getMessage())) %></p>
<%
    }
    if (apps != null && appIds.isEmpty()) {
%>
<p>No application is registered.</p>
<%
    }
    for (String appId : appIds) {
        String id = StringEscapeUtils.escapeHtml(appId);
%>
<h3><%= id %> (<%= StringEscapeUtils.escapeHtml(apps.get(appId)) %>)</h3>
<p><a href="../admin?action=getData&amp;type=application&amp;key=<%= URLEncoder.encode(appId, "UTF-8") %>">Service definition</a></p>
<%
        try {
            Application app = registry.getApplication(appId);
            Service[] services = (app == null || app.getServices() == null) ? new Service[0] : app.getServices().getServiceArray();
%>
<p>Services:</p>
<ul>
<%
            for (Service service : services) {
%>
  <li><%= StringEscapeUtils.escapeHtml(service.getId()) %></li>
<%
            }
%>
</ul>
<%
        } catch (Exception e) {
%>
<p>Cannot read the services: <%= StringEscapeUtils.escapeHtml(String.valueOf(e.getMessage())) %></p>
<%
        }

        try {
            RichAppProvider provider = new RichAppProvider(appId);
            String[] versions = provider.getAppVersions();
%>
<p>Rich client versions:</p>
<ul>
<%
            for (String version : versions) {
%>
  <li><%= StringEscapeUtils.escapeHtml(version) %>
    <ul>
<%
                // platform -> (folder under the platform -> downloadable file names)
                Map<String, Map<String, List<String>>> downloadables = provider.getDownloadableApps(version);
                for (Map.Entry<String, Map<String, List<String>>> platform : downloadables.entrySet()) {
                    for (Map.Entry<String, List<String>> folder : platform.getValue().entrySet()) {
                        for (String file : folder.getValue()) {
%>
      <li><%= StringEscapeUtils.escapeHtml(platform.getKey() + folder.getKey() + "/" + file) %></li>
<%
                        }
                    }
                }
%>
    </ul>
  </li>
<%
            }
%>
</ul>
<%
            List<ApplicationClient> clients = ApplicationUploadProxy.geApplicationClientDetails(appId);
            if (clients != null) {
%>
<p>Deployed binaries:</p>
<table border="1">
  <tr><th>Platform</th><th>Last modified</th><th>Files (name, date, size)</th></tr>
<%
                for (ApplicationClient client : clients) {
                    if (client.isDeployed()) {
%>
  <tr>
    <td><%= client.getPlatform() %></td>
    <td><%= StringEscapeUtils.escapeHtml(client.getLastModifiedDateTimeStamp()) %></td>
    <td><%= client.getDetails() == null ? "" : client.getDetails() %></td>
  </tr>
<%
                    }
                }
%>
</table>
<%
            }
        } catch (Exception e) {
%>
<p>Cannot read the rich client: <%= StringEscapeUtils.escapeHtml(String.valueOf(e.getMessage())) %></p>
<%
        }
    }
%>

<h2>Upload an application</h2>
<form method="post" action="../admin?action=upload" enctype="multipart/form-data">
  <input type="file" name="file" accept=".mwar"/>
  <input type="submit" value="Upload"/>
</form>

<h2>Delete an application</h2>
<form method="post" action="../admin">
  <input type="hidden" name="action" value="delete"/>
  Application id: <input type="text" name="appName"/>
  <input type="submit" value="Delete"/>
</form>

<h2>Edit a service definition</h2>
<form method="post" action="../admin">
  <input type="hidden" name="action" value="editsvcdef"/>
  Application id: <input type="text" name="appid"/><br/>
  <textarea name="svcdef" rows="20" cols="100"></textarea><br/>
  <input type="submit" value="Save"/>
</form>
</body>
</html>
