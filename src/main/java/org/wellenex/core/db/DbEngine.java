/*
 * Abstract base for database dialects: it holds connection settings and builds Rs records from
 * result-set rows through each subclass's column conversion. getInstance chooses the subclass by
 * name, creates it with its no-argument constructor and fills the fields directly. ConnPool reads
 * the driver, URL, credentials, pool limit, maxed mode and test query from here. Subclasses supply
 * the driver and URL, the paging SQL and the per-column conversion.
 */
package org.wellenex.core.db;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.wellenex.core.Args;
import org.wellenex.core.Rs;
import org.wellenex.core.ex.JDiyUnSupportException;
import org.wellenex.core.field.DbField;
import org.wellenex.core.res.Locale;

/** DB引擎抽象类
*	
*/
public abstract class DbEngine {
	
	
	protected String connName;
	protected String dbType;
	protected String dbUrl;
	protected String dbDriver;
	protected String dbUid;
	protected String dbPwd;
	protected String dbHost;
	protected int dbPort;
	protected String dbName;
	protected int poolLimit;
	protected String maxed;

	/**
	 * Maps a lower-case type key to the class-name suffix that getInstance appends.
	 */
	public static final Map<String, String> _names = new HashMap<String,String>();
	
	static{
		_names.put("mysql", "MySQL");
		_names.put("mssql", "MsSQL");
		_names.put("postgresql", "PostgreSQL");
		_names.put("oracle", "Oracle");
		_names.put("sqlite", "SQLite");
		_names.put("db2", "DB2");
	}

	public static synchronized DbEngine getInstance(
				String connName,
				String dbType,
				String dbDriver,
				String dbUrl,
				String dbUid,
				String dbPwd,
				String dbHost,
				int dbPort,
				String dbName,
				int poolLimit,
				String maxed){
			DbEngine dbEngine = null;
			try{
				// "MYSQL" is lowered to "mysql", mapped to "MySQL" and loads
				// org.wellenex.core.db.DbEngineMySQL. An unknown key yields "DbEnginenull"; that
				// case and a null type are both caught below and reported as an unsupported type.
				Class<?> clazz = Class.forName("org.wellenex.core.db.DbEngine"+_names.get(dbType.toLowerCase()));
				dbEngine = (DbEngine) clazz.newInstance();
				dbEngine.connName = connName;
				dbEngine.dbType = dbType;
				dbEngine.dbDriver = dbDriver;
				dbEngine.dbUrl = dbUrl;
				dbEngine.dbUid = dbUid;
				dbEngine.dbPwd = dbPwd;
				dbEngine.dbHost = dbHost;
				dbEngine.dbPort = dbPort;
				dbEngine.dbName = dbName;
				dbEngine.poolLimit = poolLimit;
				dbEngine.maxed = maxed;
			}catch (Exception ex) {
				throw new JDiyUnSupportException(Locale.DBG.getString("EE0007"), dbType);
			}
			return dbEngine;
	}

	/**
	 * 从ResultSet中提取出数据, 填充Record的内部字段列表
	 * @param rsmd 结果集的元数据
	 * @param rs
	 * @param primaryKeys 主键
	 * @param dataPath 
	 * @throws SQLException
	 */
	public Rs convertRs(ResultSetMetaData rsmd, ResultSet rs, String tableName, String[] primaryKeys, String dataPath) throws SQLException {
		int num = rsmd.getColumnCount();
		Map<String,DbField> lm = new HashMap<String,DbField>(num);
		DbField tdf;
		// JDBC columns are numbered from 1. Columns for which the subclass returns null are left
		// out, and keys are lower-cased names, so of two columns differing only in case, just the
		// later one is kept.
		for (int j = 1; j <= num; j++) {
			if ((tdf = convertFieldDb(rsmd, j, rs)) != null)
				lm.put(tdf.getName().toLowerCase(), tdf);
		}
		return new Record(this.connName, tableName, lm, dataPath, primaryKeys);
	}

	/**
	 * 获取数据库类型
	 * @return
	 */
	public String getDbType() {
		return dbType;
	}

	public abstract String getDbDriver();

	public abstract String getDbUrl();

	/**
	 * @return the dbUid
	 */
	public String getDbUid() {
		return dbUid;
	}

	/**
	 * @return the dbPwd
	 */
	public String getDbPwd() {
		return dbPwd;
	}

	/**
	 * 获取数据库业务名称
	 * @return
	 */
	public String getName() {
		return connName;
	}

	/**
	 * 数据库里面的库名
	 * @return
	 */
	public String getDbName() {
		return dbName;
	}
	
	public String getDbHost() {
		return dbHost;
	}
	
	public int getDbPort() {
		return dbPort;
	}
	
	/**
	 * 从数据库查询到的元数据里面获取表名
	 * @param rsmd
	 * @return
	 * @throws SQLException
	 */
	public String getTableName(ResultSetMetaData rsmd) throws SQLException{
		String tableName = "";
		int i = 0;
		// i is incremented before use, so the loop covers columns 1..count and stops at the first
		// non-empty table name. With columns named "" then "users" it returns "users"; with none
		// it returns "". A null name also stops the loop and is returned.
		while("".equals(tableName) && i++ < rsmd.getColumnCount())
			tableName = rsmd.getTableName(i);
		return tableName;
	}
	
	/**
	 * 获取特定于数据库的分页查询SQL语句
	 * @param args
	 * @param filter
	 * @param pageStart
	 * @return
	 */
	public abstract String getPageBreakSql(Args args, String filter,  int pageStart) ;

	/**
	 * 转换Ds的代表DB类型的参数
	 * 
	 * @param rsmd
	 * @param sub
	 * @param rs 可以为null
	 * @return
	 * @throws SQLException
	 */
	abstract DbField convertFieldDb(ResultSetMetaData rsmd, int sub, ResultSet rs)
			throws SQLException;
	
	/**
	 * @see org.wellenex.core.db.ConnPool#getConnection()
	 * @return
	 */
	protected String getMaxed(){
		// "WAIT" makes ConnPool poll when the pool is full; any other value makes it throw.
		return maxed;
	}

	/**
	 * @see org.wellenex.core.db.ConnPool#getConnection()
	 * @return
	 */
	protected int getPoolLimit() {
		// Zero or a negative value means no upper bound in ConnPool, and a negative value also
		// stops released connections from being kept.
		return poolLimit;
	}
	
	/**
	 * 返回测试sql名
	 * 
	 * @return
	 */
	protected String getTestQuery() {
		// ConnPool runs this on each idle connection before reusing it.
		return "SELECT 1";
	}
	/**
	 * 返回取得最后的自动增长id值的语句串，若null则为无效
	 * @param table
	 * @return
	 */
	public String getLastIdQuery(String table) {
		return null;
	}

	protected boolean isReadonly(ResultSetMetaData rsmd, int sub) throws SQLException {
		// Any one of these flags marks the column as read-only.
		return rsmd.isAutoIncrement(sub) || rsmd.isReadOnly(sub)
		|| !rsmd.isWritable(sub) || !rsmd.isDefinitelyWritable(sub);
	}
}
