/*
 * Supplies the Oracle specifics used by DbEngine: a default driver and thin URL, a DUAL test
 * query, ROWNUM-based paging, a read-only rule and the conversion of one result-set column into a
 * DbField. Paging adds a helper column named ROW_NUM_FOR_PAGE_BREAK, and convertFieldDb returns
 * null for that column so it never appears as a field. The driver and URL are built on first use
 * and stored in the inherited fields.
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
 * 数据库引擎：Oracle
 */
class DbEngineOracle
        extends DbEngine
{
    @Override
    public String getDbDriver()
    {
        // An empty driver name is replaced by the default and stored for later calls.
        if ("".equals(dbDriver))
        {
            dbDriver = "oracle.jdbc.OracleDriver";
        }
        return dbDriver;
    }

    @Override
    public String getDbUrl()
    {
        if ("".equals(dbUrl))
        {
            // For example, host db1, port 1521 and name orcl give jdbc:oracle:thin:@db1:1521:orcl,
            // where the name follows a colon.
            dbUrl = new StringBuilder("jdbc:oracle:thin:@").append(dbHost).append(":")
                    .append(dbPort).append(":").append(dbName)
                    .toString();
        }
        return dbUrl;
    }

    @Override
    protected String getTestQuery()
    {
        // Oracle requires a FROM clause, so the test selects a constant from DUAL.
        return "SELECT 1 FROM DUAL";
    }

    @Override
    public String getPageBreakSql(Args args, String filter, int pageStart)
    {
        String where;
        String aWhere;
        // A filter that starts with ORDER or GROUP is placed right after the table without WHERE,
        // inside the innermost query.
        if (filter != null)
        {// order by或group by不加where
            String scan = (filter = filter.trim()).toUpperCase();
            if (scan.startsWith("ORDER ") || scan.startsWith("GROUP "))
            {
                aWhere = where = new StringBuilder(" ").append(filter)
                        .toString();
            } else
            {
                where = new StringBuilder(" WHERE ").append(filter).toString();
                aWhere = new StringBuilder(" AND ").append(filter).toString();
            }
        } else
        {
            aWhere = where = "";
        }
        StringBuilder sql;
        // Later pages number the rows in an outer query and cut them at both ends. For example,
        // pageStart 20 and pageSize 10 keep ROWNUM <= 30 and then ROW_NUM_FOR_PAGE_BREAK > 20,
        // which is rows 21 to 30.
        if (args.getPageSize() >= 1 && args.getAbsPage() > 1)
        {
            sql = new StringBuilder("SELECT * FROM (")
                    .append(" SELECT A.*, ROWNUM ROW_NUM_FOR_PAGE_BREAK ")
                    .append(" FROM (SELECT ").append(args.getCols())
                    .append(" FROM ").append(args.getTable()).append(where)
                    .append(") A").append(" WHERE ROWNUM <=")
                    .append(pageStart + args.getPageSize()).append(") WHERE ROW_NUM_FOR_PAGE_BREAK >")
                    .append(pageStart);
        } else if (args.getPageSize() > 0)
        {
            // For the first page, or an absPage of 1 or less, only the first pageSize rows are
            // kept and pageStart is not used.
            sql = new StringBuilder("SELECT * FROM (SELECT ")
                    .append(args.getCols())
                    .append(" FROM ").append(args.getTable()).append(where)
                    .append(") WHERE ROWNUM<=").append(args.getPageSize());
        } else
        {
            // A page size of zero or less gives an unpaged query.
            sql = new StringBuilder("SELECT ").append(args.getCols())
                    .append(" FROM ").append(args.getTable())
                    .append(where);
        }
        return sql.toString();
    }

    @Override
    protected boolean isReadonly(ResultSetMetaData rsmd, int sub)
            throws SQLException
    {
        // Only auto-increment columns count as read-only here.
        return rsmd.isAutoIncrement(sub);
    }

    /**
     * 从sql resultset中取得obj对象，转成f对象
     *
     * @param rs
     * @param sub 从1开始取数
     * @return 当rs为空时，只设置名称和类型，值为空。
     */
    @Override
    protected DbField convertFieldDb(ResultSetMetaData rsmd, int sub,
            ResultSet rs)
            throws SQLException
    {
        String name = rsmd.getColumnLabel(sub);// 字段英文名
        // 跳过分页处理时加的字段
        if (name.equals("ROW_NUM_FOR_PAGE_BREAK")) return null;
        String realName = rsmd.getColumnName(sub);
        int fieldType = rsmd.getColumnType(sub);// 字段类型
        // 没有rs，中断程序，返回新构建的f对象
        if (rs == null)
        {
            return new DbField(name, realName, fieldType, null, null, false,
                    false);
        }
        boolean readonly = isReadonly(rsmd, sub);
        Object val;
        switch (fieldType)
        {
            case Types.NULL:
                val = null;
                break;
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.FLOAT:
            case Types.DOUBLE:
            case Types.DECIMAL:
            case Types.NUMERIC:
            case Types.BOOLEAN:
            case Types.BIT:
            case Types.NVARCHAR:
            case Types.REAL:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.VARCHAR:
            case Types.LONGNVARCHAR:
                val = rs.getObject(sub);
                break;
            case Types.CHAR:
            case Types.NCHAR:
                // 定长字符去掉填充的空格
                Object obj;
                val = (obj = rs.getObject(sub)) == null ? null : obj.toString()
                        .trim();
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                val = rs.getObject(sub);
                break;
            // LONGVARCHAR has its own case so that a failing getObject is reported as unsupported,
            // with the driver's message added after the localized one.
            case Types.LONGVARCHAR:
                try
                {
                    val = rs.getObject(sub);
                } catch (Exception ex)
                {
                    throw new JDiyUnSupportException(Locale.DBG.getString(
                            "EE0018") + "\n" + ex.getMessage(), String
                            .valueOf(rsmd.getColumnType(sub)),
                            rsmd.getTableName(sub), name);
                }
                break;
            case Types.CLOB:
            case Types.NCLOB:
                val = clobToString(rs.getClob(sub));
                break;
            default:
                // Codes not listed, such as Types.BLOB, raise an exception with the code, the
                // table and the column label.
                throw new JDiyUnSupportException(Locale.DBG.getString("EE0018"),
                        String.valueOf(rsmd.getColumnType(sub)),
                        rsmd.getTableName(sub), name);
        }
        return new DbField(name, realName, fieldType, val, val, false, readonly);
    }

    private static String clobToString(Clob clob)
    {
        if (clob == null)
        {
            return null;
        }
        try (Reader inStreamDoc = clob.getCharacterStream())
        {
            // The buffer holds the full CLOB length. If the stream ends early, only the n
            // characters read are kept.
            char[] tempDoc = new char[(int) clob.length()];
            // a read may return fewer characters than asked for: read until the CLOB's length is reached
            int n = 0;
            for (int r; n < tempDoc.length && (r = inStreamDoc.read(tempDoc, n, tempDoc.length - n)) != -1; n += r) {
            }
            return new String(tempDoc, 0, n);
        } catch (Exception e)
        {
            // Any failure is rethrown as JDiyUnSupportException carrying only its message.
            throw new JDiyUnSupportException(e.getMessage());
        }
    }
}
