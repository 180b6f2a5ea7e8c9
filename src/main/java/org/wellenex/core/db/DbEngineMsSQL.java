/*
 * Supplies the SQL Server specifics used by DbEngine: a default driver and URL, a paging query
 * built from TOP and NOT IN, the last-identity query, a read-only test and the conversion of one
 * result-set column into a DbField. The driver and URL are built on first use and stored in the
 * inherited fields, so a value set beforehand is kept. Column conversion reads each value by its
 * JDBC type code and throws on any code it does not list.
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
import org.wellenex.util.Txt;

/**
 * 数据库引擎：Microsoft SQL SERVER
 */
class DbEngineMsSQL
        extends DbEngine
{
    @Override
    public String getDbDriver()
    {
        // An empty driver name is replaced by the default and stored, so later calls return the
        // stored value.
        if ("".equals(dbDriver))
        {
            dbDriver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        }
        return dbDriver;
    }

    @Override
    public String getDbUrl()
    {
        if ("".equals(dbUrl))
        {
            dbUrl = new StringBuilder("jdbc:sqlserver://").append(dbHost)
                    .append(":").append(dbPort).append(";DatabaseName=")
                    .append(dbName).append(";SelectMethod=Cursor")
                    .toString();
        }
        return dbUrl;
    }

    @Override
    public String getPageBreakSql(Args args, String filter, int pageStart)
    {
        String where;
        String aWhere;
        // where serves the plain query and the inner query. aWhere follows the NOT IN test in the
        // outer query, so a condition needs AND there. An ORDER BY or GROUP BY clause is appended
        // unchanged to both.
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
        StringBuilder sql = new StringBuilder("SELECT ");
        // A page size of zero or less leaves out TOP and returns every matching row.
        if (args.getPageSize() > 0)
        {
            sql.append("TOP ").append(args.getPageSize()).append(" ");
        }
        sql.append(args.getCols()).append(" FROM ").append(args.getTable());
        // Later pages skip the first pageStart ids. For example, table "orders o, items i",
        // pageSize 10, absPage 3, pageStart 20 and filter o.x=1 give SELECT TOP 10 cols FROM
        // orders o, items i WHERE (o.id NOT IN (SELECT TOP 20 o.id FROM orders o, items i WHERE
        // o.x=1)) AND o.x=1.
        if (args.getPageSize() > 0 && args.getAbsPage() > 1)
        {
            // 用第一个表(或其别名)的id排除前面页的记录
            String tb = !args.getTable().contains(",") ? args.getTable() :
                       Txt.split(args.getTable(), ",")[0];
            // A table written with an alias, such as "orders o", is referred to by its last
            // space-separated word.
            if (tb.contains(" "))
            {
                String[] tbsp = Txt.split(tb, " ");
                tb = tbsp[tbsp.length - 1];
            }
            sql.append(" WHERE (").append(tb).append(".id NOT IN (SELECT TOP ")
                    .append(pageStart).append(" ").append(tb).append(".id")
                    .append(" FROM ").append(args.getTable()).append(where);
            sql.append("))");
            sql.append(aWhere);
        } else
        {
            sql.append(where);
        }
        return sql.toString();
    }

    @Override
    protected boolean isReadonly(ResultSetMetaData rsmd, int sub)
            throws SQLException
    {
        // Identity columns, and columns the driver reports as read-only or not writable, all count
        // as read-only.
        if (rsmd.isAutoIncrement(sub) || rsmd.isReadOnly(sub)
                || !rsmd.isWritable(sub))
        {
            return true;
        }
        return false;
    }

    @Override
    public String getLastIdQuery(String table)
    {
        // The table name goes inside the quoted literal as given. IDENT_CURRENT returns the last
        // identity value made for that table in any session.
        return new StringBuilder("SELECT IDENT_CURRENT('").append(table)
                .append("')").toString();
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
            ResultSet rs) throws SQLException
    {
        String name = rsmd.getColumnLabel(sub);// 字段英文名
        String realName = rsmd.getColumnName(sub);
        int fieldType = rsmd.getColumnType(sub);// 字段类型
        // 没有rs，中断程序，返回新构建的f对象
        if (rs == null)
        {
            return new DbField(name, realName, fieldType, null, null, false,
                    false);
        }
        // This runs only after the rs check, so metadata-only fields are always built as not
        // read-only.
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
            case Types.LONGVARCHAR:
            case Types.LONGNVARCHAR:
                val = rs.getObject(sub);
                break;
            case Types.CHAR:
            case Types.NCHAR:
                // 定长字符去掉填充的空格
                Object obj;
                // trim removes leading as well as trailing blanks, so "  ab   " becomes "ab".
                val = (obj = rs.getObject(sub)) == null ? null : obj.toString()
                        .trim();
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                val = rs.getObject(sub);
                break;
            case Types.CLOB:
            case Types.NCLOB:
                val = clobToString(rs.getClob(sub));
                break;
            default:
                // Any type code not listed, such as Types.BLOB or Types.BINARY, stops the
                // conversion with a localized message, the type code, the table and the column
                // label.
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
            // The buffer is sized from the CLOB length, so a stream that ends early leaves only n
            // characters in the result.
            char[] tempDoc = new char[(int) clob.length()];
            // a read may return fewer characters than asked for: read until the CLOB's length is reached
            int n = 0;
            for (int r; n < tempDoc.length && (r = inStreamDoc.read(tempDoc, n, tempDoc.length - n)) != -1; n += r) {
            }
            return new String(tempDoc, 0, n);
        } catch (Exception e)
        {
            // Any failure, whether from the length query or from the reader, is rethrown carrying
            // only its message.
            throw new JDiyUnSupportException(e.getMessage());
        }
    }
}
