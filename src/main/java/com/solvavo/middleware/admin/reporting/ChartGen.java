/*
 * Static helpers that turn a category dataset into a vertical bar chart and an X/Y dataset into a
 * time series chart, building a new chart on each call from the given title and axis labels.
 */
package com.solvavo.middleware.admin.reporting;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Creates the reporting charts through JFreeChart's ChartFactory, with a
 * legend and tooltips.
 */
public class ChartGen {

	public static JFreeChart createBarChart(CategoryDataset dataset,
			String title, String categoryLabel, String valueLabel) {

		// The three flags are legend, tooltips and URLs, in that order, so URL generation stays
		// off.
		return ChartFactory.createBarChart(title, categoryLabel, valueLabel,
				dataset, PlotOrientation.VERTICAL, true, true, false);
	}

	public static JFreeChart createTimeSeriesChart(XYDataset dataset,
			String title, String timeLabel, String valueLabel) {

		return ChartFactory.createTimeSeriesChart(title, timeLabel, valueLabel,
				dataset, true, true, false);
	}

}
