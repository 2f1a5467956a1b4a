package com.solvavo.middleware.admin.reporting;

import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Month;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * Turns series 0 of the wrapped X/Y data into one JFreeChart TimeSeries. X supplies the month, day
 * or hour, and Y the value.
 */
public class JDBCTimeSeriesAdapter {
	
	private JDBCXYDataset wrapped;
	
	
	public JDBCTimeSeriesAdapter(JDBCXYDataset wrapped) {
		super();
		this.wrapped = wrapped;
	}

	/**
	 * X is the zero-based month, shifted for JFreeChart's 1-12 month. Rows whose period JFreeChart
	 * rejects are skipped.
	 */
	public XYDataset getYearTimeSeriesDataSet(int year) {
		
		TimeSeries s1 = new TimeSeries("Monthy average Response time for the year -" 
				+ year, Month.class);
		
					
		for(int i = 0; i < wrapped.getItemCount(); i++){		
			try{
				s1.add(new Month(
						wrapped.getX(0,i).intValue() + 1,
						year),
						wrapped.getY(0,i));
				
			}catch(IllegalArgumentException ie){				
			}
		}
		
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		
		dataset.addSeries(s1);
		
		dataset.setDomainIsPointsInTime(true);
		
		return dataset;
		
	}

	/**
	 * X is the day; the zero-based month is shifted by one. For example, X=31 with month=3 (April)
	 * is rejected and skipped.
	 */
	public XYDataset getMonthTimeSeriesDataSet(int month, int year) {
		
		
		TimeSeries s1 = new TimeSeries("Daily average Response time for the month "
						+ month + "-" + year, Day.class);		
		
							
		for(int i = 0; i < wrapped.getItemCount(); i++){		
			try{
				s1.add(new Day(						
						wrapped.getX(0,i).intValue(),
						month + 1,
						year),
						wrapped.getY(0,i));
				
			}catch(IllegalArgumentException ie){				
			}
		}
		
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		
		dataset.addSeries(s1);
		
		dataset.setDomainIsPointsInTime(true);
		
		return dataset;
		
	}

	/**
	 * X is the hour, 0-23. Day is passed through unchanged; the zero-based month is shifted by one.
	 */
	public  XYDataset getDayTimeSeriesDataSet(int day, int month, int year) {
		
		TimeSeries s1 = new TimeSeries("Hourly average Response time for the date "
				+ day + "-" + month + "-"+ year, Hour.class);
		
							
		for(int i = 0; i < wrapped.getItemCount(); i++){		
			try{
				s1.add(new Hour(						
						wrapped.getX(0,i).intValue(),
						day,month + 1,year),
						wrapped.getY(0,i));
					
				}catch(IllegalArgumentException ie){				
			}
		}
		
		TimeSeriesCollection dataset = new TimeSeriesCollection();
		
		dataset.addSeries(s1);
		
		dataset.setDomainIsPointsInTime(true);
		
		return dataset;
		
	}

}
