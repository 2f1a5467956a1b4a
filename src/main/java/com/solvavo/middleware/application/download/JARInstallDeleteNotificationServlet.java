/*
 * Receives install or delete notifications for an application: logs the appid and action
 * parameters, then reads the whole request body and logs it with the User-Agent header. Nothing is
 * written to the response.
 */
package com.solvavo.middleware.application.download;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JARInstallDeleteNotificationServlet extends GenericDownloadServlet {
  private static final Logger logger = Logger.getLogger(JARInstallDeleteNotificationServlet.class);
  protected void service(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {   
    
    String appid = request.getParameter(APPID_PARAM);
    String action = request.getParameter("action");
    
    logger.info("JAR_INSTALLDELETE_EVENT_APPID_ID="+appid + " Action:" + action);

    if(logger.isDebugEnabled()) {
      logger.debug("Install notification received for appid: " + appid + " action: " + action);
      logger.debug("Reading the post message " + appid);
    }
    try{
      InputStream is = request.getInputStream();
      
      int ch = 0;
      StringBuffer message = new StringBuffer();
      // Reads one byte at a time and casts each to char, so every byte becomes a char from 0 to
      // 255 with no charset decoding.
      while( (ch = is.read())!=-1){
        message.append((char)ch);
      }
      is.close();
      if(logger.isInfoEnabled()){
        logger.info(action + " Message: " + message.toString() + " user-agent: " + request.getHeader(GenericDownloadServlet.USER_AGENT));                
      }
    }
    catch(Exception e){
      // Read failures are only logged; the response status stays unchanged.
      logger.error(e);
    }

  }
}
