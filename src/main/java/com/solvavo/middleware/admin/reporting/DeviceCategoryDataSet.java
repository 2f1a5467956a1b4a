/*
 * Reads device hit rows, taking the first column as the device ID series and the second as the hit
 * count. The category is never set, so every item falls into the default ALL category.
 */
package com.solvavo.middleware.admin.reporting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class DeviceCategoryDataSet extends JDBCCategoryDataSet {

	
	public DeviceCategoryDataSet(Connection conn, PreparedStatement pstmt) {
		super(conn,pstmt);
	}

	
	@Override
	protected void handleSQLResults(ResultSet rs) throws SQLException {

		SeriesCategoryDataItem item = null;

		ResultSetMetaData rsmd = rs.getMetaData();

		
		int cols = rsmd.getColumnCount();

		

		String name = null;

		Object series = null;

		Object category = null;

		Number hits = null;

		while (rs.next()) {

			// assume column first column deviceID and second column
			// is hits 

			item = new SeriesCategoryDataItem(category,
					rs.getObject(1), (Number) rs.getObject(2));

			items.add(item);

		}
	}

	


}
