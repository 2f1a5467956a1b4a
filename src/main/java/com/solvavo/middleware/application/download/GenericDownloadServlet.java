/*
 * Shared base for the download servlets: a subclass implements service, uses getAppID and
 * getApplocation to turn the appid request parameter into a directory under the configured
 * richclient.deploy path, then streams a file either whole through writeFileToResponse or in
 * pieces through writeFileChunkToResponse. Whole-file writes read the file into memory with
 * getFileContent, may append extra text lines, set an exact Content-Length and close the output
 * stream. Chunked writes keep the file bytes, its location and the next offset in the HTTP
 * session, so successive requests in one session continue where the last stopped. The class also
 * holds the parameter names and type codes the subclasses compare against.
 */
package com.solvavo.middleware.application.download;

import com.solvavo.middleware.common.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

public abstract class GenericDownloadServlet extends HttpServlet {
  
  public static final String WINDOWS_MOBILE_STANDARD = "standard";
  public static final String WINDOWS_MOBILE_PROF = "prof";

  /**
   * Names of HTTP response headers used in chunked downloads: sid carries the session id, cs the
   * total file size and more whether another chunk follows.
   */
  private static final String ATTRIBUTE_SSESSIONID = "sid";
  public static final String ATTRIBUTE_CONTENT_SIZE = "cs";
  private static final String ATTRIBUTE_MORE = "more";
  /**
   * Session attribute keys for chunked downloads: the offset of the next byte to send, the cached
   * file bytes and the location those bytes were read from.
   */
  public static final String ATTRIBUTE_CURRENT_CHUNK = "current-chunk";
  public static final String ATTRIBUTE_APP_CONTENT = "app-content";
  public static final String ATTRIBUTE_APP_LOCATION = "app-location";
  /**
   * 63*1024*4 = 258048 bytes per chunk.
   */
  public static final int CHUNK_SIZE = 63*1024*4;

  private static final Logger logger = Logger.getLogger(GenericDownloadServlet.class);

  public static final String TYPE = "type";

  public static String APPID_PARAM = "appid";
  public static String DEVICEID_PARAM = "deviceid";

  public static String J2ME_TYPE_PARAM = "j";

  /**
   * Values of the type parameter (nokia, j) and of the jd parameter (midp1, midp2, midp2s); the
   * forms starting with u ask for an unsigned JAD.
   */
  public static String JAVA_NOKIA_TYPE = "nokia";
  public static String JAVA_MIDP_TYPE = "jd";
  public static String JAVA_MIDP1_TYPE = "midp1";
  public static String JAVA_MIDP2_TYPE = "midp2";
  public static String JAVA_MIDP2__STYLUS_TYPE = "midp2s";
  public static String ANDROID_TYPE = "android";

  public static String UNSIGNED_JAVA_MIDP1_TYPE = "umidp1";
  public static String UNSIGNED_JAVA_MIDP2_TYPE = "umidp2";
  public static String UNSIGNED_JAVA_MIDP2__STYLUS_TYPE = "umidp2s";
  public static String UNSIGNED_JAVA_NOKIA_TYPE = "unokia";


  /**
   * Servlet context init-parameter names; each value is a path suffix appended to the application
   * directory and may hold an {appid} placeholder.
   */
  public static String LOCATION_PARAM = "rcapplocation";
  public static String LOCATION_MIDP1 = "midp1";
  public static String LOCATION_MIDP2 = "midp2";
  public static String LOCATION_NOKIA = "nokia";
  public static String LOCATION_ANDROID ="android";
  public static String LOCATION_WINDOWS = "win";
  public static String LOCATION_BLACKBERRY = "blackberry";

  public static String BLACKBERRY_COD_PARAM = "cod";
  public static String BLACKBERRY_TW_JAD_PARAM = "btype";

