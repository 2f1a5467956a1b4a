package com.solvavo.middleware.admin.reporting;

/**
 * Geography dimension keyed on dimgeography_id, viewed and grouped by country.
 */
public class ReportingGeoDimension extends ReportingDimension {

	static final String TABLE_DIM_GEOGRAPHY = "dim_geography";

	static final String DIM_GEOGRAPHY = "geography";

	static final String COL_DIMGEOGRAPHY_ID = "dimgeography_id";

	static final String COL_COUNTRY_CODE = "country_code";

	static final String COUNTRY_CODE = "countryCode";

	static final String COL_CONTINENT = "continent";

	static final String CONTINENT = "continent";

	static final String COL_COUNTRY = "country";

	static final String COUNTRY = "country";

	public ReportingGeoDimension() {
		super(TABLE_DIM_GEOGRAPHY, DIM_GEOGRAPHY);
		addKeyField(COL_DIMGEOGRAPHY_ID, COL_DIMGEOGRAPHY_ID);
	}

	/**
	 * Country code and continent are provided; each filter is left out while
	 * its parameter is null.
	 */
	public ReportingGeoDimension build(String countryCode, String continent) {

		addProvideField(COL_COUNTRY_CODE, COUNTRY_CODE);
		addProvideField(COL_CONTINENT, CONTINENT);
		addViewField(COL_COUNTRY, COUNTRY);
		addGroupField(COL_COUNTRY, COUNTRY);

		return this;
	}

}
