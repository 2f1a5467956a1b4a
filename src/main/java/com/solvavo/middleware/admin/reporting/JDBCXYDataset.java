/*
 * Copies every x/y row of a prepared query into an in-memory list during construction, then
 * answers JFreeChart's X/Y dataset calls from that list alone. The connection and statement are
 * not needed after the constructor returns, and later calls never touch the database.
 */
package com.solvavo.middleware.admin.reporting;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.jfree.data.xy.AbstractXYDataset;

/**
 * One-series X/Y data. Runs its query once, in the constructor: column 1 of
 * each row is x and column 2 is y. The result set, the statement and the
 * connection are all closed afterwards.
 */
public class JDBCXYDataset extends AbstractXYDataset {

	private static final String SERIES_KEY = "values";

	private transient Connection conn;

	private ArrayList<Number[]> items = new ArrayList<Number[]>();

	static Logger logger = Logger.getLogger(JDBCXYDataset.class);

	public JDBCXYDataset(Connection conn, PreparedStatement pstmt) {

		this.conn = conn;
		// The connection must be stored before the query runs, because the finally block of
		// executeQuery passes it to ReportingQueryManager.close.
		executeQuery(pstmt);

	}

	private void executeQuery(PreparedStatement pstmt) {

		ResultSet rs = null;

		try {

			rs = pstmt.executeQuery();

			while (rs.next()) {
				// Both columns must hold numeric values; any other column type makes this cast
				// throw ClassCastException, which the SQLException handler does not catch,
				// although the finally block still closes the resources.
				items.add(new Number[] { (Number) rs.getObject(1),
						(Number) rs.getObject(2) });
			}

			if (logger.isDebugEnabled()) {
				logger.debug("Query returned " + items.size() + " rows");
			}

		} catch (SQLException e_) {
			// On a SQL error, the rows read so far stay in the list, so the dataset can come out
			// partial or empty instead of failing.
			logger.error("Error running reporting query", e_);
		}

		finally {

			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
				}
			}
			ReportingQueryManager.close(pstmt, conn);
		}
	}

	@Override
	public int getSeriesCount() {
		return 1;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Comparable getSeriesKey(int series) {
		return SERIES_KEY;
	}

	public int getItemCount() {
		return items.size();
	}

	@Override
	public int getItemCount(int series) {
		// The series index is ignored because there is only one series; getX and getY likewise use
		// only the item index, and an index outside the list throws IndexOutOfBoundsException.
		return items.size();
	}

	@Override
	public Number getX(int series, int item) {
		return items.get(item)[0];
	}

	@Override
	public Number getY(int series, int item) {
		return items.get(item)[1];
	}

}
