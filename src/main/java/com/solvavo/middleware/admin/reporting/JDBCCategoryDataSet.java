/*
 * Runs a prepared statement once, at construction, and keeps each result row as a
 * SeriesCategoryDataItem; getItems returns them as a new array. The result set, the statement and
 * the connection are all closed after that single run, so this object owns the connection it is
 * given. Subclasses change how rows map to items by overriding handleSQLResults, which runs from
 * this constructor.
 */
package com.solvavo.middleware.admin.reporting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class JDBCCategoryDataSet {
	
	private transient Connection conn;
	
	/**
	 * This is initialised before the constructor body, so an override of handleSQLResults called
	 * during construction can add to it.
	 */
	protected ArrayList<SeriesCategoryDataItem> items =
											new ArrayList<SeriesCategoryDataItem>();
	
	static Logger logger = Logger.getLogger(JDBCCategoryDataSet.class);
	
	public JDBCCategoryDataSet(Connection conn, PreparedStatement pstmt) {
		
		this.conn=conn;		
		executeQuery(pstmt);
		
	}
	
	protected void executeQuery(PreparedStatement pstmt) {
		
		ResultSet rs=null;
		
		try {

			rs=pstmt.executeQuery();
			
			handleSQLResults(rs);
			
		} catch (SQLException e_) {
			// An SQL error is only printed. Items read before it remain, and the object is still
			// built.
			e_.printStackTrace();
			
		}
		
		finally{
			
			if(rs!=null){
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			if(pstmt!=null){
				try {
					pstmt.close();
				} catch (SQLException e) {
					
				}
			}
			
			if(conn!=null){
				try {
					conn.close();
				} catch (SQLException e) {
					
				}
			}
			
		}
		
	}


	protected void handleSQLResults(ResultSet rs) throws SQLException {
		
		SeriesCategoryDataItem item=null;
		
		ResultSetMetaData rsmd =rs.getMetaData();
		int cols=rsmd.getColumnCount();
		
		if((cols > 0) && logger.isDebugEnabled()){
			
			logger.debug("Result Set returned by query has " + cols + " columns");
		}
		
		String name = null;
		Object series = null;
		Object category = null;
		Number hits = null;
		
		// In each row, a column whose name starts with dimtime gives the series and a column named
		// country gives the category. The last column is always taken as the hit count.
		while(rs.next()){
			for(int i =1 ;i <= cols; i++){
				name=rsmd.getColumnName(i);
				if(name.startsWith("dimtime")){
					series = rs.getObject(i);
				}
				if(name.equals("country")){
					category = rs.getObject(i);
				}
			}		
			hits=(Number) rs.getObject(cols);
			item=new SeriesCategoryDataItem(category,series,hits);			
			items.add(item);
			
		}
	}
	

	public SeriesCategoryDataItem[] getItems() {
		return items.toArray(new SeriesCategoryDataItem[items.size()]);
	}
	
	public static class SeriesCategoryDataItem {
		Object category;
		Object series;
		Number value;
		static final String DEF_CAT="ALL";
		
		public SeriesCategoryDataItem(Object category, Object series,
				Number value) {
			super();
			this.category = category;
			if(this.category==null){
				this.category=DEF_CAT;
			}
			this.series = series;
			this.value = value;
		}
		public Object getCateory() {
			return category;
		}
		public Object getSeries() {
			return series;
		}
		public Number getValue() {
			return value;
		}
		@Override
		public String toString(){
			StringBuffer buf=new StringBuffer();
			buf.append("category=" + category +"\nseries"+series+ "\nvalue"+value);
			return buf.toString();
		}
	}

}
