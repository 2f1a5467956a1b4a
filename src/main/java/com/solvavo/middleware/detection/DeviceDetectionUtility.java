/*
 * Static checks that classify a device from its capability map and its user-agent string, plus a
 * helper that turns a JAD attribute string into header lines. Each platform check reads "info.os"
 * and also looks for substrings in the user agent, returning true if either source matches. A null
 * input counts as no match rather than an error.
 */
package com.solvavo.middleware.detection;

import com.solvavo.commons.vo.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

public class DeviceDetectionUtility {

	private static final Logger logger = Logger.getLogger(DeviceDetectionUtility.class);
	/**
	 * The OS comparison ignores case, but the user agent must contain exactly "BlackBerry" or
	 * "Blackberry".
	 */
	public static boolean isBlackBerryDevice(Device profile,String userAgent)
	{
		if(logger.isDebugEnabled()){
			logger.debug("Checking if UA : "+userAgent+" is Blackberry device");
		}
		String os=profile.capabilityMap.get("info.os");
		return (os!=null && os.equalsIgnoreCase("blackberry")) ||
		   (userAgent!=null && (userAgent.contains("BlackBerry") || userAgent.contains("Blackberry")));
	}
	
	/**
	 * Both conditions are required: os "j2me" and a "j2me.nokia_ui" value whose string form is
	 * "true", ignoring case. There is no user-agent fallback.
	 */
	public static boolean isNokiaSeries40Device(Device profile)
	{
		String os=profile.capabilityMap.get("info.os");
		Object supportsNokiaUI=profile.capabilityMap.get("j2me.nokia_ui");
		if(logger.isDebugEnabled()){
			logger.debug("Nokia Attribute :"+supportsNokiaUI+" Platform : "+os);
		}
		return (os!=null && os.equalsIgnoreCase("j2me") && supportsNokiaUI!=null && supportsNokiaUI.toString().equalsIgnoreCase("true"));
	}
	
	public static boolean isAndroidDevice(Device profile,String useragent)
	{
		if(logger.isDebugEnabled()){
			logger.debug("Checking if UA : "+useragent+" is an Android device");
		}
		String os=profile.capabilityMap.get("info.os");
		
		return (os!=null && os.equalsIgnoreCase("android"))
		   || (useragent!=null && useragent.contains("Android"));
	}
	
	public static boolean isWindowsMobileDevice(Device profile,String userAgent)
	{
		if(logger.isDebugEnabled()){
			logger.debug("Checking if UA : "+userAgent+" is Windows Mobile device");
		}
		String os=profile.capabilityMap.get("info.os");
		return (os!=null && os.equalsIgnoreCase("windows")) ||
		   (userAgent!=null && userAgent.contains("Windows CE"));
	}
	
	/**
	 * "prof" is a case-sensitive substring of the platform, so "professional" matches but "Prof"
	 * does not.
	 */
	public static boolean isWindowsMobileProfessionalDevice(String platform,String userAgent)
	{
		return (platform!=null && platform.contains("prof")) ||
		   (userAgent!=null && userAgent.indexOf("PPC")!=-1);
	}
	
	/**
	 * True for a platform equal to "standard" ignoring case, or a user agent containing
	 * "Smartphone".
	 */
	public static boolean isWindowsMobileStandardDevice(String platform,String userAgent){
		return (platform!=null && (platform.equalsIgnoreCase("standard")) ||
		   (userAgent!=null && userAgent.indexOf("Smartphone")!=-1));
	}
	
	/**
	 * Example: "a=1&b=2" with id "X" gives ["a: 1", "b: 2", "Device-ID: X"]. Entries without "="
	 * are dropped, "a=1=2" keeps only "a: 1", and the Device-ID line is always appended last, even
	 * for null input.
	 */
	public static List<String> convertJADAttributesToListp(String specialJADAttributes,String deviceID){
		if(logger.isDebugEnabled()){
			logger.debug("Spliting the special JAD Attributes :"+specialJADAttributes);
		}
	    List<String> jadAttributeList = new ArrayList<String>();
	    if(specialJADAttributes!=null){
	    	String[] attributes = specialJADAttributes.split("&");
	    	for (int i = 0, count = attributes.length; i < count; i++)
	    	{
	    	  String[] keyValue = attributes[i].split("=");
	    	  if(logger.isDebugEnabled()){
					logger.debug("Adding JAD Attribute : "+Arrays.toString(keyValue));
	    	  }
	    	  if(keyValue.length>1)
	    	  jadAttributeList.add(keyValue[0] + ": " + keyValue[1]);
	    	}
	    }
	    jadAttributeList.add("Device-ID: "+deviceID);
	    return jadAttributeList;
	}
}
