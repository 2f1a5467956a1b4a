package com.solvavo.middleware.common;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Helpers for patching a deployed archive's web.xml on JBoss 6.2 EAP.
 */
public class AdminUtils {

	private static Logger logger = Logger.getLogger(AdminUtils.class);
	
	/**
	 * This method adds the default mapping content to app.war in the JBoss 6.2 server
	 * @param srcFile
	 * @param serverMappings
	 * @throws Exception
	 */
	public static void updateDefaultMappings(File srcFile,String serverMappings) throws Exception{
		
		// Resolves to MIDDLEWARE_HOME + "/middleware/middleware-bootconfig/admin/", so it reflects
		// whatever AdminValidationListner last assigned.
		String defaultMappingsPath = AdminValidationListner.MIDDLEWARE_HOME+AdminValidationListner.MIDDLEWARE_HOME_CONFIG+AdminConstants.ADMIN_FOLDER+AdminConstants.FILE_SEPARATOR;
		String defaultMappings =  defaultMappingsPath+serverMappings;
		logger.debug("Defualt Mappings file path = "+defaultMappings);
		// Entry name "WEB-INF/web.xml": matched exactly and case-sensitively, with no leading
		// slash.
		String webConf =  AdminConstants.WEB_INF+AdminConstants.FILE_SEPARATOR+AdminConstants.WEB_CONF_FILE;
		File tempZip = null;
		File defaultMappingsFile = new File(defaultMappings);
		BufferedInputStream bStream =null;
		FileOutputStream fos  = null;
		File modifiedFile = null;
		ZipFile zipSrc = null;
		ZipOutputStream zos  = null;
		String completefileName  = null;
		byte[] fileBytes = null;
	    byte[] defaultMappingBytes = null;
	    @SuppressWarnings("unchecked")
		Enumeration<ZipEntry> srcEntries;
	    /**
	     * Algorithm : 
	     *  NOTE: A backup of the original file will be created by adding a prefix backup_
	     *  
	     *  1) Create a backup of the file.
	     *  2) Rename the original to a temp. We will be inserting the elements into the original and deleting the temp later during the cleanup.
	     *  3) Read the entries in the source (temp file) and write them to the original file.
	     *  4) When the WEB-INF/web.xml entry is found, the logic would copy the content by stripping off the </web-app> tag at the end and then add the defaul mappings 
	     *     content to the end of the file  ( A copy of the modified web-app tag and the entry would be written into admin/web.xml also )
	     *  5) It would then discard the WEB-INF/web.xml from the original zip and add the modified web.xml to the Zip
	     *  6) Perform cleanup by deleting the temp files created
	     * 
	     */
	    try {
			// copyFile is used here to get the backup_ path; the copy is deleted at once so
			// renameTo can move the original onto that name, since renameTo may fail when the
			// target exists.
			tempZip = copyFile(srcFile, "/backup_");
			tempZip.delete();
	    	
	    	// The original must be moved away before the ZipOutputStream below creates a fresh,
	    	// empty archive at srcFile's path.
	    	if(!srcFile.renameTo(tempZip)){
				logger.error("Error creating a temp file of:"+srcFile.getName()+" at "+srcFile.getPath());
				throw new Exception("Error creating a temp file of "+srcFile.getName()+")");
			}
	    	zipSrc = new ZipFile(tempZip);
	        zos = new ZipOutputStream(new FileOutputStream(srcFile));
	        srcEntries = (Enumeration<ZipEntry>) zipSrc.entries();
	        while(srcEntries.hasMoreElements()){
	             ZipEntry entry = srcEntries.nextElement();
	             completefileName = entry.getName();
	             // Every other entry, directories included, is copied through unchanged.
	             if(completefileName.equals(webConf) &&  !entry.isDirectory()){
	             	  logger.debug("Found web.xml in WEB-INF and modifying in accordance to JBoss 6.2 EAP");
	                  fileBytes = IOUtils.toByteArray(zipSrc.getInputStream(entry));
	            	  // The mappings file is read again for each matching entry; a missing file
	            	  // throws and triggers the restore below.
	            	  defaultMappingBytes = FileUtils.readFileToByteArray(defaultMappingsFile);
	                 
	                 // We copy web.xml to admin/web.xml. NOTE : The entries are all in Bytes, so we convert to String and write
	                 
	                 modifiedFile = new File(defaultMappingsPath+AdminConstants.WEB_CONF_FILE);
	                 // This byte/String conversion uses the platform default encoding.
	                 String original = IOUtils.toString(fileBytes);
	                 // Removes every occurrence of the end tag, not just the last one. The patched
	                 // file then ends with whatever the mappings file ends with, so </web-app>
	                 // survives only if that file supplies it.
	                 original = original.replace(AdminConstants.WEB_APP_END_TAG, "");
	                 fileBytes = IOUtils.toByteArray(original);
	                 fos = new FileOutputStream(modifiedFile );
	                 //copy the content of the web.xml
	                 fos.write(fileBytes);
	                 //copy the new default mappings
	                 fos.write(defaultMappingBytes);
	                 fos.flush();
	                 // The patched content is re-read from admin/web.xml so both branches feed the
	                 // same copy loop.
	                 bStream = new BufferedInputStream(new FileInputStream(modifiedFile));
	              }else{
	            	  bStream = new BufferedInputStream(zipSrc.getInputStream(entry));
	              }
	              // Only the name is carried over; timestamps, comments and the stored/deflated
	              // method of the source entry are not.
	              zos.putNextEntry(new ZipEntry(completefileName));
	              while(bStream.available() > 0){
	                 zos.write(bStream.read());
	             }
	             bStream.close();
	             zos.closeEntry();
	        }  
	     } catch(Exception e){
	    	 logger.error("Error adding the default mappings for JBoss 6.2 EAP",e);
	    	 // Restores the original once it was renamed: both archives are closed, the partial
	    	 // one removed and the renamed source moved back.
	    	 if(tempZip!=null && tempZip.exists()){
	    		 IOUtils.closeQuietly(zos);
	    		 IOUtils.closeQuietly(zipSrc);
	    		 srcFile.delete();
	    		 tempZip.renameTo(srcFile);
	    	 }
	    	 logger.error("Error creating a temp file of:"+srcFile.getName()+" at "+srcFile.getPath());
	    	 throw new Exception("Error adding the default mappings for JBoss 6.2 EAP. Please check the "+srcFile.getName()+" once",e);
	     }finally{
	    	 //Cleanup of temp files created 
	    	if(fos!=null){
	    		fos.close();
	    	}
	    	if(bStream!=null){
	    		bStream.close();
	    	}
	    	if(modifiedFile!=null){
	    		// admin/web.xml exists only while this method runs.
	    		modifiedFile.delete();
	    	}
	    	if(zipSrc!=null){
	    		zipSrc.close();
	    	}
	    	if(zos!=null){
	    		zos.close();
	    	}
	    	// After a successful run this removes the renamed source. After a failure it was
	    	// already renamed back, so nothing is deleted.
	    	if(tempZip!=null){
	    		tempZip.delete();
	    	}
	    }
	}
	
