/*
 * Serves one chart image per HTTP request. Request parameters choose a measure and filters, which
 * become a fact and a set of dimensions on a ReportingQuery, and ReportingQueryManager runs that
 * query into a dataset. An adapter reshapes the dataset at day, month or year granularity, or by
 * device, and ChartGen draws it. The chart is written as a PNG to a temp file, streamed to the
 * response with ServletUtilities and then deleted. Any failure along the way is caught and
 * answered with a plain text message instead of an image.
 */
package com.solvavo.middleware.admin.reporting;

import com.solvavo.middleware.common.Config;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.servlet.ServletUtilities;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.XYDataset;

/**
 * ChartHandler.java , generate  charts
 * according to request parameters
 * 
 */
public class ChartHandler {

	private static final String COMPONENT_TYPE = "component.type";

	private static final String COMPONENT_APP_ID = "component.appID";

	private static final String COMPONENT_SERVICE_ID = "component.serviceID";

	private static final String PARAM_TIME_DAY = "time.day";

	private static final String TYPE_SERVLET = "SERVLET";

	private static final String PARAM_DIMENSIONS = "dimensions";

	private static final String PARAM_HITSBYDEV = "hitsbydevice";

	private static final String DIM_GEOGRAPHY = "geography";

	private static final String DIM_TIME = "time";

	private static final String TABLE_METRICS = "METRICS";

	private static final String RESPONSE_TIME = "responseTime";

	private static final String SQL_FN_COUNT = "COUNT";

	private static final String SQL_FN_AVG = "AVG";

	private static final String COL_REQUEST_ID = "request_id";

	private static final String HITS = "hits";

	private static final String COL_DURATION = "duration";

	private static final String PARAM_MEASURE = "measure";

	private static final String HOUR_OF_DATE_LABEL = "hour of date";

	private static final String DAY_OF_MONTH_LABEL = "day of month";

	private static final String VALUE_AXIS_LABEL = "Response time (millis)";

	private static final String RESPONSE_TIME_CHART_TITLE = "Response Time Chart";
	
