/*
 * Serves the J2ME JAR for the requested appid, resolving its path like the JAD servlet and then
 * swapping the .jad extension for .jar. The device profile is looked up from the User-Agent
 * header, and its j2me.jar_archive_format capability, when present, becomes the content type.
 * After the file is written a pipe-separated download record is logged.
 */
package com.solvavo.middleware.application.download;

import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.client.ClientAPI;
import com.solvavo.middleware.common.DownloadNDCBuilder;
import com.solvavo.middleware.common.NDCBuilder;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JARDownloadServlet extends GenericDownloadServlet {
  private static final Logger logger = Logger.getLogger(JARDownloadServlet.class);
  private NDCBuilder ndcBuilder = new DownloadNDCBuilder();

  /**
   * Any Throwable from service reaching this method is logged and not rethrown, so no error status
   * comes from here.
   */
  protected void doGet(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
	  try{
		  service(request, response);
	  }catch(Throwable t)
	  {
		  logger.error("Error caught:",t);
	  }
    
  }

  
  protected void doPost(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
	  try{
		  	service(request, response);
	  }catch(Throwable t)
	  {
		  logger.error("Error caught:",t);
	  }
  }
  protected void service(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {   

    String appID = getAppID(request);
    if(logger.isDebugEnabled()) {
      logger.debug("Request Received for downloading the application : " + appID);
    }
    
    String userAgent = request.getHeader(USER_AGENT);
    ClientAPI client = new ClientAPI();
    // The device lookup runs on every request, before appid and type are checked.
    int actualDevicID =  client.getDeviceIdByUserAgent(userAgent);
    
    if (logger.isDebugEnabled()) {
      logger.debug("JAR_DOWNLOAD_EVENT_APPID_ID=" + appID + " DeviceID:"+ actualDevicID);
    }

    
    Device profile = client.getDevice(actualDevicID);
    String jarArchiveFormat = null;
    if(profile!=null){
      jarArchiveFormat = profile.capabilityMap.get("j2me.jar_archive_format");
    }
    
    String type = request.getParameter(TYPE);
    
    // With appid or type missing, nothing is written and no error is sent.
    if(appID != null && type != null){
      if(logger.isDebugEnabled()) {
        logger.debug("App ID : " + appID);
      }
      
      if(jarArchiveFormat!=null){
        if(logger.isDebugEnabled()) {
          logger.debug("Setting the JAR Acrhive Format to :" + jarArchiveFormat);
        }        
        response.setContentType(jarArchiveFormat);
      }
      else{
        response.setContentType("application/java-archive");
      }
      
      String location = getApplocation(appID);
      // Only nokia is matched; unokia, or any other type except j, adds no suffix, and no unsigned
      // JAR name is chosen.
      if(type.equals(JAVA_NOKIA_TYPE)) {
        String nokiaLocation = getServletContext().getInitParameter(LOCATION_NOKIA);        
        location=location+nokiaLocation;        
      }
      else if(type.equals(J2ME_TYPE_PARAM)){
        String j2metype = request.getParameter(JAVA_MIDP_TYPE);
        String j2melocation = "";
        if(JAVA_MIDP1_TYPE.equals(j2metype)){
          j2melocation = getServletContext().getInitParameter(LOCATION_MIDP1);
        }
        else if((JAVA_MIDP2__STYLUS_TYPE.equals(j2metype))){
          if(logger.isDebugEnabled()) {
            logger.debug("Identified as stylus device");
          }
          j2melocation = getServletContext().getInitParameter(LOCATION_MIDP2);  
          // Replaces {appid}.jad rather than {appid}, so the stylus name applies only when the
          // init value names the file as {appid}.jad.
          j2melocation = (j2melocation!=null)?j2melocation.replace("{appid}.jad", "{appid}-stylus.jad"):"";
        }
        else{
          j2melocation = getServletContext().getInitParameter(LOCATION_MIDP2);              
        }
        location=location+j2melocation;        
      }
      
      location = location.replace("{appid}", appID);
      // Every .jad in the path becomes .jar: appid shop with init value /{appid}.jad gives the
      // deploy path plus /shop/shop.jar.
      location = location.replace(".jad", ".jar");
      
      
      
      if(logger.isDebugEnabled()) {
        logger.debug("Reading the JAR file from the location : " + location);
      }
      writeFileToResponse(response,  location);

      try {
        String ndc = ndcBuilder.buildNDC(request);
        ndc = (ndc!=null)?ndc:"";
        String deviceID = request.getParameter(DEVICEID_PARAM);
        deviceID = (deviceID!=null)?deviceID:"";
        logger.info("j2me|"+appID+"|"+deviceID+"|"+userAgent+"|"+ndc);
      }catch (Exception e) {
        logger.error("Error ",e);
      }
    }
  }
}