  public static final String USER_AGENT = "User-Agent";
  public static final String WINDOWS_MOBILE_PLATFORM = "p";

  
  /* (non-Javadoc)
   * @see javax.servlet.GenericServlet#init(javax.servlet.ServletConfig)
   */
  public void init(ServletConfig config) throws ServletException {
    super.init(config);
  }


  /* (non-Javadoc)
   * @see javax.servlet.http.HttpServlet#doGet(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
   */
  protected void doGet(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException {
    // Forwards GET to the subclass's service.
    service(request, response);
    
  }
  
  
  /* (non-Javadoc)
 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
 */
protected void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException, IOException {
    service(request, response);
	}
  
  
  /**
   * Returns the raw appid parameter, null when absent; getApplocation is where it is checked.
   */
  protected String getAppID(HttpServletRequest request){
    if(logger.isDebugEnabled()) {
      logger.debug("APP ID: " + request.getParameter(APPID_PARAM));
    }
    return request.getParameter(APPID_PARAM);
  }

  protected String getJ2METype(HttpServletRequest request){
    if(logger.isDebugEnabled()) {
      logger.debug("JAVA TYPE: " + request.getParameter(J2ME_TYPE_PARAM));
    }
    return request.getParameter(J2ME_TYPE_PARAM);
  }
  
  /**
   * Builds the application directory as the richclient.deploy config value, a slash and the appid,
   * e.g. /apps and shop give /apps/shop. An appid that is not a single name component makes this
   * throw IllegalArgumentException before any path is built.
   */
  protected String getApplocation(String appid){
    if(!isSingleNameComponent(appid)) {
      throw new IllegalArgumentException("Invalid application id: " + appid);
    }
    String dir = Config.getInstance().getParam("richclient.deploy")+"/"+appid;
    if(logger.isDebugEnabled()) {
      logger.debug("Location Param: " + dir);
    }
    return dir;
  }

  /**
   * True only for a single path element: null, "." and "..", and any name containing a slash,
   * backslash or NUL fail, and the File.getName round trip rejects anything the platform would
   * still split. The empty string passes.
   */
  private static boolean isSingleNameComponent(String name) {
    if(name == null) {
      return false;
    }
    if(name.equals(".") || name.equals("..")) {
      return false;
    }
    if(name.indexOf('/') >= 0 || name.indexOf('\\') >= 0 || name.indexOf('\0') >= 0) {
      return false;
    }
    return name.length() == 0 || new File(name).getName().equals(name);
  }
  
  /**
   * Declaring this overload abstract overrides HttpServlet's own version, so container dispatch
   * lands directly in the subclass's service rather than going through doGet or doPost.
   */
  protected abstract void service(HttpServletRequest request,
      HttpServletResponse response) throws ServletException, IOException;
  
  

  protected void writeFileToResponse(HttpServletResponse response, File file) throws IOException,
      FileNotFoundException {
    writeFileToResponse(response, file, null);
    
  }

  /**
   * Reads the whole file into an array sized from File.length(). Each read fills the remaining
   * space; the loop stops once read returns 0 (no space left) or -1 (end of stream). The stream is
   * closed in finally and a close failure is only logged.
   */
  public byte[] getFileContent(File file) throws IOException , FileNotFoundException {

    FileInputStream fis = new FileInputStream(file); 
    byte[] fileContent=new byte[(int)file.length()];
    try{		
      if(logger.isDebugEnabled()) {
        logger.debug("Reading the file " + file.getAbsolutePath() + ". Content Length  : " + fileContent.length);
      }
      int offset = 0;   
      int readBytes = fileContent.length;
      int ch = 0;
      do { 
        ch = fis.read(fileContent, offset, readBytes); 
        readBytes -= ch;
        offset += ch;	                	                	
      } while(ch > 0);     

    } 
    finally{
      if(logger.isDebugEnabled()) {
        logger.debug("Closing the outputstream and filestream");
      }
      try{
        if(fis != null) fis.close();
      }
      catch(IOException e) {logger.error("Exception closing the fis for : " + file);}

    }
    return fileContent;
  }
  
  /**
   * This code snippet writes the contents of the jad/jar to the client.
   * Also, if we have any jad addtional attributes they will be appended to the end
   *
   * @param response
   * @param file
   * @param addtionalLines
   * @throws IOException
   * @throws FileNotFoundException
   */
  protected void writeFileToResponse(HttpServletResponse response, File file, List<String> addtionalLines) throws IOException,
  FileNotFoundException {
    // The stream is obtained even when the file is missing; then nothing is written and no error
    // status is set, only a log entry.
    ServletOutputStream outputStream=response.getOutputStream();
    if(file != null && file.exists()) {

      byte[] fileContent = getFileContent(file);
      try{			
        // Each extra line is followed by \n, so lines A: 1 and B: 2 become the 10 bytes A: 1\nB:
        // 2\n; an empty list adds nothing.
        String addtionalContent = null;
        if(addtionalLines != null){
          StringBuffer buffer = new StringBuffer();
          if(logger.isDebugEnabled()) {
            logger.debug("Writing addtional lines to the output");
          }
          int count = addtionalLines.size();
          for(int i = 0; i < count; i++){
            if(logger.isDebugEnabled()) {
              logger.debug("Writing the line to the output : " + addtionalLines.get(i));
            }
            buffer.append(addtionalLines.get(i));
            buffer.append("\n");
          }          
          addtionalContent = buffer.toString();
        }
        
        int lengthOfAddtionalAttributes = 0;
        if(addtionalContent != null){
          // Uses the same default-charset getBytes as the write below so the declared length
          // matches what is sent; a 500-byte file plus the 10 bytes above gives Content-Length
          // 510.
          lengthOfAddtionalAttributes = addtionalContent.getBytes().length;
        }
        
        int contentlength = fileContent.length + lengthOfAddtionalAttributes;

        if(logger.isDebugEnabled()) {
          logger.debug("Setting the content length to :" + contentlength);
        }

        // Set before any write, since headers can no longer change once written data commits the
        // response.
        response.setContentLength(contentlength);

        if(logger.isDebugEnabled()) {
          logger.debug("Writing and Flushing the output stream");
        }
        outputStream.write(fileContent);
        
        if(addtionalContent != null){
          outputStream.write(addtionalContent.getBytes());
        }
        
        outputStream.flush();

      }finally{
        if(logger.isDebugEnabled()) {
          logger.debug("Closing the outputstream and filestream");
        }
        try{
          outputStream.close();
        }
        catch(IOException e) {logger.error(e.getMessage());}
      }
    }else {
      logger.error("Exiting since the file does not exists : " + ((file != null)?file.getAbsolutePath():file));
    }
  }
  
  /**
   * Takes a path string, wraps it in a File and delegates.
   */
  protected void writeFileToResponse(HttpServletResponse response, String location, List<String> addtionalLines) throws IOException,
  FileNotFoundException {
    File file = new File(location);
    writeFileToResponse(response,file,addtionalLines);
  }
  
  

  protected void writeFileToResponse(HttpServletResponse response, String location) throws IOException,
  FileNotFoundException {
    File file = new File(location);
    writeFileToResponse(response,file);
  }


  /**
   * Serves one chunk per request within a session. A first request, or one for a different
   * location, loads the file, sends bytes 0 to min(CHUNK_SIZE, length) and caches the bytes; later
   * requests send the next CHUNK_SIZE bytes from the stored offset. For a 600000-byte file the
   * first call sends 258048 bytes, the second another 258048 (offset now 516096), the third the
   * last 83904 with more set to false.
   */
  protected void writeFileChunkToResponse(HttpServletRequest request, HttpServletResponse response, String location) throws IOException,
  FileNotFoundException {
    // getSession(true) creates a session when none exists; a request arriving outside that session
    // finds no cached bytes and starts from offset 0.
    HttpSession session = request.getSession(true);
    ServletOutputStream outputStream = response.getOutputStream();
    if(logger.isDebugEnabled()) {
      logger.debug("Session for the current request : " + session);
    }

    if(session != null){
      if(logger.isDebugEnabled()) {
        logger.debug("Session ID : " + session.getId());        
      }
      
      // the whole file is kept in the session between chunk requests, for the location it came from
      byte[] fileContent = (byte[]) session.getAttribute(ATTRIBUTE_APP_CONTENT);
      if(fileContent == null || !location.equals(session.getAttribute(ATTRIBUTE_APP_LOCATION)))
      {
        File file = new File(location);
        if(logger.isDebugEnabled()) {
          logger.debug("File Content is null hence getting the content");
        }
        if(file != null && file.exists()) {
          fileContent = getFileContent(file);
          if(logger.isDebugEnabled()) {
            logger.debug("File Content Size is  : " + fileContent.length);
          }

          // A file shorter than CHUNK_SIZE is sent whole here with more still true; the next
          // request then sends 0 bytes with more set to false.
          int currentChunk = Math.min(CHUNK_SIZE, fileContent.length);

          session.setAttribute(ATTRIBUTE_CURRENT_CHUNK, new Integer(currentChunk));

          // Headers go out before the body write commits the response.
          response.setHeader(ATTRIBUTE_CONTENT_SIZE, fileContent.length + "");
          response.setHeader(ATTRIBUTE_SSESSIONID, session.getId());
          response.setHeader(ATTRIBUTE_MORE, "true");
          if(logger.isDebugEnabled()) {
            logger.debug("Writing the content from 0 to : " + currentChunk);
          }
          outputStream.write(fileContent, 0, currentChunk);
          outputStream.flush();
          outputStream.close();
          if(logger.isDebugEnabled()) {
            logger.debug("Adding the file content to session");
          }
          // The location is stored with the bytes so a request for another file reloads instead of
          // serving these.
          session.setAttribute(ATTRIBUTE_APP_CONTENT, fileContent);
          session.setAttribute(ATTRIBUTE_APP_LOCATION, location);

        }else {						
          logger.error("Exiting since the file does not exists : " + ((file != null)?file.getAbsolutePath():file));
          return;
        }

      }
      else{

        if(logger.isDebugEnabled()) {
          logger.debug("Current Chunk Size : " +  session.getAttribute(ATTRIBUTE_CURRENT_CHUNK));
        }
        // The stored value is the offset of the next byte to send, not a chunk length.
        int currentChunk = ((Integer) session.getAttribute(ATTRIBUTE_CURRENT_CHUNK)) .intValue();
        int fileLength = fileContent.length;
        int newChunkLength = 0;
        // Strict less-than: when exactly CHUNK_SIZE bytes remain, this is skipped and they go out
        // as the last chunk with more set to false.
        if(currentChunk+CHUNK_SIZE<fileLength){
          newChunkLength = CHUNK_SIZE;
          session.setAttribute(ATTRIBUTE_CURRENT_CHUNK, new Integer(currentChunk+CHUNK_SIZE));
          response.setHeader(ATTRIBUTE_MORE, "true");
        }
        else{
          if(logger.isDebugEnabled()) {
            logger.debug("Since we are at the end of the file writing the last bytes");
          }
          newChunkLength = fileLength - currentChunk;
          response.setHeader(ATTRIBUTE_MORE, "false");
          // Only the bytes are removed; with them gone, the next request for this location starts
          // again from offset 0.
          session.removeAttribute(ATTRIBUTE_APP_CONTENT);
        }
        if(logger.isDebugEnabled()) {
          logger.debug("Writing the content from " + currentChunk + " to : " + (currentChunk + newChunkLength));
        }
        outputStream.write(fileContent, currentChunk, newChunkLength);
        outputStream.flush();
        outputStream.close();
      }

    }
  }
}
