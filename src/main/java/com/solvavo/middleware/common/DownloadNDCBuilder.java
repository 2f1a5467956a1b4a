/*
 * Builds a multi-line diagnostic context string for a download request. It has one NAME=value line
 * each for the user agent, the type parameter, the referer, the full URL, the current time in
 * milliseconds and the client address.
 */
package com.solvavo.middleware.common;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

public class DownloadNDCBuilder implements NDCBuilder {

	@Override
	public String buildNDC(ServletRequest request) {
		// Only an HttpServletRequest can be passed; any other ServletRequest fails this cast with
		// a ClassCastException.
		HttpServletRequest req = (HttpServletRequest)request;
		StringBuffer buf = new StringBuffer();
		// add user-agent
		String userAgent = req.getHeader("user-agent");
		// Missing headers are written as NA, while a missing type parameter is written as an empty
		// value.
		userAgent = userAgent != null?userAgent:"NA";
		buf.append("UA").append("=").append(userAgent).append("\n");
		
		// add type
		String type = req.getParameter("type");
		type = type != null?type:"";
		buf.append("TYPE").append("=").append(type).append("\n");
		
		// add referer
		String referer = req.getHeader("referer");
		referer = referer != null?referer:"NA";
		buf.append("referer").append("=").append(referer).append("\n");
		
		// add URL
		buf.append("\nURL").append("=").append(buildURL(req)).append("\n");
		// add timestamp
		buf.append("TS").append("=").append(System.currentTimeMillis()).append("\n");
		//add user address
		buf.append("REMOTEADDRESS").append("=").append(req.getRemoteAddr());
		
		return buf.toString();
	}

	private String buildURL(HttpServletRequest req) {
		String reqUri = req.getRequestURL().toString();
		String queryString = req.getQueryString(); 

	    if (queryString != null) {
	    	reqUri += "?" + queryString; 
	    }
	    return reqUri;
	}
}
