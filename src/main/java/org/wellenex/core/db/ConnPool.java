/*
 * Hands out JDBC connections for one DbEngine, keeping idle connections in a list and counting how
 * many are checked out. The driver is loaded and registered lazily by the first get or release
 * call. destroy closes the idle connections and deregisters the driver, after which the next call
 * loads it again. getConnection reuses an idle connection only after running the engine's test
 * query on it, opens a new one while under the pool limit, and otherwise waits or fails according
 * to the engine's maxed setting. The public methods that touch the list, the counter or the driver
 * are synchronized on the pool instance.
 */
package org.wellenex.core.db;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.wellenex.core.ex.JDiyConfigException;
import org.wellenex.core.ex.JDiyConnectionException;
import org.wellenex.core.res.Locale;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JDiy DB连接池工具类<br/>
 * 实现了简单连接池功能<br/>
 * ConnPool 提供数据库连接 
 * 
 */
public final class ConnPool {
	/**
	 * 构造一个工具类的实例
	 * 
	 * @param db
	 *            DbEngine
	 */
	public ConnPool(DbEngine db) {
		this.db = db;
	}

	/**
	 * 释放一个DB连接，回到连接池中
	 * 
	 * @param conn
	 * @throws JDiyConfigException
	 */
	public synchronized void releaseConnection(Connection conn) throws JDiyConfigException {
		create();
		if (conn == null) {
			return;
		}
		// A limit of zero or more keeps the connection for reuse. A negative limit means no
		// pooling, so the connection is closed and any close error is ignored.
		if (db.getPoolLimit() >= 0) {
			// 加入连接池中
			Connections.add(conn);
		} else {
			// 释放连接
			try {
				conn.close();
			} catch (SQLException e) {
			}
		}
		// The count is clamped at zero so that an extra release cannot leave it negative, which
		// would let getConnection open more than the limit.
		inUse--;
		if (inUse < 0) {
			inUse = 0;
		}
	}

	/**
	 * 获取一个新的DB连接
	 * 
	 * @return
	 * @throws JDiyConnectionException
	 */
	public synchronized Connection getConnection() throws JDiyConnectionException {
		create();

		Connection conn = null;
		int waits = 0;
		// Loops until it holds a connection; a stale idle connection is discarded, and the next
		// pass tries the next idle one or opens a new one.
		while (conn == null) {
			if (Connections.size() > 0) {
				conn = Connections.get(0);
				Connections.remove(0);
				try {
					// A failing test query also closes the connection inside testConnection; the
					// dropped connection is not counted as in use.
					if ((conn == null) || (conn.isClosed()) || !testConnection(conn))
						conn = null;
					else
						inUse++;
				} catch (SQLException e) {
					conn = null;
					log.warn(e.getMessage());
				}
			} else if (db.getPoolLimit() <= 0 || (inUse + Connections.size()) < db.getPoolLimit()) {
				conn = newConnection();
				inUse++;
			} else {
				if ("WAIT".equals(db.getMaxed())) {
					try {
						// wait(1) gives up the monitor for one millisecond so that
						// releaseConnection can run. Nothing calls notify, so this polls until a
						// connection is returned, with no overall timeout.
						wait(1);
						waits++;
					} catch (InterruptedException e) {
						// An interrupt ends the wait: the flag is set again and no connection is given.
						log.error(Locale.DBG.getString("EE0003"), e.getMessage());
						Thread.currentThread().interrupt();
						throw new JDiyConnectionException(Locale.DBG.getString("EE0003"), String.valueOf(e.getMessage()));
					}
				} else {
					String errMsg = Locale.DBG.getString("EE0004");
					log.error(errMsg, db.getPoolLimit());
					throw new JDiyConnectionException(errMsg, String.valueOf(db.getPoolLimit()));
				}
			}
		}
		if (waits > 0)
			log.warn(Locale.DBG.getString("WN0001"), db.getPoolLimit(), waits);
		return conn;
	}

	/**
	 * 获取数据库引擎
	 * 
	 * @return
	 */
	public DbEngine getEngine() {
		return db;
	}

	/**
	 * 释放连接池中所有连接
	 */
	public synchronized void destroy() {
		if (driver == null)
			return;
		// Only idle connections are closed; checked-out ones are left to their holders, and inUse
		// is not reset.
		for (Connection conn : Connections) {
			try {
				conn.close();
			} catch (SQLException e) {
				log.warn(Locale.DBG.getString("EE0005"), e.toString());
			}
		}
		Connections.clear();
		try {
			DriverManager.deregisterDriver(driver);
			log.info(Locale.DBG.getString("II0010"), db.getDbUrl());
		} catch (SQLException ex) {
			log.warn(Locale.DBG.getString("WN0002"), db.getDbUrl(), ex.toString());
		} finally {
			driver = null;
		}
	}

	/**
	 * 简单测试一下连接的有效性
	 * 
	 * @param conn
	 *            连接对象
	 * @return
	 * @throws SQLException
	 */
	private boolean testConnection(Connection conn) throws SQLException {
		try {
			Statement stmt = conn.createStatement();
			stmt.execute(db.getTestQuery());
			stmt.close();
			return true;
		} catch (SQLException se) {
			conn.close();
			return false;
		}
	}

	/**
	 * 获取一个新建的DB连接
	 * 
	 * @return
	 * @throws JDiyConnectionException
	 */
	private Connection newConnection() throws JDiyConnectionException {
		try {
			Properties prop = new Properties();
			if (!"".equals(db.getDbUid())) {
				prop.setProperty("user", db.getDbUid());
			}
			// This tests the user id, not the password, so the password is sent only when a user
			// id is given.
			if (!"".equals(db.getDbUid())) {
				prop.setProperty("password", db.getDbPwd());
			}
			return DriverManager.getConnection(db.getDbUrl(), prop);
		} catch (Exception ex) {
			throw new JDiyConnectionException(Locale.DBG.getString("EE0011"), ex.getMessage());
		}
	}

	/**
	 * 创建数据库驱动实例
	 * 
	 * @throws JDiyConfigException
	 */
	private void create() throws JDiyConfigException {
		if (driver != null)
			return;
		try {
			// Loads the driver class by name, which needs a public no-argument constructor; a
			// missing class and any other failure raise different config errors.
			driver = (Driver) Class.forName(db.getDbDriver()).newInstance();
		} catch (ClassNotFoundException e) {
			throw new JDiyConfigException(Locale.DBG.getString("EE0008"), db.getDbDriver());
		} catch (Exception e) {
			throw new JDiyConfigException(Locale.DBG.getString("EE0009"), db.getDbDriver());
		}

		try {
			DriverManager.registerDriver(driver);
		} catch (SQLException e) {
			throw new JDiyConfigException(Locale.DBG.getString("EE0010"), db.getDbUrl(), e.getMessage());
		}

		log.info(Locale.DBG.getString("II0011"), db.getDbUrl());
	}

	/**
	 * 数据库驱动程序
	 */
	private Driver driver = null;

	/**
	 * DB WEB连接池使用的数量
	 */
	private int inUse = 0;

	/**
	 * DB WEB连接池中连接列表
	 */
	private List<Connection> Connections = new ArrayList<Connection>();

	private DbEngine db;

	final static Logger log = LoggerFactory.getLogger(ConnPool.class);
}
