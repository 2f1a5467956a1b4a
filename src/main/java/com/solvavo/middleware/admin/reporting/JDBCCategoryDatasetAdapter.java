/*
 * Turns the items of a JDBCCategoryDataSet into a JFreeChart DefaultCategoryDataset, using each
 * item's category as the row key. The time methods make the column key a JFreeChart period built
 * from the item's series value and the requested date, shifting the zero-based month by one. Rows
 * that JFreeChart rejects as periods are dropped. The device method instead labels each column
 * with the model and manufacturer fetched through ClientAPI. Each call reads the wrapped items
 * afresh, so the methods can be called in any order.
 */
package com.solvavo.middleware.admin.reporting;

import com.solvavo.commons.vo.Device;
import com.solvavo.devicecentral.client.ClientAPI;

import java.util.HashMap;

import org.apache.log4j.Logger;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Month;

/**
 * Adds logic associated with the different current
 * time granularity's (day/month/year) to default
 * category data set 
 *
 */
public class JDBCCategoryDatasetAdapter {

	private JDBCCategoryDataSet wrapped;
	
	private static Logger logger=Logger.getLogger(JDBCCategoryDatasetAdapter.class);


	public JDBCCategoryDatasetAdapter(JDBCCategoryDataSet wrapped) {
		super();
		this.wrapped = wrapped;
		
		JDBCCategoryDataSet.SeriesCategoryDataItem[] items = wrapped.getItems();
		
		if(logger.isDebugEnabled()){
			
			logger.debug("Creating Adapter with total Number of Data Items =" + items.length );
			if(items.length > 0){
				logger.debug("First Item ="+ items[0]);
			}
			
		}
	}

/**
 * The series value is the hour. For example, series 14 with day=3 and month=0 lands on 14:00 on 3
 * January, while an hour outside 0-23 is rejected and skipped.
 */
public CategoryDataset getDayTimeSeriesDataSet(int day,int month,int year) {

		if(logger.isDebugEnabled()){
			
			logger.debug("Building MonthTimeSeriesDataset for month="
					+ month + " year=" + year);
		}
		
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		JDBCCategoryDataSet.SeriesCategoryDataItem[] items = wrapped.getItems();

		for (JDBCCategoryDataSet.SeriesCategoryDataItem seriesCategoryDataItem : items) {
			try {
				dataset.addValue(seriesCategoryDataItem.getValue(),
						String.valueOf(seriesCategoryDataItem.getCateory()),
						new Hour((Integer) seriesCategoryDataItem
								.getSeries(),
								day,
								month + 1,
								year));
			} catch (IllegalArgumentException ie) {
			}
		}
		return dataset;

	}

	/**
	 * The series value is the day of the month. For example, month=1 means February, so a series
	 * value of 30 is rejected and the row is skipped.
	 */
	public CategoryDataset getMonthTimeSeriesDataSet(int month, int year) {

		if(logger.isDebugEnabled()){
			
			logger.debug("Building MonthTimeSeriesDataset for month="
					+ month + " year=" + year);
		}
		
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		JDBCCategoryDataSet.SeriesCategoryDataItem[] items = wrapped.getItems();

		for (JDBCCategoryDataSet.SeriesCategoryDataItem seriesCategoryDataItem : items) {
			try {
				dataset.addValue(seriesCategoryDataItem.getValue(),
						String.valueOf(seriesCategoryDataItem.getCateory()),
						new Day((Integer) seriesCategoryDataItem
								.getSeries(),
								month + 1,
								year));
			} catch (IllegalArgumentException ie) {
			}
		}
		return dataset;
	}

	/**
	 * The series value is a zero-based month, so 0 becomes January and 11 becomes December.
	 */
	public CategoryDataset getYearTimeSeriesDataSet(int year) {

		if(logger.isDebugEnabled()){
			
			logger.debug("Building YearTimeSeriesDataset for year="
					+ year );
		}
		
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		JDBCCategoryDataSet.SeriesCategoryDataItem[] items = wrapped.getItems();

		for (JDBCCategoryDataSet.SeriesCategoryDataItem seriesCategoryDataItem : items) {
			try {
				dataset.addValue(seriesCategoryDataItem.getValue(),
						String.valueOf(seriesCategoryDataItem.getCateory()),
						new Month(((Integer) seriesCategoryDataItem
								.getSeries()).intValue() + 1, year));
			} catch (IllegalArgumentException ie) {
			}
		}
		return dataset;
	}
	
	public CategoryDataset getDeviceSeriesDataSet() {
		
		// Caches the label for each device ID, so ClientAPI is asked once per distinct device
		// rather than once per row.
		HashMap<Integer,String> seen=new HashMap<Integer, String> ();

		if(logger.isDebugEnabled()){
			
		  logger.debug("Building Device dataset");
		 
		}
		
		DefaultCategoryDataset dataset = new DefaultCategoryDataset();
		JDBCCategoryDataSet.SeriesCategoryDataItem[] items = wrapped.getItems();
		String model = null;
		String manufacturer = null;
		String label = null;
		
		for (JDBCCategoryDataSet.SeriesCategoryDataItem seriesCategoryDataItem : items) {
			try {
				int deviceID=((Integer) seriesCategoryDataItem
						.getSeries()).intValue();
				label=seen.get(deviceID);
				
				if(label==null){
					ClientAPI client = new ClientAPI();
					Device device = client.getDevice(deviceID);
					if(device != null){
						if(logger.isDebugEnabled()){
							logger.debug("Device found for ID "+deviceID+" , User Agent=" +
								device.useragent);
						}
							model = device.capabilityMap.get("info.model");
							manufacturer = device.capabilityMap.get
							("info.manufacturer");
							// A missing model or manufacturer is written as unknown; for example,
							// only manufacturer X gives "unknown,X". With neither, the label falls
							// back to the ID followed by a space.
							label =  (model == null) && (manufacturer == null)?
									String.valueOf(deviceID) + " " : (model == null) ?
											"unknown," + manufacturer :
											(manufacturer == null) ?
											 model + ",unknown": model + "," + manufacturer;
										
					} else{
						if(logger.isDebugEnabled()){
							logger.debug("Device not found for device "+deviceID);
						}
						label = String.valueOf(deviceID) + " ";
					}
					seen.put(deviceID,label);
				}
				
				// Different IDs that get the same label share one column, and the later value
				// replaces the earlier one in the same row.
				dataset.addValue(seriesCategoryDataItem.getValue(),
					String.valueOf(seriesCategoryDataItem.getCateory()),label);
				
			} catch (IllegalArgumentException ie) {
			}
		}
		return dataset;		
	
	}

}
