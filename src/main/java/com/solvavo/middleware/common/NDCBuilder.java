package com.solvavo.middleware.common;

import javax.servlet.ServletRequest;

/**
 * Builds the nested diagnostic context logged with a request.
 */
public interface NDCBuilder {

	String buildNDC(ServletRequest request);
}
