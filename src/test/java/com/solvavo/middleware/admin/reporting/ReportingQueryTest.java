/*
 * Checks the SQL text and the ordered bind values that ReportingQuery builds from one fact and its
 * time, component and optional geography or device dimensions. The query helper adds the
 * dimensions first and then sets the parameters under keys of the form dimension.field. The
 * asserted strings show two things. A null or empty parameter adds no WHERE condition. The bound
 * values follow the order of the WHERE conditions, not the order in which the parameters were set.
 */
package com.solvavo.middleware.admin.reporting;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The SQL and bound values of the three chart measures, built as ChartHandler builds them. */
public class ReportingQueryTest {

	/**
	 * Builds a query for app1/SERVLET on the given day of February 2024, adding the geography
	 * dimension only when geo is non-null. With geography it also sets countryCode IN and a null
	 * continent, and the null continent yields no condition.
	 */
	private static ReportingQuery query(ReportingFact fact, Integer day, ReportingDimension geo, String serviceID) {
		ReportingQuery rq = new ReportingQuery();
		rq.addReportingFact(fact);
		rq.addDimension(new ReportingTimeDimension().build(day, 2, 2024));
		rq.addDimension(new ReportingComponentDimension().build(serviceID, "app1", "SERVLET"));
		if (geo != null) {
			rq.addDimension(geo);
			rq.setParameter("geography.countryCode", "IN");
			rq.setParameter("geography.continent", null);
		}
		rq.setParameter("time.day", day);
		rq.setParameter("time.month", 2);
		rq.setParameter("time.year", 2024);
		rq.setParameter("component.serviceID", serviceID);
		rq.setParameter("component.appID", "app1");
		rq.setParameter("component.type", "SERVLET");
		return rq;
	}

	@Test
	public void hitsByGeographyPerHourOfADay() {
		ReportingQuery rq = query(new ReportingFact("COUNT", "request_id", "METRICS", "hits"),
				5, new ReportingGeoDimension().build("IN", null), "svc");
		assertEquals("SELECT dim_time.dimtime_hour, dim_geography.country, COUNT(METRICS.request_id) FROM METRICS"
				+ " INNER JOIN dim_time ON METRICS.dimtime_id = dim_time.dimtime_id"
				+ " INNER JOIN dim_components ON METRICS.dimcomponent_id = dim_components.dimcomponent_id"
				+ " INNER JOIN dim_geography ON METRICS.dimgeography_id = dim_geography.dimgeography_id"
				+ " WHERE dim_time.dimtime_year = ? AND dim_time.dimtime_month = ? AND dim_time.dimtime_day = ?"
				+ " AND dim_components.service_id = ? AND dim_components.type_def = ? AND dim_components.app_id = ?"
				+ " AND dim_geography.country_code = ?"
				+ " GROUP BY dim_time.dimtime_hour, dim_geography.country"
				+ " ORDER BY dim_time.dimtime_hour, dim_geography.country", rq.getQuery());
		// The values follow the WHERE order year, month, day, service, type, app and country, so
		// 2024, 2, 5 come first even though time.day was set before month and year.
		assertEquals(Arrays.asList(2024, 2, 5, "svc", "SERVLET", "app1", "IN"), rq.getValues());
	}

	@Test
	public void averageResponseTimePerDayOfAMonth() {
		// A null day makes the time dimension select and group by dimtime_day instead of
		// dimtime_hour and drops the day condition. The empty service ID drops service_id, so only
		// four values are bound.
		ReportingQuery rq = query(new ReportingFact("AVG", "duration", "METRICS", "responseTime"),
				null, null, "");
		assertEquals("SELECT dim_time.dimtime_day, AVG(METRICS.duration) FROM METRICS"
				+ " INNER JOIN dim_time ON METRICS.dimtime_id = dim_time.dimtime_id"
				+ " INNER JOIN dim_components ON METRICS.dimcomponent_id = dim_components.dimcomponent_id"
				+ " WHERE dim_time.dimtime_year = ? AND dim_time.dimtime_month = ?"
				+ " AND dim_components.type_def = ? AND dim_components.app_id = ?"
				+ " GROUP BY dim_time.dimtime_day ORDER BY dim_time.dimtime_day", rq.getQuery());
		assertEquals(Arrays.asList(2024, 2, "SERVLET", "app1"), rq.getValues());
	}

	@Test
	public void hitsByDevice() {
		// Built by hand without time parameters, so the WHERE clause holds only the two component
		// conditions and exactly two values are bound.
		ReportingQuery rq = new ReportingQuery();
		rq.addReportingFact(new ReportingFact("COUNT", "request_id", "METRICS", "hits"));
		// A null dimension is passed here and leaves no trace in the SQL.
		rq.addDimension(null);
		rq.addDimension(new ReportingDeviceDimension().build());
		rq.addDimension(new ReportingComponentDimension().build(null, "app1", "SERVLET"));
		rq.setParameter("component.appID", "app1");
		rq.setParameter("component.type", "SERVLET");
		assertEquals("SELECT dim_device.dimdevice_deviceid, COUNT(METRICS.request_id) FROM METRICS"
				+ " INNER JOIN dim_device ON METRICS.dimdevice_id = dim_device.dimdevice_id"
				+ " INNER JOIN dim_components ON METRICS.dimcomponent_id = dim_components.dimcomponent_id"
				+ " WHERE dim_components.type_def = ? AND dim_components.app_id = ?"
				+ " GROUP BY dim_device.dimdevice_deviceid ORDER BY dim_device.dimdevice_deviceid", rq.getQuery());
		assertEquals(Arrays.asList("SERVLET", "app1"), rq.getValues());
	}
}
