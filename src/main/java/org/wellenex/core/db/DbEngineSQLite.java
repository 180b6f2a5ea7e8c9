/*
 * Supplies the SQLite specifics used by DbEngine: a default driver, a file-based URL that may
 * point into the class path, LIMIT paging, a last-rowid query and the conversion of one result-set
 * column into a DbField. getDbUrl checks the database file on every call and throws a
 * configuration exception when the setting is empty or the file is missing. Column conversion
 * reads each value by its JDBC type code and also accepts BLOB, which it reads as a string.
 */
package org.wellenex.core.db;

import java.io.File;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

import org.wellenex.core.Args;
import org.wellenex.core.ex.JDiyConfigException;
import org.wellenex.core.ex.JDiyUnSupportException;
import org.wellenex.core.field.DbField;
import org.wellenex.core.res.Locale;
import org.wellenex.util.Fs;

/**
 * 数据库引擎：SQLite
 */
class DbEngineSQLite
        extends DbEngine
{
    @Override
    public String getDbDriver()
    {
        // An empty driver name is replaced by the default and stored for later calls.
        if ( "".equals(dbDriver) )
        {
            dbDriver = "org.sqlite.JDBC";
        }
        return dbDriver;
    }

    @Override
    public String getDbUrl()
    {
        // The prefix is removed and the result is stored back in dbUrl, so the field holds a bare
        // path after the first call. The prefix is added again only in the returned value.
        dbUrl = dbUrl.replaceFirst("jdbc:sqlite:", "");
        // An empty setting, or "$CLASSPATH:" with no path after it, is rejected as a configuration
        // error.
        if ( "".equals(dbUrl)
                || "$CLASSPATH:".equalsIgnoreCase(dbUrl) )
        {
            throw new JDiyConfigException(Locale.DBG
                    .getString("EE0030"));
        }
        String path = dbUrl;
        // The prefix test ignores case, so "$classpath:db/app.db" also counts as a class-path
        // path.
        boolean isClasspath = path.toUpperCase().startsWith("$CLASSPATH");
        try
        {
            if ( isClasspath )
            {
                // 去掉 "$CLASSPATH:" 前缀后按类路径资源查找；文件路径取自 URI，%20 等转义还原为原字符
                path = new File(Fs.getResource(
                        path.substring(11)).toURI()).getPath();
            }
        } catch (MalformedURLException | URISyntaxException ex)
        {
            // A bad resource URL or URI is reported as a configuration error. It carries the
            // message and the cause of the caught exception.
            throw new JDiyConfigException(ex.getMessage(), ex.getCause());
        }
        // Both class-path and plain paths must already exist, so this method does not produce a
        // URL for a missing file.
        if ( !new File(path).exists() )
        {
            throw new JDiyConfigException(Locale.DBG
                    .getString("EE0031"), path);
        }
        return new StringBuilder("jdbc:sqlite:")
                .append(path)
                .toString();
    }

    @Override
    public String getPageBreakSql(Args args, String filter, int pageStart)
    {
        String where;
        if ( filter != null )
        {// order by或group by不加where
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
        if ( args.getPageSize() > 0 )
        {
            // The first LIMIT number is the offset: pageStart 20 and pageSize 10 give LIMIT 20,
            // 10, which is rows 21 to 30.
            sql.append(" LIMIT ").append(pageStart).append(", ").append(args
                    .getPageSize());
        }
        return sql.toString();
    }

    @Override
    public String getLastIdQuery(String table)
    {
        // The table argument is ignored. LAST_INSERT_ROWID() gives the rowid of the most recent
        // insert on the same connection.
        return "SELECT LAST_INSERT_ROWID()";
    }

    /**
     * 从sql resultset中取得obj对象，转成f对象
     *
     * @param rsmd
     * @param sub  从1开始取数
     * @param rs
     * @return 当rs为空时，只设置名称和类型，值为空。
     * @throws SQLException
     */
    @Override
    DbField convertFieldDb(ResultSetMetaData rsmd, int sub, ResultSet rs)
            throws SQLException
    {
        String name = rsmd.getColumnLabel(sub);// 字段英文名
        String realName = rsmd.getColumnName(sub);
        int fieldType = rsmd.getColumnType(sub);// 字段类型
        // 没有rs，中断程序，返回新构建的f对象
        if ( rs == null )
        {
            // A null rs gives a field with name, real name and type only, and it is not marked
            // read-only.
            return new DbField(name, realName, fieldType, null, null, false,
                    false);
        }
        // isReadonly is not overridden here, so the inherited rule applies.
        boolean readonly = isReadonly(rsmd, sub);
        Object val;
        switch ( fieldType )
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
                // Trimming removes padding at both ends, so "ab   " becomes "ab".
                val = (obj = rs.getObject(sub)) == null ? null : obj.toString()
                        .trim();
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
            case Types.TIME:
                val = rs.getObject(sub);
                break;
            case Types.BLOB:
                // BLOB columns are read with getString, so the field holds text rather than bytes.
                val = rs.getString(sub);
                break;
            case Types.CLOB:
            case Types.NCLOB:
                val = clobToString(rs.getClob(sub));
                break;
            default:
                // Codes not listed raise an exception naming the code, the table and the column
                // label.
                throw new JDiyUnSupportException(Locale.DBG.getString("EE0018"),
                        String.valueOf(rsmd.getColumnType(sub)),
                        rsmd.getTableName(sub), name);
        }
        return new DbField(name, realName, fieldType, val, val, false, readonly);
    }
    
    private static String clobToString(Clob clob)
    {
        if ( clob == null )
        {
            return null;
        }
        try (Reader inStreamDoc = clob.getCharacterStream())
        {
            // The buffer holds the reported CLOB length. If the stream ends early, the returned
            // string keeps only the n characters read.
            char[] tempDoc = new char[(int) clob.length()];
            // a read may return fewer characters than asked for: read until the CLOB's length is reached
            int n = 0;
            for (int r; n < tempDoc.length && (r = inStreamDoc.read(tempDoc, n, tempDoc.length - n)) != -1; n += r) {
            }
            return new String(tempDoc, 0, n);
        } catch (Exception e)
        {
            // Any failure is rethrown with only its message.
            throw new JDiyUnSupportException(e.getMessage());
        }
    }
}