	/**
	 * This returns the server information
	 * @param request
	 * @return
	 */
	public static String getServerInfo(HttpServletRequest request){
		String serverInfo = null;
		// getSession() creates a session when the request has none.
		HttpSession session = request.getSession();
		if(session!=null){
			serverInfo = session.getServletContext().getServerInfo();
		}
		return serverInfo;
		
	}
	/**
	 * Checks whether the server request is from JBoss 6.2 EAP
	 * This is checked by reading the server information of the current servlet context
	 * @param request
	 * @return
	 */
	public static boolean isServerJBoss62EAP(HttpServletRequest request){
		String serverInfo = getServerInfo(request);
		// Any server info containing "JBoss Web/7" counts, whatever follows it.
		if(StringUtils.isNotEmpty(serverInfo)&&serverInfo.contains(AdminConstants.JBOSS_62_EAP)){
			logger.debug("Kony Sever Info ="+serverInfo);
			return true;
		}
		return false;
	}
	
	/**
	 * Copies the source file and returns a new File object as the target file
	 * @param srcFile
	 * @param prefix
	 * @return
	 * @throws Exception
	 */
	private static File copyFile(final File srcFile, final String prefix)
		    throws Exception {
		InputStream inputStream = null;
		OutputStream fileOutStream = null;
		File destFile = null;
		try {
			File sourceFile = new File(srcFile.getAbsolutePath());
		    inputStream   = new FileInputStream(sourceFile);
			String dtFileName = sourceFile.getName();
			// Builds the sibling path by string concatenation, e.g. /opt/x/app.war with "/backup_"
			// gives /opt/x/backup_app.war. An existing file there is overwritten.
			String dtDirPath = srcFile.getParent() + prefix + dtFileName;
			destFile = new File(dtDirPath);
			if (!destFile.exists()) {
				destFile.createNewFile();
			}
			logger.debug("Created a backup at" + dtDirPath);
			
			fileOutStream = new FileOutputStream(destFile);
			byte[] buf = new byte[1024];
			int len;
			// read returns -1 at end of stream, which ends the loop.
			while ((len = inputStream.read(buf)) > 0) {
				fileOutStream.write(buf, 0, len);
			}
			logger.info("File copied.");
		} catch(Exception e){
			logger.error("Error adding the default mappings for JBoss 6.2 EAP",e);
	    	throw new Exception("Error adding the default mappings for JBoss 6.2 EAP. Please check the "+srcFile.getName()+" once",e);
		}finally {
			if(inputStream!=null){
				inputStream.close();
			}
			if(fileOutStream!=null){
				fileOutStream.close();	
			}
		}

		return destFile;
	}
	
	
}
