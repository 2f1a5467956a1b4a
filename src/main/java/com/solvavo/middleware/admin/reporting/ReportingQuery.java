package com.solvavo.middleware.admin.reporting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the SQL of one reporting query: the view columns of the dimensions,
 * in the order the dimensions were added, then the fact. Every dimension is
 * joined to the fact table on its key fields. Values are never written into the
 * SQL; each provide field with a non-null parameter adds a "?" and its value to
 * getValues(), in the same order.
 */
public class ReportingQuery {

	private ReportingFact fact;

	private List<ReportingDimension> dimensions = new ArrayList<ReportingDimension>();

	private Map<String, Object> parameters = new HashMap<String, Object>();

	public void addReportingFact(ReportingFact fact) {
		this.fact = fact;
	}

	/**
	 * A null dimension is ignored.
	 */
	public void addDimension(ReportingDimension dimension) {
		if (dimension != null) {
			dimensions.add(dimension);
		}
	}

	/**
	 * Names have the form dimensionName.logicalName, e.g. "time.day".
	 */
	public void setParameter(String name, Object value) {
		parameters.put(name, value);
	}

	public String getQuery() {
		return buildQuery(new ArrayList<Object>());
	}

	/**
	 * The values to bind to the "?" of getQuery(), in order.
	 */
	public List<Object> getValues() {
		List<Object> values = new ArrayList<Object>();
		buildQuery(values);
		return values;
	}

	private String buildQuery(List<Object> values) {

		if (fact == null) {
			throw new IllegalStateException("No reporting fact set");
		}

		String factTable = fact.getTable();

		List<String> selects = new ArrayList<String>();
		List<String> filters = new ArrayList<String>();
		List<String> groups = new ArrayList<String>();

		StringBuilder from = new StringBuilder(factTable);

		for (ReportingDimension dimension : dimensions) {

			String table = dimension.getTable();

			List<String> joins = new ArrayList<String>();
			for (ReportingDimension.ReportingField field : dimension.getKeyFields()) {
				joins.add(factTable + "." + field.column + " = " + table + "."
						+ field.column);
			}
			from.append(" INNER JOIN ").append(table).append(" ON ")
					.append(String.join(" AND ", joins));

			for (ReportingDimension.ReportingField field : dimension.getProvideFields()) {
				Object value = parameters.get(dimension.getName() + "."
						+ field.logicalName);
				if (value != null) {
					filters.add(table + "." + field.column + " = ?");
					values.add(value);
				}
			}

			for (ReportingDimension.ReportingField field : dimension.getViewFields()) {
				selects.add(table + "." + field.column);
			}

			for (ReportingDimension.ReportingField field : dimension.getGroupFields()) {
				groups.add(table + "." + field.column);
			}
		}

		selects.add(fact.getSelectExpression());

		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(String.join(", ", selects));
		sql.append(" FROM ").append(from);

		if (!filters.isEmpty()) {
			sql.append(" WHERE ").append(String.join(" AND ", filters));
		}

		if (!groups.isEmpty()) {
			sql.append(" GROUP BY ").append(String.join(", ", groups));
			sql.append(" ORDER BY ").append(String.join(", ", groups));
		}

		return sql.toString();
	}

}
