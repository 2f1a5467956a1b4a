package com.solvavo.middleware.application.download;

import com.solvavo.middleware.common.Config;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import org.apache.log4j.Logger;

/**
 * Utilities to undertake download features
 * 
 */
public class DownloadUtils {
	
    private static final Logger logger = Logger.getLogger(DownloadUtils.class);
	private static String[] downloadableApps=null;
	
    protected static boolean isValidAppID(String appid) {
        if(logger.isDebugEnabled()){
        	logger.debug("Checking if the appid : "+ appid +" exists.");
        }
    	// The listing is cached after the first non-null result and read again when the appid is
    	// not in it, so apps deployed later are seen. A null listing is retried on the next call.
    	if(downloadableApps==null || Arrays.binarySearch(downloadableApps, appid)<0){
    		File deployDir = new File(Config.getInstance().getParam("richclient.deploy"));
    		String[] apps = deployDir.list(new DirectoryFilter());
    		// binarySearch needs a sorted array
    		if(apps!=null){
    			Arrays.sort(apps);
    		}
    		downloadableApps = apps;
    	}
    	return downloadableApps!=null?(Arrays.binarySearch(downloadableApps, appid)>=0):false;
    }
    
	private static class DirectoryFilter implements FilenameFilter{

		@Override
		public boolean accept(File dir, String name){
			// Only subdirectories count as apps; plain files are ignored.
			return new File(dir, name).isDirectory();
		}		
	}
}
