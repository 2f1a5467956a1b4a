package com.solvavo.middleware.admin.reporting;

/**
 * The aggregated measure of a reporting query, selected as
 * aggOp(table.column). Its table is the fact table of the query.
 */
public class ReportingFact {

	private String aggOp;

	private String column;

	private String table;

	private String logicalName;

	public ReportingFact(String aggOp, String column, String table,
			String logicalName) {
		this.aggOp = aggOp;
		this.column = column;
		this.table = table;
		this.logicalName = logicalName;
	}

	String getTable() {
		return table;
	}

	String getSelectExpression() {
		return aggOp + "(" + table + "." + column + ")";
	}

}
