package com.solvavo.middleware.admin.reporting;

/**
 * Time dimension keyed on dimtime_id. Months are stored zero-based.
 */
public class ReportingTimeDimension extends ReportingDimension {

	static final String TABLE_DIM_TIME = "dim_time";

	static final String DIM_TIME = "time";

	static final String COL_DIMTIME_ID = "dimtime_id";

	static final String COL_YEAR = "dimtime_year";

	static final String COL_MONTH = "dimtime_month";

	static final String COL_DAY = "dimtime_day";

	static final String COL_HOUR = "dimtime_hour";

	static final String YEAR = "year";

	static final String MONTH = "month";

	static final String DAY = "day";

	static final String HOUR = "hour";

	public ReportingTimeDimension() {
		super(TABLE_DIM_TIME, DIM_TIME);
		addKeyField(COL_DIMTIME_ID, COL_DIMTIME_ID);
	}

	/**
	 * Year, month and day are provided (each filter is left out while its
	 * parameter is null). The next finer column than the most specific one
	 * given is viewed and grouped on: hours of a day, days of a month, else
	 * months of the year.
	 */
	public ReportingTimeDimension build(Integer day, Integer month, Integer year) {

		addProvideField(COL_YEAR, YEAR);
		addProvideField(COL_MONTH, MONTH);
		addProvideField(COL_DAY, DAY);

		if (day != null) {
			addViewField(COL_HOUR, HOUR);
			addGroupField(COL_HOUR, HOUR);
		} else if (month != null) {
			addViewField(COL_DAY, DAY);
			addGroupField(COL_DAY, DAY);
		} else {
			addViewField(COL_MONTH, MONTH);
			addGroupField(COL_MONTH, MONTH);
		}

		return this;
	}

}
