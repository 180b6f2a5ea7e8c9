/*
 * Supplies the MySQL specifics used by DbEngine: a default driver and URL, LIMIT-based paging, and
 * the conversion of one result-set column into a DbField. The driver and URL are built on first
 * use and stored in the inherited fields. Conversion picks how to read each value by its JDBC type
 * code and throws on codes it does not list.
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
 * 数据库引擎：MySQL
 */
class DbEngineMySQL
        extends DbEngine
{
    @Override
    public String getDbDriver()
    {
        // An empty driver name is replaced by the default and stored for later calls.
        if ("".equals(dbDriver))
        {
            dbDriver = "com.mysql.jdbc.Driver";
        }
        return dbDriver;
    }

    @Override
    public String getDbUrl()
    {
        if ("".equals(dbUrl))
        {
            dbUrl = new StringBuilder("jdbc:mysql://").append(dbHost).append(":")
                    .append(dbPort).append("/").append(dbName)
                    .append("?useUnicode=true&characterEncoding=UTF8&characterSetResults=UTF8")
                    .toString();
        }
        return dbUrl;
    }

    @Override
    public String getPageBreakSql(Args args, String filter, int pageStart)
    {
        String where;
        if (filter != null)
        {// order by或group by不加where
            // A filter that starts with ORDER or GROUP is appended as given. Anything else becomes
            // a WHERE condition.
            String scan = (filter = filter.trim()).toUpperCase();
            where = scan.startsWith("ORDER ") || scan.startsWith("GROUP ") ?
                    new StringBuilder(" ").append(filter).toString() :
                    new StringBuilder(" WHERE ").append(filter).toString();
        } else
        {
            where = "";
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(args.getCols())
                .append(" FROM ").append(args.getTable()).append(where);
        if (args.getPageSize() > 0)
        {
            // MySQL reads the first LIMIT number as the offset: pageStart 20 and pageSize 10 give
            // LIMIT 20, 10, which is rows 21 to 30. A page size of zero or less returns every row.
            sql.append(" LIMIT ").append(pageStart).append(", ").append(args
                    .getPageSize());
        }
        return sql.toString();
    }

    /**
     * 从sql resultset中取得obj对象，转成f对象
     *
     * @param rsmd
     * @param sub  从1开始取数
     * @return 当rs为空时，只设置名称和类型，值为空。
     */
    @Override
    protected DbField convertFieldDb(ResultSetMetaData rsmd, int sub,
            ResultSet rs)
            throws SQLException
    {
        String name = rsmd.getColumnLabel(sub);// 字段英文名
        String realName = rsmd.getColumnName(sub);
        int fieldType = rsmd.getColumnType(sub);// 字段类型
        // 没有rs，中断程序，返回新构建的f对象
        if (rs == null)
        {
            // A null rs gives a field with name, real name and type only, and with no value.
            return new DbField(name, realName, fieldType, null, null, false,
                    false);
        }
        // isReadonly is not overridden here, so the inherited rule applies.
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
                // Fixed-length values are trimmed at both ends, so "ab   " becomes "ab".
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
                // Type codes not listed, such as Types.BLOB, raise an exception with the code, the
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
            char[] tempDoc = new char[(int) clob.length()];
            // a read may return fewer characters than asked for: read until the CLOB's length is reached
            int n = 0;
            // The loop stops when the buffer is full or the reader reports end of stream.
            for (int r; n < tempDoc.length && (r = inStreamDoc.read(tempDoc, n, tempDoc.length - n)) != -1; n += r) {
            }
            return new String(tempDoc, 0, n);
        } catch (Exception e)
        {
            // Any failure, including an IOException from the reader, is rethrown with only its
            // message.
            throw new JDiyUnSupportException(e.getMessage());
        }
    }
}
