/*
 * Receives an application archive as the raw request body, with appid and version taken from the
 * query string, and passes it to AppUploadhandler. service() parses the query string itself and
 * rejects a known appid/version pair with status 505. Otherwise it writes an audit entry, streams
 * the body into a per-thread file under the configured uploadDir, and hands that file, the request
 * and the response to the handler. GET and POST both end up in the same code.
 */
package com.solvavo.middleware.admin;

import com.solvavo.middleware.application.ApplicationUploadProxy;
import com.solvavo.middleware.common.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.log4j.Logger;

/**
 * This servlet receives post request and performs application upload.
 */
public class DirectDeployServlet extends HttpServlet {

	public static final String ADMINISTRATOR = "administrator";
	public static final String PUBLISHER = "publisher";
	public static final String LOGVIEWER = "logviewer";
	public static final String APPVIEWER = "appviewer";

	// calls service() when the GET request is received
    @Override
	protected void doGet(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        service(req, res);
	}

    // calls service() when the POST request is received
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException {
        service(req, res);
    }

	/**
     * Receives the post request and handles the uploaded mwar file to upload.
	 * @param req HttpServletRequest
	 * @param res HttpServletResponse
     * @throws ServletException
	 * @throws IOException
	 */
	protected void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException{
        // Overriding service() replaces HttpServlet's dispatch by method, so requests of every
        // method run this body.
        if(logger.isDebugEnabled())
            logger.debug("Request received for uploading a MWAR file");

        // Read the request parameters, appid and version
        // Returns the Request parameters as a name value pairs
        HashMap<String, String> requestMap = getRequestMap(req);

        String appid = requestMap.get("appid");
        String appVersion = requestMap.get("version");
        if(logger.isDebugEnabled()){
            logger.debug("AppID : " + appid + " AppVersion:" + appVersion);
            logger.debug("User Principal : "+req.getUserPrincipal());
            logger.debug("User isInRole administrator : "+req.isUserInRole(ADMINISTRATOR));
            logger.debug("User isInRole publisher : "+req.isUserInRole(PUBLISHER));
        }
        // The duplicate check runs only when both parameters are present. If either is missing the
        // upload still proceeds, and the audit text carries null, e.g. upload_app_null_null.
        if(appid != null && appVersion != null) {
            boolean appAlreadyExists = ApplicationUploadProxy.appVersionAlreadyExists(appid, appVersion);
            if(appAlreadyExists){
                if(logger.isDebugEnabled()){
                    logger.debug("Since the App Already exists hence returning the error code 505");
                }
                res.setStatus(505); // App Already Exists
                return;
            }
        }

        Config cfg = Config.getInstance();
        String uploadDir = cfg.getParam("uploadDir");

        if(logger.isDebugEnabled())
            logger.debug("Uploading the file to : "+uploadDir);

        // For example, thread 42 writes uploadDir/app42.mwar. Concurrent requests on different
        // threads get different files, while a later request on the same thread reuses and
        // overwrites that name.
        long currentThreadID =  Thread.currentThread().getId();

        AppUploadhandler handler = new AppUploadhandler();
        //updateAdminAuditLog
        AdminServlet.updateAdminAuditLog(req, "upload_app_"+appid+"_"+appVersion);
        File tmpFile=copyToFile(req.getInputStream(),uploadDir+"/app"
                + currentThreadID + ".mwar");
        try {
            // Set before the handler call so the attribute is on the same request object the
            // handler receives.
            req.setAttribute("directdeployment", "true");
            handler.processUploadedFile(tmpFile, req, res);

        } catch (ConfigurationException cfe) {
            logger.error("AppUploadhandler error",cfe);
            // Only the handler's ConfigurationException is converted here; the original goes to
            // the log and is not attached as the cause.
            throw new IOException("Error uploading the file");
        }

    }
	
	/**
	 * Copies the stream byte by byte into the named file and returns that File. Both streams,
	 * including the request input, are closed in finally. An IOException propagates, but any other
	 * exception is only logged at debug level and the possibly partial file is still returned.
	 */
	private File copyToFile(InputStream is, String fileName)
			throws IOException {
		File f = null;
		FileOutputStream fos = null;

		try {
			f = new File(fileName);

			fos = new FileOutputStream(f);

			if (logger.isDebugEnabled())
				logger.debug("Writing the stream contents");

			// Lets write the byte array to the file.
			int ch = -1;
			while ((ch = is.read()) != -1) {
				fos.write(ch);
			}

			if (logger.isDebugEnabled())
				logger.debug("Writing to the file contents (length) : "
						+ f.length());

			if (logger.isDebugEnabled())
				logger.debug("Successfully written the content to the file");

		} catch (IOException iex) {
			throw iex;
		} catch (Exception ex) {
			if (logger.isDebugEnabled())
				logger.debug(ex.getMessage());
		} finally {
			if (is != null)
				is.close();
			if (fos != null)
				fos.close();
		}

		return f;
	}
	
	
	// Returns the Request Params as a name value pairs
	public HashMap<String,String> getRequestMap(HttpServletRequest request){
		
		String queryString = request.getQueryString();
		if(logger.isDebugEnabled())
			logger.debug("Query String is "+queryString);
		
		String[] parameter;
		String parameterMap[];
		HashMap<String,String> map=new HashMap<String,String>();
		if(queryString != null && queryString.length() > 0){
			parameter = queryString.split("&");
			if(logger.isDebugEnabled())
				logger.debug("Parameter Array "+parameter);
			if(parameter!=null){
				for(int i = 0; i < parameter.length; i++){
					// Appending "=" guarantees at least two elements. "appid=foo" becomes
					// "appid=foo=" and splits into appid, foo, "". A bare "flag" maps to an empty
					// value, and "a=b=c" keeps only b. Values stay URL-encoded, and a repeated
					// name keeps its last value.
					parameterMap= (parameter[i] + "=").split("=", -1);
					if(logger.isDebugEnabled())
						logger.debug("Adding query param "+parameterMap[0]+" value "+parameterMap[1]);
					map.put(parameterMap[0],parameterMap[1]);
				}
			}
		}
		
		return map;
	}

	static Logger logger = Logger.getLogger(DirectDeployServlet.class);
}
