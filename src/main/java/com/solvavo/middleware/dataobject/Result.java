package com.solvavo.middleware.dataobject;

import java.util.ArrayList;

/**
 * The outcome of a service call: its params and datasets.
 */
public class Result {

	private ArrayList<Param> params = new ArrayList<Param>();

	private ArrayList<Dataset> dataSets = new ArrayList<Dataset>();

	public void setParam(Param param) {
		params.add(param);
	}

	public ArrayList<Param> getParamList() {
		return params;
	}

	public void setDataSet(Dataset dataSet) {
		dataSets.add(dataSet);
	}

	public ArrayList<Dataset> getDataSets() {
		return dataSets;
	}
}
