/*
 * Seeds the konylog fact and dimension tables with rows keyed 970001 to 970004 for app chartapp.
 * It then checks the PNG that /admin?action=getChart returns for each measure, and the numbers the
 * dataset adapters derive for the same filters. insertRows calls cleanUp first, so rows left by an
 * aborted run do not clash with the inserts. query builds the reporting query, binds its values in
 * order and hands the statement to a dataset, which an adapter groups by hour, day, month or
 * device.
 */
package com.solvavo.middleware.admin.reporting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.solvavo.middleware.WebAppServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Month;
import org.jfree.data.time.TimeSeriesCollection;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * /admin?action=getChart for each measure on rows of app chartapp (ids 970001 on), and the
 * numbers its datasets and adapters carry for the same queries.
 */
public class ChartHandlerTest {

	/**
	 * The assertions read the stored month as zero-based: a row with month 2 is checked as
	 * JFreeChart's Month 3, and one with month 0 as Month 1. chart-6 is the only row on the WIDGET
	 * component.
	 */
	private static final String[] INSERTS = {
			"INSERT INTO dim_time VALUES (970001, 9, 5, 2, 2024), (970002, 13, 5, 2, 2024),"
					+ " (970003, 10, 20, 2, 2024), (970004, 8, 15, 0, 2024)",
			"INSERT INTO dim_components VALUES (970001, 'chartapp', 'svc1', 'SERVLET'),"
					+ " (970002, 'chartapp', 'svc2', 'SERVLET'), (970003, 'chartapp', 'svc1', 'WIDGET')",
			"INSERT INTO dim_geography VALUES (970001, 'India', 'IN', 'Asia'), (970002, 'France', 'FR', 'Europe')",
			"INSERT INTO dim_device VALUES (970001, 1), (970002, 3)",
			"INSERT INTO METRICS VALUES ('chart-1', 100, 970001, 970001, 970001, 970001),"
					+ " ('chart-2', 300, 970001, 970001, 970002, 970002), ('chart-3', 200, 970002, 970001, 970001, 970001),"
					+ " ('chart-4', 400, 970003, 970002, 970001, 970001), ('chart-5', 50, 970004, 970001, 970002, 970002),"
					+ " ('chart-6', 70, 970001, 970003, 970001, 970001)" };

	@BeforeClass
	public static void insertRows() throws Exception {
		// Clearing first lets the class rerun after a run that stopped before its AfterClass.
		cleanUp();
		try (Connection c = WebAppServer.database("konylog"); Statement s = c.createStatement()) {
			for (String sql : INSERTS) {
				s.executeUpdate(sql);
			}
		}
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		try (Connection c = WebAppServer.database("konylog"); Statement s = c.createStatement()) {
			s.executeUpdate("DELETE FROM METRICS WHERE request_id LIKE 'chart-%'");
			for (String t : new String[] { "dim_time.dimtime", "dim_components.dimcomponent",
					"dim_geography.dimgeography", "dim_device.dimdevice" }) {
				// Each pair is split into the table name and the id prefix. For example,
				// "dim_time.dimtime" gives DELETE FROM dim_time WHERE dimtime_id BETWEEN 970001
				// AND 970004.
				s.executeUpdate("DELETE FROM " + t.split("\\.")[0] + " WHERE " + t.split("\\.")[1]
						+ "_id BETWEEN 970001 AND 970004");
			}
		}
	}

	/**
	 * Every chart must decode as a 1000 by 800 PNG; the raw bytes are returned so tests can
	 * compare two charts.
	 */
	private static byte[] assertPng(String query) throws Exception {
		WebAppServer.Reply reply = WebAppServer.get("/admin?action=getChart&component.appID=chartapp" + query, "admin");
		assertEquals("image/png", reply.header("Content-Type"));
		BufferedImage image = ImageIO.read(new ByteArrayInputStream(reply.bytes));
		assertEquals(1000, image.getWidth());
		assertEquals(800, image.getHeight());
		return reply.bytes;
	}

	/** The query ChartHandler builds for app chartapp, run on its own connection. */
	private static PreparedStatement query(Connection c, String aggOp, String column, ReportingDimension dim,
			Integer day, Integer month, String serviceID, ReportingGeoDimension geo, String countryCode)
			throws Exception {
		ReportingQuery rq = new ReportingQuery();
		// A single fact, the aggregate op over one METRICS column, with "x" passed through as
		// given.
		rq.addReportingFact(new ReportingFact(aggOp, column, "METRICS", "x"));
		rq.addDimension(dim);
		// Component type is fixed to SERVLET, so chart-6 is excluded from every dataset built
		// here.
		rq.addDimension(new ReportingComponentDimension().build(serviceID, "chartapp", "SERVLET"));
		rq.addDimension(geo);
		rq.setParameter("geography.countryCode", countryCode);
		rq.setParameter("time.day", day);
		rq.setParameter("time.month", month);
		rq.setParameter("time.year", 2024);
		rq.setParameter("component.serviceID", serviceID);
		rq.setParameter("component.appID", "chartapp");
		rq.setParameter("component.type", "SERVLET");
		PreparedStatement ps = c.prepareStatement(rq.getQuery());
		List<Object> values = rq.getValues();
		// JDBC parameters are 1-based, and getValues must list them in the order of the
		// placeholders in getQuery.
		for (int i = 0; i < values.size(); i++) {
			ps.setObject(i + 1, values.get(i));
		}
		return ps;
	}

	/**
	 * Counts request_id, filtered and grouped by time and geography.
	 */
	private static JDBCCategoryDatasetAdapter hits(Integer day, Integer month, String countryCode) throws Exception {
		Connection c = WebAppServer.database("konylog");
		return new JDBCCategoryDatasetAdapter(new JDBCCategoryDataSet(c, query(c, "COUNT", "request_id",
				new ReportingTimeDimension().build(day, month, 2024), day, month, null,
				new ReportingGeoDimension().build(countryCode, null), countryCode)));
	}

