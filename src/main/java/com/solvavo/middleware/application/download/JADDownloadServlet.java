/*
 * Serves a J2ME application descriptor (JAD) for the requested appid. The path is the application
 * directory from getApplocation plus a context init parameter chosen by the type and jd
 * parameters. When a deviceid is given, the profile fetched through ClientAPI can switch the
 * request to the unsigned JAD, select the stylus name and supply extra attributes appended to the
 * JAD. The {appid} placeholder is substituted last, then the file goes out through
 * writeFileToResponse and a pipe-separated download record is logged.
 */
package com.solvavo.middleware.application.download;

import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.client.ClientAPI;
import com.solvavo.middleware.common.DownloadNDCBuilder;
import com.solvavo.middleware.common.NDCBuilder;
import com.solvavo.middleware.detection.DeviceDetectionUtility;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class JADDownloadServlet extends GenericDownloadServlet {
  
  /**
   * Prefix marking unsigned type codes such as umidp1 and unokia, and put before the JAD file name
   * for unsigned downloads.
   */
  private static final String UNSIGNED_JAD = "u";
  
  private static final Logger logger = Logger.getLogger(JADDownloadServlet.class);
  private NDCBuilder ndcBuilder = new DownloadNDCBuilder();

  /**
   * Any Throwable, including the IllegalArgumentException from getApplocation, is logged here
   * rather than propagated, and answered with 500 while the response is not yet committed.
   */
  protected void service(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    try{
      String appID = getAppID(request);
      String deviceID = request.getParameter(DEVICEID_PARAM);
      String userAgent = request.getHeader(USER_AGENT);

      if(logger.isDebugEnabled()) {
        logger.debug("Request Received for downloading the application : " + appID + " Device ID : " + deviceID);
      }          
      String type = request.getParameter(TYPE);  
      if(appID != null && type != null){
        if(logger.isDebugEnabled()) {
          logger.debug("App ID : " + appID);
        }
        // Set before the body is written so the JAD content type is sent with it.
        response.setContentType("text/vnd.sun.j2me.app-descriptor");

        // Starts empty rather than null; only type j changes it, to the jd parameter, which may
        // itself be null.
        String j2metype = "";

        String location = getApplocation(appID);
        if(type.equals(JAVA_NOKIA_TYPE) || type.equals(UNSIGNED_JAVA_NOKIA_TYPE)){
          String nokiaLocation = getServletContext().getInitParameter(LOCATION_NOKIA);        
          location=location+nokiaLocation;
        }
        else if(type.equals(J2ME_TYPE_PARAM)){
          // With type j the MIDP profile comes from the jd parameter; a missing or unmatched value
          // falls through to the MIDP2 location.
          j2metype = request.getParameter(JAVA_MIDP_TYPE);
          String j2melocation = "";
          if(JAVA_MIDP1_TYPE.equals(j2metype) || UNSIGNED_JAVA_MIDP1_TYPE.equals(j2metype)){
            j2melocation = getServletContext().getInitParameter(LOCATION_MIDP1);
            if(logger.isDebugEnabled()) {
              logger.debug("MIDP1 J2ME Location Init Param : " + j2melocation);
            }
          }
          else if((JAVA_MIDP2__STYLUS_TYPE.equals(j2metype)) || (UNSIGNED_JAVA_MIDP2__STYLUS_TYPE.equals(j2metype))){
            if(logger.isDebugEnabled()) {
              logger.debug("Identified as stylus device");
            }
            j2melocation = getServletContext().getInitParameter(LOCATION_MIDP2);  
            // The placeholder becomes {appid}-stylus, so init value /{appid}.jad with appid shop
            // later resolves to /shop-stylus.jad; a missing init value gives an empty suffix.
            j2melocation = (j2melocation!=null)?j2melocation.replace("{appid}", "{appid}-stylus"):"";
            if(logger.isDebugEnabled()) {
              logger.debug("STYLUS J2ME Location Init Param : " + j2melocation);
            }
          }
          else{
            j2melocation = getServletContext().getInitParameter(LOCATION_MIDP2);  
            if(logger.isDebugEnabled()) {
              logger.debug("MIDP2 J2ME Location Init Param : " + j2melocation);
            }
          }                                          
          location=location+j2melocation;          
        }
        
        
        
        Device profile = null;
        if(deviceID != null){
          if(logger.isDebugEnabled()) {
            logger.debug("Checking if we need to pass any special JAD attributes for the device id " + deviceID);
          }
          ClientAPI client = new ClientAPI();            
          // The deviceid parameter is mapped by ClientAPI to the numeric id used for the profile
          // lookup.
          int actualDeviceID = client.getDeviceIdByRichClientIdentifier(deviceID);
          
          profile = client.getDevice(actualDeviceID);
          if(logger.isDebugEnabled()) {
            logger.debug("Device Profile : " + profile);
          }
          if(profile != null){
            String ota_signed_jad = profile.capabilityMap.get("j2me.ota_jad_signing");
            // devices without signed JAD support get the unsigned one
            if(ota_signed_jad!= null && ota_signed_jad.equalsIgnoreCase("false")){
              if(logger.isDebugEnabled()) {
                logger.debug("Since the SIgned JAD is not supported by the device we will send an unsigned one");
              }
              // Replaces the requested type with umidp2, whose u prefix routes the request through
              // the unsigned branch below; the location chosen above is kept.
              type = UNSIGNED_JAVA_MIDP2_TYPE;              
            }
            
            
            String stylus =profile.capabilityMap.get("info.usesstylus");
            if(logger.isDebugEnabled()) {
              logger.debug("ota_signed_jad : " + ota_signed_jad + " stylus : " + stylus);
            } 
            // A stylus variant request already has "{appid}-stylus" in its location.
            if(stylus!= null && stylus.equalsIgnoreCase("true") && location.indexOf("{appid}-stylus") == -1){
              if(logger.isDebugEnabled()) {
                logger.debug("Since its a j2me device with stylus setting the appid to :" +  appID + " stylus enabled");
              }
              // Only the {appid} substitution and the log record see this suffix; the directory
              // from getApplocation keeps the plain appid, so shop yields .../shop/ followed by a
              // shop-stylus file name.
              appID = appID + "-stylus";
            }                   
          }          
        }
        
        if(logger.isDebugEnabled()) {
          logger.debug("Location before replacing with appid : " + location );
        }
        
        // Unsigned when either the possibly overridden type or the jd value starts with u, e.g.
        // type j with jd umidp2s.
        if(type.startsWith(UNSIGNED_JAD) || (j2metype!=null && j2metype.startsWith(UNSIGNED_JAD))){
          if(logger.isDebugEnabled()) {
            logger.debug("Un-Signed JAD : replacing the {appid} with " + appID);
          }
          location = location.replace("{appid}", appID);
          // Prefixes the file name with "u", so with appid "shop", ".../shop.jad" becomes
          // ".../ushop.jad" and ".../shop-stylus.jad" becomes ".../ushop-stylus.jad".
          location = location.replace(appID+".jad", UNSIGNED_JAD+appID+".jad");
          location = location.replace(appID+"-stylus.jad", UNSIGNED_JAD+appID+"-stylus.jad");
        }
        else{
          if(logger.isDebugEnabled()) {
            logger.debug("Signed JAD : replacing the {appid} with " + appID);
          }
          location = location.replace("{appid}", appID);
        }
        if(logger.isDebugEnabled()) {
          logger.debug("Reading the JAD file from the location : " + location);
        }
        
        // Extra attributes come only from a found profile; a non-null list from the utility is
        // appended after the file content, one line each.
        if(profile!=null){
          String specialJADAttributes = profile.capabilityMap.get("j2me.special_jad_attributes");
          List<String> jadAttributeList = DeviceDetectionUtility.convertJADAttributesToListp(specialJADAttributes,deviceID);
          if(jadAttributeList!=null){
            if(logger.isDebugEnabled()) {
              logger.debug("JAD Attribuet List " + jadAttributeList);
            }            
            writeFileToResponse(response,  location, jadAttributeList);
          }
          else{
            if(logger.isDebugEnabled()) {
              logger.debug("Since JAD Attribute List is Null no need to append to the JAD file");
            }
            writeFileToResponse(response,  location);
          }
          
        }
        else{
          writeFileToResponse(response,  location);
        }  
        
        
        try {
          // Kept in its own try so a failure building the NDC leaves the already-sent file
          // untouched.
          String ndc = ndcBuilder.buildNDC(request);
          ndc = (ndc!=null)?ndc:"";
          deviceID = (deviceID!=null)?deviceID:"";
          appID = (appID!=null)?appID:"";
          logger.info("j2me|"+appID+"|"+deviceID+"|"+userAgent+"|"+ndc);
        }catch (Exception e) {
          logger.error("Error ",e);
        }      
      }
      else{
        logger.error("No APP ID or Type sepcified in the JAD download servlet");
        // Both appid and type are required; either missing gives 400.
        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
      }
      
    }catch(Throwable t)
    {
      logger.error("Error caught:",t);
      // Once writeFileToResponse has written, the response is committed and sendError is skipped.
      if(!response.isCommitted()){
        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
      }
    }
    
  }
  

  
}
