/*
 * DB2 dialect: it fills in a default driver class and a URL built from host, port and database
 * name. It pages queries with a rownumber() window and reads column values, trimming fixed-width
 * text and reading CLOBs into strings. Pooled connections are validated with "VALUES 1", and only
 * auto-increment columns count as read-only. The helper row-number column added for paging is
 * dropped when rows are converted.
 */
package org.wellenex.core.db;

import java.io.Reader;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.wellenex.core.Args;
import org.wellenex.core.ex.JDiyUnSupportException;
import org.wellenex.core.field.DbField;
import org.wellenex.core.res.Locale;

/**
 * DB2处理类
 * 
 */
class DbEngineDB2 extends DbEngine {
	
	@Override
	public String getDbDriver() {
		if ("".equals(dbDriver)) {
			dbDriver = "com.ibm.db2.jcc.DB2Driver";
		}
		return dbDriver;
	}
	@Override
	public String getDbUrl() {
		if ("".equals(dbUrl)) {

			dbUrl = "jdbc:db2://" +dbHost +":"+
					dbPort +"/" + dbName;
			
		}
		return dbUrl;
	}

	@Override
	public String getPageBreakSql(Args args, String filter, int pageStart) {
		String fl;
		String where;
		if (filter != null) {
			filter = filter.trim();
			// Keywords are searched in an upper-cased copy, while clauses are cut from the
			// original text at the same indexes, so keywords match in any case.
			String scan = filter.toUpperCase();
			// A filter starting with ORDER or GROUP is appended as is; anything else becomes a
			// WHERE clause.
			boolean startsWithOrder;
			where = ((startsWithOrder = scan.startsWith("ORDER "))||
					 scan.startsWith("GROUP ") ? 
							" " + filter : " WHERE " + filter);
			int i, j;
			// The ORDER part, up to a following GROUP or the end, is also copied into OVER().
			// "age>18 ORDER BY name" gives " ORDER BY name"; a filter with no ORDER gives an empty
			// window order.
			i = startsWithOrder ? 0 : scan.indexOf(" ORDER ");
			fl = i != -1 ?
							filter.substring(i, (j = scan.indexOf(" GROUP ", i)) > i ?
												j : filter.length()) : "";
		} else {
			fl = "";
			where = "";
		}
		StringBuilder sql;
		if (args.getPageSize() > 0) {
			sql = new StringBuilder("SELECT * FROM ("); //外加查询
			sql.append("SELECT rownumber() OVER(").append(fl).append(") AS ROW_NUM_FOR_PAGE_BREAK, ");
			// A bare * cannot follow another select item, so it is qualified with the table name.
			sql.append(args.getCols().trim().equals("*") ? args.getTable() + ".*" : args.getCols());
			sql.append(" FROM ").append(args.getTable()).append(where);
			// Keeps rows numbered after pageStart up to pageStart plus the page size, so pageStart
			// 20 with a page size of 10 returns rows 21 to 30.
			sql.append(") AS a WHERE a.ROW_NUM_FOR_PAGE_BREAK >").append(pageStart)
				.append(" AND a.ROW_NUM_FOR_PAGE_BREAK<=").append(pageStart + args.getPageSize());
		} else {
			// A page size of zero or less means no paging, and pageStart is ignored.
			sql = new StringBuilder("SELECT ").append(args.getCols());
			sql.append(" FROM ").append(args.getTable()).append(where);
		}
		return sql.toString();
	}
	
	@Override
	protected boolean isReadonly(ResultSetMetaData rsmd, int sub) throws SQLException {
		return rsmd.isAutoIncrement(sub);
	}
	
	@Override
	protected String getTestQuery() {
		return "VALUES 1";
	}
	
	@Override
	protected DbField convertFieldDb(ResultSetMetaData rsmd, int sub, ResultSet rs) throws SQLException {
		String name = rsmd.getColumnLabel(sub);
		// Dropping the paging helper column here keeps it out of the record built by convertRs.
		if (name.equals("ROW_NUM_FOR_PAGE_BREAK")) return null;
		String realName =rsmd.getColumnName(sub);
		int fieldType = rsmd.getColumnType(sub);
		Object val;
		// Without a result set, only the column description is built, with no values.
		if (rs == null)
			return new DbField(name,realName, fieldType, null,null, false, false);
		boolean readonly = isReadonly(rsmd, sub);
		switch (fieldType) {
		case Types.LONGNVARCHAR:
		case Types.NVARCHAR:
		case Types.BIT:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.LONGVARCHAR:
		case Types.NUMERIC:
		case Types.DECIMAL:
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.VARCHAR:
		case Types.BOOLEAN:
		case Types.DATE:
		case Types.TIME:
		case Types.TIMESTAMP: {
			val = rs.getObject(sub);
			break;}
		case Types.NCHAR:
		case Types.CHAR: {
			// 定长字符去掉尾部空格
			Object obj;
			val = (obj = rs.getObject(sub)) == null ? null : obj.toString().trim();
			break;}
		case Types.NULL: {
			val = null;
			break;}
		case Types.CLOB:
		case Types.NCLOB:{
			val = clobToString(rs.getClob(sub));
			break;}
		// Any column type not listed above, such as BLOB, is rejected.
		default:
			throw new JDiyUnSupportException(Locale.DBG.getString("EE0018"),String.valueOf(rsmd.getColumnType(sub)), rsmd.getTableName(sub), name);
		}
		return new DbField(name,realName, fieldType, val,val, false, readonly);
	}
	
	private static String clobToString(Clob clob) { 
		if(clob == null) 
			return null; 
		try (Reader inStreamDoc = clob.getCharacterStream()) {
			// The buffer is sized to the CLOB length, and only the n characters actually read go
			// into the string.
			char[] tempDoc = new char[(int) clob.length()];
			// a read may return fewer characters than asked for: read until the CLOB's length is reached
			int n = 0;
			for (int r; n < tempDoc.length && (r = inStreamDoc.read(tempDoc, n, tempDoc.length - n)) != -1; n += r) {
			}
			return new String(tempDoc, 0, n);
		}catch(Exception e) {
			throw new JDiyUnSupportException(e.getMessage());
		}
	} 

}
