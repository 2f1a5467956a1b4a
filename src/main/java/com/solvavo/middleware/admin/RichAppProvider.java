package com.solvavo.middleware.admin;

import com.solvavo.middleware.application.ApplicationUploadProxy;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;

public class RichAppProvider {
	
	private static final String APPPROPERTIES = "app.properties";
	private static final String ARCHIVE = "archive";
	private static final String TREE="tree";
	private static final String VERSION="version";
	private static final Set platforms = new HashSet();
	static Logger logger = Logger.getLogger(RichAppProvider.class);
	static{
		platforms.add("android");
		platforms.add("j2me");
		platforms.add("blackberry");
		platforms.add("windows");
	}
	public RichAppProvider(String id){
		appId=id;
	}
	/**
	 * This method returns the collection of apps those are uploded for the application
	 * @return
	 * @throws IOException
	 */
	public String[] getAppVersions() throws IOException{
		List<String> versions= new ArrayList<String>();
		File appsLocation=new File(ApplicationUploadProxy.uploadDIR, appId);
		if(appsLocation.exists() && isWithin(new File(ApplicationUploadProxy.uploadDIR, ""), appsLocation)){
			File appVersionFile=new File(appsLocation.getCanonicalPath(), VERSION+File.separator+APPPROPERTIES);
			String appVersion=loadVersionfromFile(appVersionFile);
			if(!"".equals(appVersion)){
				versions.add(appVersion);
			}
			File archiveDir=new File(appsLocation.getCanonicalPath(), ARCHIVE);
			if(archiveDir.exists()){
				File[] versionDirs=archiveDir.listFiles(directoryFilter);
				for(File versionDir : versionDirs){
					versions.add(versionDir.getName());
				}
			}
		}
		return versions.toArray(new String[0]);
	}
	/**
	 * This method returns the collection of all applications those are
	 * downloadable for applications.
	 * 
	 * This method returns the collection of all platforms and all respective
	 * downloadable apps for that platforms in the following structure :
	 * 
	 * platform="android" collectionOfDownloadableAps_1 =
	 * {"android/app1.apk","android/app2.apk", "android/keybae/app1.apk"}
	 * platform="j2me" collectionOfDownloadableAps_1 =
	 * {"j2me/app1.jar","j2me/app1.jad","j2me/keybae/app1.jar","j2me/keybae/app2.jar},
	 * @param appVersion the app version
	 * @return
	 * 
	 */
	public Map<String, Map<String, List<String>>> getDownloadableApps(String appVersion){
		Map<String, Map<String, List<String>>> downloadableAppMap= new HashMap<String, Map<String, List<String>>>();
		File appsLocation=getAppLocation(appVersion);
		if(appsLocation==null)
			return downloadableAppMap;
		//check if the app Exists
		if(appsLocation.exists()){
			//get the platforms for the application
			Set<String> platforms=getPlatforms(appsLocation);
			for(String platform : platforms){
				Map<String, List<String>> appsForPlatform=getDownloadableAppsForPlatform(new File(appsLocation.getPath()+File.separator+platform), platform);
				downloadableAppMap.put(platform, appsForPlatform);
			}
		}
		return downloadableAppMap;
	}
	/**
	 * This method loads the version form version information file of the application.
	 * @param versionFile
	 * @return
	 */
	private String loadVersionfromFile(File versionFile){
		String version="";
		if(!versionFile.exists())
			return version;
		FileInputStream fis=null;
		try {
			fis=new FileInputStream(versionFile);
			Properties props= new Properties();
			props.load(fis);
			String appVer=props.getProperty("app.version");
			version = (appVer == null) ? version:appVer;
		} catch (IOException ie) {
			logger.error(" Unable to load version from "+versionFile);
		}
		finally{
			try{fis.close();}catch(Exception e){}
		}
		return version;
	}
	/**
	 * This returns the appLocation path and null is returned if the application is not available with the received version.
	 * @param appversion
	 * @return
	 */
	private File getAppLocation(String appversion){
		String appDir=ApplicationUploadProxy.uploadDIR + File.separator + appId;
		if(!isWithin(new File(ApplicationUploadProxy.uploadDIR + File.separator), new File(appDir))){
			return null;
		}
		File appsLocation= new File(appDir + File.separator + ARCHIVE + File.separator + appversion);
		if(appsLocation.exists() && isWithin(new File(appDir + File.separator + ARCHIVE), appsLocation)){ 
			return appsLocation;
		}
		File appsProperties=new File(appDir + File.separator + VERSION + File.separator + APPPROPERTIES);
		String version=loadVersionfromFile(appsProperties);
		if(version.equals(appversion)){
			return new File(appDir);
		}
		return null;
	}
	/**
	 * This recursively scans the entire application directory structure and create a mao of platform with downloadable apps. And return.
	 * @param exploreDir
	 * @param platform
	 * @return
	 */
	private Map<String, List<String>> getDownloadableAppsForPlatform(File exploreDir, String platform) {
		String[] downloadables=exploreDir.list(fileNameFilter);
		Map<String, List<String>> appMap= new HashMap<String, List<String>>();
		if(downloadables!=null && downloadables.length!=0){
			String exploreDirPath=exploreDir.getPath();
			exploreDirPath=exploreDirPath.substring(exploreDirPath.indexOf(platform)+platform.length());
			//replace the separator with URL separator character, which is forward slash
			exploreDirPath=exploreDirPath.replace('\\', '/');
			appMap.put(exploreDirPath, Arrays.asList(downloadables));
		}
		File[] directories=exploreDir.listFiles(directoryFilter);
		if(directories==null){
			logger.error("Error ocuurred while retrieving downloadble files for the application:"+appId);
			return appMap;
		}
		if(directories.length!=0){
			for(File directory : directories){
				Map<String, List<String>> map= getDownloadableAppsForPlatform(directory, platform);
				appMap.putAll(map);
			}
		}
		return appMap;
	}
	/**
	 * This returns the all the platforms for which mwar contains apps.
	 * @param appHome
	 * @return
	 */
	private static boolean isWithin(File base, File file){
		try{
			String basePath=base.getCanonicalPath();
			if(!basePath.endsWith(File.separator)){
				basePath=basePath+File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		}catch(IOException e){
			return false;
		}
	}
	private Set<String> getPlatforms(File appHome){
		Set<String> appFiles= new HashSet<String>(Arrays.asList(appHome.list()));
		appFiles.retainAll(platforms);
		return appFiles;
	}
	
	private String appId= null;
	
	private FilenameFilter fileNameFilter= new FilenameFilter() {
		@Override
		public boolean accept(File dir, String fileName) {
			if(fileName.endsWith(".jad") || fileName.endsWith(".jar") || fileName.endsWith(".kbf") || 
					fileName.endsWith(".KBF") || fileName.endsWith(".apk") || fileName.endsWith(".KAR") || fileName.endsWith(".kar")){
				return true;
			}else{
				return false;
			}
		}
	};
	private FileFilter directoryFilter = new FileFilter() {

		@Override
		public boolean accept(File file) {
			if(file.isDirectory())
				return true;
			else
				return false;
		}
	};
}
