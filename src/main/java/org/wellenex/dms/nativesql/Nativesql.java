package org.wellenex.dms.nativesql;

import java.util.HashMap;
import java.util.Map;

import org.wellenex.core.Dao;
import org.wellenex.core.ex.JDiyUnSupportException;
import org.wellenex.core.res.Locale;

/**
 * jdiy框架-本地化sql
 */
public abstract class Nativesql {
    public static final Map<String, String> _names = new HashMap<String, String>();

    static {
        _names.put("mysql", "MySQL");
        _names.put("mssql", "MsSQL");
        _names.put("postgresql", "PostgreSQL");
        _names.put("oracle", "Oracle");
        _names.put("sqlite", "SQLite");
        _names.put("db2", "DB2");
    }

    private static Map<String, Nativesql> nativeQueryCache = new HashMap<String, Nativesql>();

    /**
     * 获取Nativesql实例
     *
     * @param dbType 数据库类型名称
     * @return Nativesql接口实例
     */
    public static synchronized Nativesql getInstance(String dbType) {
        Nativesql nt = nativeQueryCache.get(dbType);
        if (nt == null) {
            try {
                Class<?> clazz = Class.forName("org.wellenex.dms.nativesql." + _names.get(dbType.toLowerCase()));
                nt = (Nativesql) clazz.newInstance();
            } catch (Exception ex) {
                throw new JDiyUnSupportException(Locale.DBG.getString("EE0007"), dbType);
            }
            nativeQueryCache.put(dbType, nt);
        }
        return nt;
    }

    /**
     * 返回上升一级的SQL
     *
     * @param table    表名
     * @param tid      父id
     * @param oldFrame 原frame
     * @param newFrame frame前缀
     * @return SQL字符串
     * 如上升一级:
     * UPDATE T_SG001 SET frame=CONCAT('05.' , SUBSTR(frame,4)) WHERE frame LIKE '01.02.%'
     */
    public abstract String getUpFrameSql(String table, String tid, String oldFrame, String newFrame);

    /**
     * 创建表
     *
     * @param dao   Dao接口实例
     * @param table 表名
     */
    public abstract void createTable(Dao dao, String table);


    /**
     * 获取多字段模糊查询的sql
     *
     * @param field 字段名
     * @param key   查询关键词
     * @return sql
     */
    public String getLikeFilter(String field, String key) {
        return field + " LIKE '%" + quoteLiteral(key) + "%'";
    }

    /**
     * 获取日期过滤条件
     *
     * @param strDTBegin 开始日期
     * @param strDTEnd   结束日期
     * @param fieldName  字段名
     * @param fieldType  字段类型
     * @return 时间过滤条件
     */
    public String getDTFilter(String strDTBegin, String strDTEnd, String fieldName, int fieldType) {
        StringBuilder sb = new StringBuilder();
        if (!"".equals(strDTBegin))
            sb.append(" AND ").append(fieldName).append(">='").append(quoteLiteral(strDTBegin)).append("'");
        if (!"".equals(strDTEnd))
            sb.append(" AND ").append(fieldName).append("<='").append(quoteLiteral(strDTEnd)).append("'");
        return sb.toString();
    }

    private static String quoteLiteral(String s) {
        return s == null ? null : s.replace("'", "''");
    }

}
