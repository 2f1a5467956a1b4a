/*
 * Looks up the log data source through JNDI, prepares the SQL of a reporting query with its values
 * bound, and passes the connection and statement to a dataset constructor chosen per kind through
 * the shared build method. On success, ownership of both resources passes to the dataset. The
 * manager closes them itself only when a step before or during that hand-off throws.
 */
package com.solvavo.middleware.admin.reporting;

import com.solvavo.middleware.common.AdminValidationListner;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.apache.log4j.Logger;

/**
 * Runs reporting queries against the log data source. Each dataset gets the
 * connection and the bound statement, runs the query once and closes both.
 * Every method returns null when the query cannot be run.
 */
public class ReportingQueryManager {

	static Logger logger = Logger.getLogger(ReportingQueryManager.class);

	/** Creates a dataset that runs the prepared query on the connection. */
	private interface DatasetFactory<T> {
		T create(Connection conn, PreparedStatement pstmt);
	}

	public static JDBCCategoryDataSet buildCategoryDataset(ReportingQuery rq) {
		// Each dataset constructor takes (Connection, PreparedStatement), so a constructor
		// reference fits DatasetFactory directly.
		return build(rq, JDBCCategoryDataSet::new, "category");
	}

	public static DeviceCategoryDataSet buildDeviceCategoryDataset(
			ReportingQuery rq) {
		return build(rq, DeviceCategoryDataSet::new, "device category");
	}

	public static JDBCXYDataset buildXYDataset(ReportingQuery rq) {
		return build(rq, JDBCXYDataset::new, "XY");
	}

	private static <T> T build(ReportingQuery rq, DatasetFactory<T> factory,
			String kind) {

		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			conn = getConnection();
			pstmt = prepare(conn, rq);
			// On success nothing is closed here, because the dataset has already run its query and
			// closed the statement and connection.
			return factory.create(conn, pstmt);
		} catch (Exception e) {
			logger.error("Unable to build " + kind + " dataset", e);
			// Either resource may still be null when getConnection or prepare failed, and close
			// skips null arguments.
			close(pstmt, conn);
			return null;
		}
	}

	private static Connection getConnection() throws NamingException,
			SQLException {

		DataSource ds = (DataSource) new InitialContext()
				.lookup(AdminValidationListner.ADMIN_LOG_TOPIC_DATASOURCE);
		return ds.getConnection();
	}

	private static PreparedStatement prepare(Connection conn, ReportingQuery rq)
			throws SQLException {

		// getQuery and getValues each build the SQL afresh. Both walk the same dimensions and
		// parameters in the same order, so the i-th value matches the i-th "?".
		String sql = rq.getQuery();
		List<Object> values = rq.getValues();

		if (logger.isDebugEnabled()) {
			logger.debug("Reporting query : " + sql + "\nvalues=" + values);
		}

		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < values.size(); i++) {
				// JDBC parameter indices start at 1, so with year and month filters set, list
				// entry 0 binds to index 1 and entry 1 to index 2.
				pstmt.setObject(i + 1, values.get(i));
			}
		} catch (SQLException e) {
			// Only the statement is closed here. The exception reaches build with pstmt still
			// null, and build then closes the connection.
			close(pstmt, null);
			throw e;
		}
		return pstmt;
	}

	/**
	 * Package-private so that JDBCXYDataset can share it. A failure closing the statement is
	 * swallowed so that the connection is still closed.
	 */
	static void close(PreparedStatement pstmt, Connection conn) {

		if (pstmt != null) {
			try {
				pstmt.close();
			} catch (SQLException e) {
			}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}
	}

}
