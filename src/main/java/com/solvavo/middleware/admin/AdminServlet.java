/*
 * Serves the admin console's HTTP endpoints. init loads the data controller from a definition file
 * under the middleware home. doGet and doPost then dispatch on the action request parameter to the
 * data, chart, registry, upload, delete and service-definition handlers. A GET with no action, or
 * a POST with an unrecognised action, is redirected to the console page, while a POST with no
 * action fails with a ServletException. updateAdminAuditLog is static and shared with the upload
 * handler, which calls it after each application it deletes.
 */
package com.solvavo.middleware.admin;

import com.solvavo.middleware.admin.reporting.ChartHandler;
import com.solvavo.middleware.common.AdminValidationListner;
import com.solvavo.middleware.common.MiddlewareValidationListener;
import com.solvavo.middleware.controller.DataController;
import com.solvavo.middleware.utilities.ConfigUtility;

import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Enumeration;

import javax.naming.InitialContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

public class AdminServlet extends HttpServlet {

	private static final String GET_DATA = "getData";

	private static final String ACTION = "action";

	private static final long serialVersionUID = 1L;

	private static Logger adminLogger = Logger.getLogger(AdminServlet.class);

	/**
	 * Builds the path as middleware home, then the bootconfig folder, then the file name from the
	 * controller.deffile property, and initialises the shared controller with it. Any Throwable is
	 * logged and swallowed, so the servlet still comes into service even when the controller
	 * failed to load.
	 */
	public void init() throws ServletException {
		try {
			DataController dc = DataController.InstanceManager.getInstance();
			String fileName = ConfigUtility.getProperty("controller.deffile");
			fileName = MiddlewareValidationListener.MIDDLEWARE_HOME + "/middleware/middleware-bootconfig/" + fileName;
			
			dc.init(fileName);
			
			adminLogger.debug("Initialize check on Data Controller");
		} catch (Throwable t) {
			adminLogger.error("Unable to load DataController configuration" + t);
		}
	}

	/**
	 * Dispatch rules: null redirects to the console, getData goes to DataHandler, getChart to
	 * ChartHandler and getAppRegisteryData to the registry adapter. Any other action value writes
	 * nothing to the response.
	 */
	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		DataHandler handler = new DataHandler();
		String action = request.getParameter(ACTION);
		
		// Parameters are logged before dispatch, so even requests that end in a redirect appear in
		// the debug log.
		logDebug(request);

		if(action == null){
			fwToConsole(request, response);
		}else if(action.equals(GET_DATA)){
			handler.handleGetData(request, response, getServletContext());
		}else if(action.equals("getChart")){
			ChartHandler chandler = new ChartHandler();
			chandler.handle(request, response, getServletContext());
		}else if(action.equals("getAppRegisteryData")){
			ApplicationRegisteryHTTPAdapter registerSvc = new ApplicationRegisteryHTTPAdapter();
			registerSvc.handle(request, response, getServletContext());
		}
	}
	
	private void fwToConsole(HttpServletRequest request, HttpServletResponse response) {
		adminLogger.debug("Redirect to console");
		try {
			response.sendRedirect(request.getContextPath() + "/console/View.jsp");
		} catch (IOException e) {
			adminLogger.error("Unable to redirect to Admin console" + e);
		}
	}
	
	/**
	 * Builds a single debug line from every parameter name and each of its values. For example,
	 * a=1&a=2&b=x gives "Received request: Parameters    a = 1 2    b = x ". The work is done only
	 * when debug is enabled.
	 */
	private void logDebug(HttpServletRequest request){
		if (adminLogger.isDebugEnabled()) {
			StringBuffer buf = new StringBuffer();
			buf.append("Received request: Parameters ");
			Enumeration e = request.getParameterNames();

			while (e.hasMoreElements()) {
				String key = (String)e.nextElement();
				String[] values = request.getParameterValues(key);
				buf.append("   " + key + " = ");
				for (int i = 0; i < values.length; i++) {
					buf.append(values[i] + " ");
				}
			}
			adminLogger.debug(buf.toString());
		}
	}

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException {
		logDebug(request);

		String action = request.getParameter(ACTION);
		// Unlike doGet, a missing action is treated as an error here and surfaces to the container
		// as a ServletException.
		if(action == null)
		{
			throw new ServletException("Missing required params to perform he job");
		}
		if (action.equals("upload")) {
			new AppUploadhandler().handleUpload(request, response, getServletContext());
		} else if (action.equals("delete")) {

			new AppUploadhandler().deleteApp(request, response);

		} else if (action.equals("editsvcdef")) {
			// The edit, the audit row and the success message run in that order. An exception from
			// the edit therefore skips the audit row and is reported on the same writer instead.
			try{
			EditServiceDefHandler.handleRequest(request, response, this.getServletContext());
			 // The audited action is edit_service_ followed by the appid parameter; for example,
			 // appid orders gives edit_service_orders.
			 updateAdminAuditLog(request, "edit_service_" + request.getParameter("appid"));
			 //No exception => edit was successful
				PrintWriter writer = response.getWriter();
				writer.println("Service Definition for the application has been successfully updated." );
				writer.flush();
				writer.close();
			}catch(Exception e){
				// The inner try covers a failure of getWriter or of the writing itself, so nothing
				// escapes the error path.
				try{
					PrintWriter writer = response.getWriter();
				    writer.println("<b> Error updating the Service Definition file. Message : "+e.getMessage()+"</b><br/>b");
				    adminLogger.error("Error updating the service def",e);
				    e.printStackTrace(writer);
					writer.flush();
					writer.close();
				}catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}else{
			fwToConsole(request, response);
		}
	}
	
	/**
	 * Inserts one admin_audit row holding the principal's name, the given action, the current
	 * local time as MM/dd/yy HH:mm:ss and the client address. The connection comes from a JNDI
	 * data source, and nothing is done when the user database is not reported connected. Any
	 * failure, including a request without a principal, is printed and not rethrown, so auditing
	 * never fails the caller's action.
	 */
	public static void updateAdminAuditLog(HttpServletRequest request,String action) {
		if(AdminValidationListner.isUserDBConnect()){
			Connection con =null;
			PreparedStatement statement = null;
			try{
			    InitialContext context = new InitialContext();
			    DataSource  source=(DataSource)context.lookup("java:comp/env/jdbc/KonyUsers");
			    con = source.getConnection();
			    String auditInsert = "insert into admin_audit(actor,action,ts,ipaddress) values(?,?,?,?)";
			    Calendar currentTime = Calendar.getInstance();
			    SimpleDateFormat df = new SimpleDateFormat("MM/dd/yy HH:mm:ss");
			    statement = con.prepareStatement(auditInsert);
			    statement.setString(1, request.getUserPrincipal().getName());
			    statement.setString(2, action);
			    statement.setString(3, df.format(currentTime.getTime()));
			    statement.setString(4, request.getRemoteAddr());
			    statement.executeUpdate();
			}catch(Exception e){
				e.printStackTrace();
			}finally{
				// The statement is closed before its connection, and each close ignores its own
				// exception so that the second close still runs.
				if(statement!= null) try{statement.close();}catch(Exception e){}
				if(con != null) try{con.close();}catch(Exception e){}
			}
		}
	
	}

}
