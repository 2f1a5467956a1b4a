/*
 * Ordered list of params forming one row; setParam appends, so params with the same name are kept
 * as separate entries.
 */
package com.solvavo.middleware.dataobject;

import java.util.ArrayList;

/**
 * One row of a dataset.
 */
public class Record {

	private ArrayList<Param> params = new ArrayList<Param>();

	public void setParam(Param param) {
		params.add(param);
	}

	public ArrayList<Param> getParams() {
		return params;
	}
}
