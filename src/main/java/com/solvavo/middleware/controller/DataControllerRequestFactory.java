/*
 * Public way to create requests, because the request constructor is package-private; the request
 * copies the given map, so later changes to it do not reach the request.
 */
package com.solvavo.middleware.controller;

import java.util.HashMap;

/**
 * Creates data controller requests.
 */
public class DataControllerRequestFactory {

	public static DataControllerRequest newInstance(HashMap params) {
		return new DataControllerRequest(params);
	}
}
