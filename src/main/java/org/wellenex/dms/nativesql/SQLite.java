/*
 * Generates SQLite SQL for the frame-path table and overrides getDTFilter to compare values
 * through datetime(). getLikeFilter comes from Nativesql. Like the other dialects, it is created
 * and cached by Nativesql.getInstance.
 */
package org.wellenex.dms.nativesql;

import org.wellenex.core.Dao;

class SQLite extends Nativesql {

    /**
     * 返回上升一级的update SQL
     * 如上升一级:
     * UPDATE T_01 SET frame= '01.'||substr(frame,3+1) WHERE frame LIKE '01.02.%'
     * @param table 表名
     * @param tid 父id
     * @param oldFrame 原frame
     * @param newFrame frame前缀
     * @return sql 字符串
     */
    public String getUpFrameSql(String table,String tid,String oldFrame,String newFrame){
        StringBuilder sb = new StringBuilder();
        // SQLite concatenates with || and its SUBSTR is 1-based, so a start of oldFrame.length()+1
        // drops exactly the old prefix. Example: oldFrame "03.", tid "11", newFrame "07." give
        // SUBSTR(frame,4), turning '03.11.04.' into '07.11.04.'.
        sb.append("UPDATE ").append(table)
                .append(" SET frame='").append(newFrame)
                .append("'||SUBSTR(frame,").append(oldFrame.length()+1).append(")")
                .append(" WHERE frame LIKE '").append(oldFrame).append(tid).append(".%'");
        return sb.toString();
    }

    public void createTable(Dao dao, String table){
        StringBuilder sb = new StringBuilder();
        // SQLite does not enforce declared lengths, so no sizes are given. The primary key is
        // inline on id, tid may be null, and sort defaults to 0 here rather than 100. t0, frame,
        // isc, dt1 and dt2 have no default and must be supplied.
        sb.append("CREATE TABLE ").append(table).append(" (").append("\n")
                .append("t0  VARCHAR NOT NULL,").append("\n")
                .append("id  CHAR PRIMARY KEY ,").append("\n")
                .append("tid  CHAR,").append("\n")
                .append("frame  VARCHAR NOT NULL,").append("\n")
                .append("isc  INTEGER NOT NULL,").append("\n")
                .append("sort  INTEGER NOT NULL default 0,").append("\n")
                .append("dt1  TIMESTAMP NOT NULL,").append("\n")
                .append("dt2  TIMESTAMP NOT NULL,").append("\n")
                .append("hits  INTEGER NOT NULL default 0,").append("\n")
                .append("owner  CHAR NOT NULL default 0,").append("\n")
                .append("t1  TEXT DEFAULT NULL,").append("\n")
                .append("t2  TEXT DEFAULT NULL,").append("\n")
                .append("t3  TEXT DEFAULT NULL,").append("\n")
                .append("t4  TEXT DEFAULT NULL,").append("\n")
                .append("t5  TEXT DEFAULT NULL,").append("\n")
                .append("t6  TEXT DEFAULT NULL,").append("\n")
                .append("t7  TEXT DEFAULT NULL,").append("\n")
                .append("t8  TEXT DEFAULT NULL,").append("\n")
                .append("t9  TEXT DEFAULT NULL,").append("\n")
                .append("t10  TEXT DEFAULT NULL,").append("\n")
                .append("t11  TEXT DEFAULT NULL,").append("\n")
                .append("t12  TEXT DEFAULT NULL,").append("\n")
                .append("t13  TEXT DEFAULT NULL,").append("\n")
                .append("t14  TEXT DEFAULT NULL,").append("\n")
                .append("t15  MEDIUMTEXT").append("\n")
                .append(")");
        dao.exec(sb.toString());
    }

    /**
     * SQLite keeps dates as text, where "2026-01-02" sorts before "2026-01-02 00:00:00", so both sides are compared
     * through datetime().
     */
    @Override
    public String getDTFilter(String strDTBegin, String strDTEnd, String fieldName, int fieldType) {
        StringBuilder sb = new StringBuilder();
        // Quotes are doubled inline because this class has no quoteLiteral. A value that
        // datetime() cannot parse becomes NULL, so the comparison excludes the row.
        if (!"".equals(strDTBegin))
            sb.append(" AND datetime(").append(fieldName).append(")>=datetime('").append(strDTBegin.replace("'", "''")).append("')");
        if (!"".equals(strDTEnd))
            sb.append(" AND datetime(").append(fieldName).append(")<=datetime('").append(strDTEnd.replace("'", "''")).append("')");
        // Empty bounds are skipped, so two empty strings give an empty filter.
        return sb.toString();
    }
}
