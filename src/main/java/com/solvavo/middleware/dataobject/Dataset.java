/*
 * Holds an id and an ordered list of records; setRecord appends rather than replaces, and
 * getRecords returns the live list.
 */
package com.solvavo.middleware.dataobject;

import java.util.ArrayList;

/**
 * A named list of records.
 */
public class Dataset {

	private String id;

	private ArrayList<Record> records = new ArrayList<Record>();

	public Dataset(String id) {
		this.id = id;
	}

	public void setRecord(Record record) {
		records.add(record);
	}

	public ArrayList<Record> getRecords() {
		return records;
	}
}
