/*
 * Holds one application's deployment file names (app ID, SMS and WAP service definition XMLs, SMS,
 * WAP and RichClient war names, SAP and JMS property file maps) and resolves which configs each
 * war file targets. An instance is typically filled by adaptFromXML and can then be overlaid with
 * another through merge. Each construction reloads the class-wide war-to-config map from the
 * DeploymentConfig singleton, so the getTargetConfigsFor methods of every instance read the
 * mapping as of the latest construction.
 */
package com.solvavo.middleware.registry.vo;

import com.solvavo.middleware.admin.deployment.DeploymentConfig;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.commons.configuration.XMLConfiguration;

public class AppDeploymentConfig implements Serializable {
	private static final long serialVersionUID = 11111L;
    private String appID;
    private String smsWarFileName;
    private String smsSvcDefXMLFileName;
    private String wapWarFileName;
    private String wapSvcDefXMLFileName;
    private String rcWarFileName;
    /**
     * Static, so it is shared by all instances; keyed by war file name, valued by a comma
     * separated config list; entries are overwritten on reload but never removed.
     */
    private static HashMap<String, String> warToConfigMap = new HashMap<String, String>();
    private HashMap<String, String> sapPropertiesFileNames  = new HashMap<String, String>();
    private HashMap<String, String> jmsPropertiesFileNames = new HashMap<String, String>();

    public AppDeploymentConfig() {
	// Populating wapwar to config mapping from deployment config file
	setWarToConfigMap();
    }
    
    /**
     * Method to get the warfilename for RichClient
     * 
     * @return the RichClient war file name
     */
    public String getRcWarFileName() {
    	return rcWarFileName;
    }
    
    /**
     * Method to set the warfilename for RichClient
     * 
     * @param rcWarFileName
     */
    public void setRcWarFileName(String rcWarFileName) {
    	this.rcWarFileName = rcWarFileName;
    }

    /**
     * Overwrites all six scalar fields, including ones already set, with whatever the
     * configuration returns for each key (null when a key is absent); the SAP and JMS maps are
     * left untouched, and this is returned for chaining.
     */
    public AppDeploymentConfig adaptFromXML(XMLConfiguration appConfig) {
	setAppID(appConfig.getString("appid"));
	setSmsSvcDefXMLFileName(appConfig.getString("sms.servicedefxml"));
	setWapSvcDefXMLFileName(appConfig.getString("wap.servicedefxml"));
	setSmsWarFileName(appConfig.getString("sms.warfilename"));
	setWapWarFileName(appConfig.getString("wap.warfilename"));
	setRcWarFileName(appConfig.getString("richclient.warfilename"));
	return this;
    }

    /**
     * appID and the SAP and JMS maps are never copied. For example, if this holds "a.war" as the
     * SMS war and appConfig2 holds "", hasValue rejects "" and "a.war" stays.
     */
    public AppDeploymentConfig merge(AppDeploymentConfig appConfig2) {
	// take over whatever is not null and not empty from that object
	String val;
	val = appConfig2.getSmsSvcDefXMLFileName();
	if (hasValue(val)) {
	    setSmsSvcDefXMLFileName(val);
	}
	val = appConfig2.getWapSvcDefXMLFileName();
	if (hasValue(val)) {
	    setWapSvcDefXMLFileName(val);
	}
	val = appConfig2.getSmsWarFileName();
	if (hasValue(val)) {
	    setSmsWarFileName(val);
	}
	val = appConfig2.getWapWarFileName();
	if (hasValue(val)) {
	    setWapWarFileName(val);
	}
	val = appConfig2.getRcWarFileName();
	if (hasValue(val)) {
		setRcWarFileName(val);
	}
	
	return this;
    }

    /**
     * Only null and zero length count as missing; a blank string such as " " is treated as a value
     * and will be merged.
     */
    private boolean hasValue(String val) {
	return val != null && val.length() > 0;
    }

    public String getAppID() {
	return appID;
    }

    public void setAppID(String appID) {
	this.appID = appID;
    }

    public String getSmsWarFileName() {
	return smsWarFileName;
    }

    public void setSmsWarFileName(String smsWarFileName) {
	this.smsWarFileName = smsWarFileName;
    }

    public String getSmsSvcDefXMLFileName() {
	return smsSvcDefXMLFileName;
    }

    public void setSmsSvcDefXMLFileName(String smsSvcDefXMLFileName) {
	this.smsSvcDefXMLFileName = smsSvcDefXMLFileName;
    }

    public String getWapWarFileName() {
	return wapWarFileName;
    }

    public void setWapWarFileName(String wapWarFileName) {
	this.wapWarFileName = wapWarFileName;
    }

    public String getWapSvcDefXMLFileName() {
	return wapSvcDefXMLFileName;
    }

    public void setWapSvcDefXMLFileName(String wapSvcDefXMLFileName) {
	this.wapSvcDefXMLFileName = wapSvcDefXMLFileName;
    }

    public String[] getTargetConfigsForSms() {
	return getDeployedConfigs(getSmsWarFileName());
    }

    public String[] getTargetConfigsForWap() {
	return getDeployedConfigs(getWapWarFileName());
    }
    
    public String[] getTargetConfigsForRC() {
    	return getDeployedConfigs(getRcWarFileName());
    }
    
    /**
     * Returns null when the war name has no entry or maps to null. Split does not trim: "x, y"
     * yields "x" and " y".
     */
    public String[] getDeployedConfigs(String type) {
    	String[] targetConfigs = null;
    	String targetConfigcsvs = warToConfigMap.get(type);
    	if (targetConfigcsvs != null) {
    	    targetConfigs = targetConfigcsvs.split(",");
    	}
    	return targetConfigs;
        }

    public HashMap<String, String> getSapPropertiesFileNames() {
	return sapPropertiesFileNames;
    }

    public void setSapPropertiesFileNames(HashMap<String, String> sapPropertiesFileNames) {
	this.sapPropertiesFileNames = sapPropertiesFileNames;
    }

    public HashMap<String, String> getJmsPropertiesFileNames() {
	return jmsPropertiesFileNames;
    }

    public void setJmsPropertiesFileNames(HashMap<String, String> jmsPropertiesFileNames) {
	this.jmsPropertiesFileNames = jmsPropertiesFileNames;
    }

    /**
     * Maps each wap config defined in the deployment config to its property
     * value, the comma separated configs used by that war file.
     */
    private void setWarToConfigMap() {
	DeploymentConfig depConfig = DeploymentConfig.getInstance();
	String[] wapConfig = depConfig.getDefinedWapConfigs();
	if (wapConfig != null) {
	    for (int i = 0; i < wapConfig.length; i++) {
		// getProperty's result is stored as is, so a config without a property gives a null value,
		// which getDeployedConfigs turns into a null array.
		warToConfigMap.put(wapConfig[i], depConfig.getProperty(wapConfig[i]));
	    }
	}
    }
}
