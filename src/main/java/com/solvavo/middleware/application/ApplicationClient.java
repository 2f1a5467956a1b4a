/*
 * Holds the deployment state of one platform's build of an application: its platform, whether it
 * is deployed, a listing string, a last-modified timestamp string, loaded properties and a
 * location path. ApplicationUploadProxy.getApplication builds one of these for each platform
 * directory and fills the location, listing, timestamp and properties only when that directory
 * exists.
 */
package com.solvavo.middleware.application;

import java.util.Properties;

public class ApplicationClient {
	
	public enum Platform {
		J2ME_MIDP1,
		J2ME_MIDP2,
		J2ME_STYLUS,
		J2ME_NOKIA,
		BLACKBERRY,
		WINDOWS_MOBILE,
		BREW,
		XHTML,
		WML, ApplicationBinary
	}
	
	private Platform platform;
	private boolean isDeployed;
	private String details;
	private String LastModifiedDateTimeStamp;
	private Properties appProperties;
	
	/**
	 * Stays null when the platform directory was missing.
	 */
	private String location = null;
	
	public Platform getPlatform() {
		return platform;
	}
	public void setPlatform(Platform platform) {
		this.platform = platform;
	}
	public boolean isDeployed() {
		return isDeployed;
	}
	public void setDeployed(boolean isDeployed) {
		this.isDeployed = isDeployed;
	}
	public String getDetails() {
		return details;
	}
	public void setDetails(String details) {
		this.details = details;
	}
	public String getLastModifiedDateTimeStamp() {
		return LastModifiedDateTimeStamp;
	}
	public void setLastModifiedDateTimeStamp(String lastModifiedDateTimeStamp) {
		LastModifiedDateTimeStamp = lastModifiedDateTimeStamp;
	}
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Platform : "+platform);
		buffer.append(" isDeployed : "+isDeployed);
		buffer.append(" Details : "+details);
		buffer.append(" LastModified : "+LastModifiedDateTimeStamp);
		
		return buffer.toString();
	}
	public Properties getAppProperties() {
		return appProperties;
	}
	public void setAppProperties(Properties appProperties) {
		this.appProperties = appProperties;
	}
	public String getLocation() {
		return location;
	}
	public void setLocation(String location) {
		this.location = location;
	}
	
	
}