	static Logger logger = Logger.getLogger(ChartHandler.class);
	
									
	public void handle(HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext) {

		ReportingTimeDimension rtd = null;
		ReportingComponentDimension rcd = null;
		ReportingGeoDimension rgd = null;
		ReportingDeviceDimension rdd = null;

		try {
			Integer month = null;
			Integer year = null;
			Integer day = null;

			String serviceID = null;
			String appID = null;
			String type = null;
			String country = null;
			String continent = null;
			
			if(logger.isDebugEnabled()){
				logger.debug("Dimensions in Request :->"+request.getParameter(PARAM_DIMENSIONS));
			}
			String param_dimention = request.getParameter(PARAM_DIMENSIONS);
			
			//null if string not contain any dimention, single value for one, comma separated for two
			
			String[] dimensions = (param_dimention != null) ?param_dimention.split(","):null ; 
			
			// The measure decides everything else. "duration" averages the duration column as
			// responseTime. "hitsbydevice" counts request_id per device and turns off time and
			// geography. Any other value, or none, counts request_id as hits.
			String param = request.getParameter(PARAM_MEASURE);

			boolean deviceMeasure = (param != null)
					&& param.equals(PARAM_HITSBYDEV);
			String factName = (param != null) && param.equals(COL_DURATION) ? COL_DURATION
					: COL_REQUEST_ID;

			String aggOp = factName.equals(COL_DURATION) ? SQL_FN_AVG
					: SQL_FN_COUNT;

			String factLogicalName = factName.equals(COL_DURATION) ? RESPONSE_TIME
					: HITS;

			if (logger.isDebugEnabled()) {

				logger.debug("Building reporting fact : factName=" + factName
						+ "\naggregate operation=" + aggOp + "\nfactLogicalName="
						+ factLogicalName);
			}
			
			// The configured case sets the fact table name: REPORTING_TABLE_NAMES_CASE=lower gives
			// "metrics", and any other value gives "METRICS".
			boolean lowerCase = Config.getInstance().getParam(
					"REPORTING_TABLE_NAMES_CASE").equalsIgnoreCase("LOWER");
			
			 String metTab=lowerCase?TABLE_METRICS.toLowerCase():TABLE_METRICS;
			 
			ReportingFact rf = new ReportingFact(aggOp, factName, metTab,
					factLogicalName);

			// Time filters are read only when the measure is not by device, so rtd stays null in
			// the device case. time.month is zero-based, since the adapters add one before
			// building JFreeChart periods. time.day and time.month may be absent, and time.year
			// falls back to the current year.
			if (!deviceMeasure) {

				param = request.getParameter(PARAM_TIME_DAY);

				day = param == null ? null : Integer.valueOf(param);

				param = request.getParameter("time.month");

				month = param == null ? null : Integer.valueOf(param);

				param = request.getParameter("time.year");

				year = param == null ? new Integer(Calendar.getInstance()
						.get(Calendar.YEAR)) : Integer.valueOf(param);

				if (logger.isDebugEnabled()) {

					logger.debug("Building Time Dimension : Day=" + day
							+ "\nMonth=" + month + "\nYear=" + year);
				}

				rtd = new ReportingTimeDimension()
						.build(day, month, year);	

			} else {

				if (logger.isDebugEnabled()) {
					logger.debug("Ignoring time dimension for device hits measurement");
				}

			}
			serviceID = request.getParameter(COMPONENT_SERVICE_ID);

			appID = request.getParameter(COMPONENT_APP_ID);

			param = request.getParameter(COMPONENT_TYPE);

			// Without component.type, the component filter uses SERVLET.
			type = param == null ? TYPE_SERVLET : param;

			if (logger.isDebugEnabled()) {

				logger.debug("Building Component Dimension : AppID=" + appID
						+ "\nServiceID=" + serviceID + "\nTypeDef=" + type);
			}

			rcd = new ReportingComponentDimension()
					.build(serviceID, appID, type);

			// Geography filters apply only to the hit count, not to response time or device hits.
			if (factName.equals(COL_REQUEST_ID) && !deviceMeasure) {

				country = request.getParameter("geography.countryCode");

				continent = request.getParameter("geography.continent");

				if (logger.isDebugEnabled()) {

					logger.debug("Building Geo  Dimension : country=" + country
							+ "\ncontinent=" + continent);
				}

				rgd = new ReportingGeoDimension()
						.build(country, continent);
			}

			if (deviceMeasure) {

				if (logger.isDebugEnabled()) {
					logger.debug("Building device dimension");
				}
				rdd = new ReportingDeviceDimension()
						.build();
			}

			// The fact goes in first, then the dimensions. rtd and rdd are passed as they stand,
			// because each is built in only one branch of deviceMeasure.
			ReportingQuery rq = new ReportingQuery();

			rq.addReportingFact(rf);
			rq.addDimension(rtd);
			rq.addDimension(rdd);
			rq.addDimension(rcd);
			

			if (rgd != null) {
				rq.addDimension(rgd);
				rq.setParameter("geography.countryCode", country);
				rq.setParameter("geography.continent", continent);
			}

			// Time parameters are bound only when the time dimension was built; day and month may
			// be bound as null.
			if (rtd != null) {
				if (logger.isDebugEnabled()) {

					logger.debug(
							"Setting time dimension parameters day=" + day
									+ "\nmonth=" + month + "year=" + year);
				}
				rq.setParameter(PARAM_TIME_DAY, day);
				rq.setParameter("time.month", month);
				rq.setParameter("time.year", year);
			}

			if (logger.isDebugEnabled()) {

				logger.debug("Setting Component dimension parameters AppID="
						+ appID + "\nserviceID=" + serviceID + "type=" + type);
			}

			// Component parameters are always bound, because the component dimension is built for
			// every measure; serviceID may be null.
			rq.setParameter(COMPONENT_SERVICE_ID, serviceID);
			rq.setParameter(COMPONENT_APP_ID, appID);
			rq.setParameter(COMPONENT_TYPE,type);

			System.out.println(rq.getQuery());

			JFreeChart chart = null;

			// Exactly one of the three branches below runs for a given measure. If
			// ReportingQueryManager returns null, chart stays null.
			if (factName.equals(COL_DURATION) && !deviceMeasure) {
				JDBCXYDataset rawdataset = ReportingQueryManager
						.buildXYDataset(rq);
				if (rawdataset != null)
					chart = genTimeSeriesChart(month, year, day, serviceID,
							appID, rawdataset);

			}

			if (factName.equals(COL_REQUEST_ID) && !deviceMeasure) {

				JDBCCategoryDataSet rawdataset = ReportingQueryManager
						.buildCategoryDataset(rq);

				if (rawdataset != null) {

					JDBCCategoryDatasetAdapter adapter = new JDBCCategoryDatasetAdapter(
							rawdataset);

					// Granularity follows the most specific time field given. With day set, hits
					// are per hour of that day; with only month set, per day; otherwise per month
					// of the year. For example, time.month=4 with no day gives one column per day
					// of May.
					CategoryDataset dataset = day != null ? adapter
							.getDayTimeSeriesDataSet(
									day.intValue(), month.intValue(),
									year.intValue()) : month != null ? adapter
							.getMonthTimeSeriesDataSet(month.intValue(),
									year.intValue()) : adapter
							.getYearTimeSeriesDataSet(year.intValue());

					// Columns are periods on the Date axis and rows are the dataset's categories.
					// The title names the service only when one was given.
					chart = ChartGen
							.createBarChart(
									dataset,
									"Geographical Usage for Application: "
											+ appID
											+ (serviceID != null ? ", Service: "
													+ serviceID
													: ""), "Date",
									"Number of Hits");

				}

			}

			if (deviceMeasure) {
								
				// Device hits use one column per device label, with no time filter.
				DeviceCategoryDataSet rawdataset =
				ReportingQueryManager.buildDeviceCategoryDataset(rq);

				if (rawdataset != null) {

					JDBCCategoryDatasetAdapter adapter = new JDBCCategoryDatasetAdapter(
							rawdataset);
					CategoryDataset dataset =
						adapter.getDeviceSeriesDataSet();
					
					chart = ChartGen
							.createBarChart(
									dataset,
									"Device Usage for Application: "
											+ appID
											+ (serviceID != null ? ", Service: "
													+ serviceID
													: ""), "Device [Model,Manufacturer]",
									"Number of Hits");
				}

				

			}

			// The PNG goes to java.io.tmpdir under a new name that starts with the current time in
			// milliseconds. It is deleted after it is sent.
			String chartName = System.currentTimeMillis() + "-";

			// createTempFile adds a unique part after the millisecond prefix, so requests in the
			// same millisecond still get distinct files. The image is always 1000 by 800 pixels.
			String chartDir = System.getProperty("java.io.tmpdir");

			File chartFile = File.createTempFile(chartName, ".png", new File(chartDir));

			ChartUtilities.saveChartAsPNG(chartFile, chart, 1000, 800);

			ServletUtilities.sendTempFile(chartFile, response);

			// clean up
			chartFile.delete();

		} catch (Throwable e) {
			// Catching Throwable keeps every failure, including a non-numeric time parameter,
			// inside this method. The client gets a text line instead of a PNG.
			try {
				System.err.println(e.getMessage());
				response.getWriter().write("Report Unavailable....");
			} catch (IOException e1) {
				// nothing we can do
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Builds the response time chart at the granularity of the most specific time field. A day
	 * gives hourly points labelled by hour of date, a month gives daily points, and otherwise the
	 * points are monthly. month must be set whenever day is, because the day branch unboxes it.
	 */
	private JFreeChart genTimeSeriesChart(Integer month, Integer year,
			Integer day, String serviceID, String appID,
			JDBCXYDataset rawdataset) {
		JDBCTimeSeriesAdapter adapter = new JDBCTimeSeriesAdapter(rawdataset);
		XYDataset dataset = null;
		if (day != null) {
			dataset = adapter.getDayTimeSeriesDataSet(Integer.valueOf(day
					.intValue()), Integer.valueOf(month.intValue()), year);
		} else if (month != null) {
			dataset = adapter.getMonthTimeSeriesDataSet(Integer.valueOf(month
					.intValue()), year);
		} else {
			dataset = adapter.getYearTimeSeriesDataSet(year);
		}

		String timeAxisLabel = (day != null) ? HOUR_OF_DATE_LABEL
				: (month != null) ? DAY_OF_MONTH_LABEL : "month of year";

		String title = RESPONSE_TIME_CHART_TITLE + " for Application: "
				+ appID + (serviceID != null ? " service: " + serviceID : "");

		return ChartGen.createTimeSeriesChart(dataset, title,
				timeAxisLabel, VALUE_AXIS_LABEL);
	}
}
