/*
 * Servlet that registers an application from an uploaded registry XML. POST accepts a multipart
 * form, where a text field gives the appid and each non-empty file part goes to the registry
 * writer. It also accepts a plain body with appid as a request parameter. GET only logs. Clients
 * receive a short text result, while error details go only to the log.
 */
package com.solvavo.middleware.admin;

import com.solvavo.middleware.registry.IKonyAppRegistryWrite;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.List;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBException;

import org.apache.commons.fileupload.DiskFileUpload;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.log4j.Logger;

public class ServiceRegistry extends HttpServlet implements Servlet {

	static final long serialVersionUID = 1L;

	/**
	 * Writes nothing, so the response body is empty.
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		if(logger.isDebugEnabled())
			logger.debug("In Service Registry");		
	}  // doGet

	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		PrintWriter pw =response.getWriter();
		try{
			@SuppressWarnings("unused")
			FileUpload fu = new FileUpload();
			boolean isMultipart = FileUpload.isMultipartContent(request);
			if (logger.isDebugEnabled())
				logger.debug("Multipart is = " + isMultipart);

			if (isMultipart) {
				// Create a new file upload handler
				DiskFileUpload upload = new DiskFileUpload();

				// Parse the request
				List list=upload.parseRequest(request);
				Iterator iter=list.iterator();
				// Parts are read in order and every form field overwrites appid, so the appid
				// field must come before its file part. A file part seen first is registered under
				// null or the previous value.
				String appid=null;
				while(iter.hasNext()){
					FileItem item=(FileItem)iter.next();

					if(item.isFormField()){
						if(logger.isDebugEnabled())
							logger.debug("String "+item.getString());
						appid=item.getString();
					}else{

						// A file input left empty arrives with a blank name and is skipped.
						if( item.getName().trim().equals("")){
							
						}else{

							if(logger.isDebugEnabled())
								logger.debug("its a file");
							if(logger.isDebugEnabled())
								logger.debug(item.getName());

							try{
								IKonyAppRegistryWrite registerWrite=IKonyAppRegistryWrite.InstanceManager.getInstance();
								// to read data from stream
								BufferedReader br= new BufferedReader (new InputStreamReader(item.getInputStream()));
								String str=null;
								while ( (str=br.readLine())!=null){
									if(logger.isDebugEnabled())
										logger.debug(str);
								}
								br.close();

								InputStream in=item.getInputStream();
								try{
									registerWrite.addApplication(appid, in);
								}finally{
									in.close();
								}
								//Notice it does not log the client messages to the log file anywhere
								pw.write("Application "+appid+" is deployed\n");
								pw.flush();

							}catch(Exception ex){
								// A failing file part is reported, and the loop continues with the
								// next part.
								pw.write("Fatal Error Occured:  Please check with Sys admin");
								pw.flush();

								logger.error(ex.getMessage(), ex);
							}
						}//End if -check for empty file name

					}//end else - if it not a form field
				}//while
			}
			else{

				try{
					IKonyAppRegistryWrite registerWrite=IKonyAppRegistryWrite.InstanceManager.getInstance();

					// The whole request body is passed on as the XML; the reply sent back does not
					// name the appid.
					registerWrite.addApplication(request.getParameter("appid"), request.getInputStream());
					//Notice it does not log the client messages to the log file anywhere
					pw.write("Application "+" is deployed\n");
					pw.flush();

				}catch(Exception ex){
					pw.write("Fatal Error Occured:  Please check with Sys admin");
					pw.flush();
					logger.error(ex.getMessage(), ex);
				}

			}
		}// try
		catch(Exception e){
			// Catches failures outside the per-part handling, such as a parse error, and sends the
			// same generic reply.
			pw.write("Fatal Error Occured:  Please check with Sys admin");
			pw.flush();
			logger.error(e.getMessage(), e);
		}
	}//doPost




	private void loadRegistry(InputStream stream, String appid) throws JAXBException, Exception{
		IKonyAppRegistryWrite registerWrite=IKonyAppRegistryWrite.InstanceManager.getInstance();

		// to read data from stream
		BufferedReader br= new BufferedReader (new InputStreamReader(stream));
		String str=null;
		while ( (str=br.readLine())!=null){
			if(logger.isDebugEnabled())
				logger.debug(str);
		}

		registerWrite.addApplication(appid, stream);
	}


	static Logger logger = Logger.getLogger(ServiceRegistry.class);
}
