package com.solvavo.middleware.admin.reporting;

import java.util.ArrayList;
import java.util.List;

/**
 * One dimension table of the reporting star schema. Key fields join the
 * dimension to the fact table on a column of the same name in both tables,
 * provide fields filter the rows on a query parameter named
 * name + "." + logicalName, view fields are selected and group fields are
 * grouped and ordered on.
 */
public class ReportingDimension {

	private String table;

	private String name;

	private List<ReportingField> keyFields = new ArrayList<ReportingField>();

	private List<ReportingField> provideFields = new ArrayList<ReportingField>();

	private List<ReportingField> viewFields = new ArrayList<ReportingField>();

	private List<ReportingField> groupFields = new ArrayList<ReportingField>();

	public ReportingDimension(String table, String name) {
		this.table = table;
		this.name = name;
	}

	public void addKeyField(String column, String logicalName) {
		keyFields.add(new ReportingField(column, logicalName));
	}

	public void addProvideField(String column, String logicalName) {
		provideFields.add(new ReportingField(column, logicalName));
	}

	public void addViewField(String column, String logicalName) {
		viewFields.add(new ReportingField(column, logicalName));
	}

	public void addGroupField(String column, String logicalName) {
		groupFields.add(new ReportingField(column, logicalName));
	}

	String getTable() {
		return table;
	}

	String getName() {
		return name;
	}

	List<ReportingField> getKeyFields() {
		return keyFields;
	}

	List<ReportingField> getProvideFields() {
		return provideFields;
	}

	List<ReportingField> getViewFields() {
		return viewFields;
	}

	List<ReportingField> getGroupFields() {
		return groupFields;
	}

	/**
	 * A table column together with the logical name it is known by.
	 */
	static class ReportingField {

		String column;

		String logicalName;

		ReportingField(String column, String logicalName) {
			this.column = column;
			this.logicalName = logicalName;
		}
	}

}