	private static JDBCTimeSeriesAdapter duration(Integer day, Integer month) throws Exception {
		Connection c = WebAppServer.database("konylog");
		return new JDBCTimeSeriesAdapter(new JDBCXYDataset(c, query(c, "AVG", "duration",
				new ReportingTimeDimension().build(day, month, 2024), day, month, null, null, null)));
	}

	private static Number value(TimeSeriesCollection ts, org.jfree.data.time.RegularTimePeriod period) {
		return ts.getSeries(0).getValue(period);
	}

	@Test
	public void hitsByGeographyPerHourDayAndMonth() throws Exception {
		assertPng("&time.day=5&time.month=2&time.year=2024");

		CategoryDataset byHour = hits(5, 2, null).getDayTimeSeriesDataSet(5, 2, 2024);
		// Hour 9 of day 5 holds chart-1 (India) and chart-2 (France), one hit each.
		assertEquals(1, byHour.getValue("India", new Hour(9, 5, 3, 2024)).intValue());
		assertEquals(1, byHour.getValue("France", new Hour(9, 5, 3, 2024)).intValue());
		assertEquals(1, byHour.getValue("India", new Hour(13, 5, 3, 2024)).intValue());

		CategoryDataset byDay = hits(null, 2, null).getMonthTimeSeriesDataSet(2, 2024);
		// Day 5 in India counts chart-1 and chart-3; chart-2 is on France.
		assertEquals(2, byDay.getValue("India", new Day(5, 3, 2024)).intValue());
		assertEquals(1, byDay.getValue("India", new Day(20, 3, 2024)).intValue());

		CategoryDataset byMonth = hits(null, null, "FR").getYearTimeSeriesDataSet(2024);
		// Filtering on FR leaves only the France series, with chart-2 in March and chart-5 in
		// January.
		assertEquals(1, byMonth.getRowCount());
		assertEquals(1, byMonth.getValue("France", new Month(1, 2024)).intValue());
		assertEquals(1, byMonth.getValue("France", new Month(3, 2024)).intValue());
	}

	@Test
	public void hitsOfTheRequestedComponentTypeAndWithoutGeography() throws Exception {
		byte[] servlets = assertPng("&time.year=2024");
		// Omitting component.type must draw the same chart as SERVLET, byte for byte, while WIDGET
		// draws a different one.
		assertArrayEquals(servlets, assertPng("&time.year=2024&component.type=SERVLET"));
		assertFalse(Arrays.equals(servlets, assertPng("&time.year=2024&component.type=WIDGET")));

		Connection c = WebAppServer.database("konylog");
		CategoryDataset byDay = new JDBCCategoryDatasetAdapter(new JDBCCategoryDataSet(c, query(c, "COUNT", "request_id",
				new ReportingTimeDimension().build(null, 2, 2024), null, 2, null, null, null))).getMonthTimeSeriesDataSet(2, 2024);
		// Without a geography dimension the series is named "ALL". Day 5 counts chart-1, chart-2
		// and chart-3.
		assertEquals(3, byDay.getValue("ALL", new Day(5, 3, 2024)).intValue());
	}

	@Test
	public void averageResponseTimePerMonthDayAndHour() throws Exception {
		assertPng("&measure=duration&time.year=2024");

		TimeSeriesCollection byMonth = (TimeSeriesCollection) duration(null, null).getYearTimeSeriesDataSet(2024);
		// January holds only chart-5 (50). March averages chart-1 to chart-4: (100+300+200+400)/4
		// = 250.
		assertEquals(50, value(byMonth, new Month(1, 2024)).intValue());
		assertEquals(250, value(byMonth, new Month(3, 2024)).intValue());

		TimeSeriesCollection byDay = (TimeSeriesCollection) duration(null, 2).getMonthTimeSeriesDataSet(2, 2024);
		// Day 5 averages (100+300+200)/3 = 200; day 20 holds only chart-4 (400). Hour 9 then gives
		// (100+300)/2 = 200.
		assertEquals(200, value(byDay, new Day(5, 3, 2024)).intValue());
		assertEquals(400, value(byDay, new Day(20, 3, 2024)).intValue());

		TimeSeriesCollection byHour = (TimeSeriesCollection) duration(5, 2).getDayTimeSeriesDataSet(5, 2, 2024);
		assertEquals(200, value(byHour, new Hour(9, 5, 3, 2024)).intValue());
	}

	@Test
	public void hitsByDeviceLabelledByModelAndManufacturer() throws Exception {
		assertPng("&measure=hitsbydevice");

		Connection c = WebAppServer.database("konylog");
		CategoryDataset byDevice = new JDBCCategoryDatasetAdapter(new DeviceCategoryDataSet(c, query(c, "COUNT",
				"request_id", new ReportingDeviceDimension().build(), null, null, "svc1", null, null)))
				.getDeviceSeriesDataSet();
		// For svc1 on SERVLET, device 970001 has chart-1 and chart-3, and device 970002 has
		// chart-2 and chart-5, two hits each.
		assertEquals(2, byDevice.getValue("ALL", "8700,RIM").intValue());
		assertEquals(2, byDevice.getValue("ALL", "6300,Nokia").intValue());
	}

	@Test
	public void aNonNumericDayGivesNoReport() throws Exception {
		// "five" is not a number, so the handler returns this text instead of an image.
		assertEquals("Report Unavailable....",
				WebAppServer.get("/admin?action=getChart&time.day=five&time.month=2", "admin").body);
	}
}
