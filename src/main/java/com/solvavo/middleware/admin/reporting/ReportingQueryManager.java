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

	public static JDBCCategoryDataSet buildCategoryDataset(ReportingQuery rq) {

		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			conn = getConnection();
			pstmt = prepare(conn, rq);
			return new JDBCCategoryDataSet(conn, pstmt);
		} catch (Exception e) {
			logger.error("Unable to build category dataset", e);
			close(pstmt, conn);
			return null;
		}
	}

	public static DeviceCategoryDataSet buildDeviceCategoryDataset(
			ReportingQuery rq) {

		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			conn = getConnection();
			pstmt = prepare(conn, rq);
			return new DeviceCategoryDataSet(conn, pstmt);
		} catch (Exception e) {
			logger.error("Unable to build device category dataset", e);
			close(pstmt, conn);
			return null;
		}
	}

	public static JDBCXYDataset buildXYDataset(ReportingQuery rq) {

		Connection conn = null;
		PreparedStatement pstmt = null;

		try {
			conn = getConnection();
			pstmt = prepare(conn, rq);
			return new JDBCXYDataset(conn, pstmt);
		} catch (Exception e) {
			logger.error("Unable to build XY dataset", e);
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

		String sql = rq.getQuery();
		List<Object> values = rq.getValues();

		if (logger.isDebugEnabled()) {
			logger.debug("Reporting query : " + sql + "\nvalues=" + values);
		}

		PreparedStatement pstmt = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < values.size(); i++) {
				pstmt.setObject(i + 1, values.get(i));
			}
		} catch (SQLException e) {
			close(pstmt, null);
			throw e;
		}
		return pstmt;
	}

	private static void close(PreparedStatement pstmt, Connection conn) {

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
