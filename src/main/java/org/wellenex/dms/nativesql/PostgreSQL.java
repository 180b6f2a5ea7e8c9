/*
 * Generates PostgreSQL SQL for the frame-path table, using || and SUBSTRING ... FROM for the
 * prefix UPDATE. It overrides getLikeFilter to match without regard to case, and inherits
 * getDTFilter from Nativesql. It is instantiated by Nativesql.getInstance through reflection.
 */
package org.wellenex.dms.nativesql;

import org.wellenex.core.Dao;

class PostgreSQL extends Nativesql {
    /**
     * 返回上升一级的update SQL
     * 如上升一级:
     * UPDATE T_SG001 SET frame='05.' || SUBSTRING(frame FROM 4) WHERE frame LIKE '01.02.%'
     * @param table 表名
     * @param tid 父id
     * @param oldFrame 原frame
     * @param newFrame frame前缀
     * @return sql 字符串
     */
    public String getUpFrameSql(String table,String tid,String oldFrame,String newFrame){
        StringBuilder sb = new StringBuilder();
        // SUBSTRING(frame FROM k) is 1-based, so k = oldFrame.length()+1 keeps the text after the
        // prefix. Example: oldFrame "03.", tid "11", newFrame "07." give FROM 4 and LIKE
        // '03.11.%', turning '03.11.04.' into '07.11.04.'.
        sb.append("UPDATE ").append(table)
                .append(" SET frame='").append(newFrame)
                .append("' || SUBSTRING(frame FROM ").append(oldFrame.length()+1).append(")")
                .append(" WHERE frame LIKE '").append(oldFrame).append(tid).append(".%'");
        return sb.toString();
    }
    
    public void createTable(Dao dao, String table){
        StringBuilder sb = new StringBuilder();
        // dt1 and dt2 default to a fixed timestamp without time zone, and the numeric columns
        // default to 0 or 100. This leaves t0, id, tid and frame as the only columns that must be
        // given on insert. The primary key is declared inside the CREATE.
        sb.append("CREATE TABLE ").append(table).append(" (").append("\n")
                .append("  t0 varchar(128) NOT NULL,").append("\n")
                .append("  id char(10) NOT NULL,").append("\n")
                .append("  tid char(10) NOT NULL,").append("\n")
                .append("  frame varchar(255) NOT NULL,").append("\n")
                .append("  isc INT2 NOT NULL DEFAULT 0,").append("\n")
                .append("  sort INT4 NOT NULL DEFAULT 100,").append("\n")
                .append("  dt1 TIMESTAMP(6) NOT NULL DEFAULT '1900-01-01 00:00:27'::timestamp without time zone,").append("\n")
                .append("  dt2 TIMESTAMP(6) NOT NULL DEFAULT '1900-01-01 00:00:27'::timestamp without time zone,").append("\n")
                .append("  hits INT4 NOT NULL DEFAULT '0',").append("\n")
                .append("  owner char(10) NOT NULL DEFAULT '0',").append("\n")
                .append("  t1 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t2 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t3 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t4 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t5 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t6 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t7 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t8 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t9 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t10 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t11 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t12 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t13 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t14 varchar(128) DEFAULT NULL,").append("\n")
                .append("  t15 text,").append("\n")
                .append("  PRIMARY KEY (id)").append("\n")
                .append(")");
        dao.exec(sb.toString());
    }
    
    @Override
    public String getLikeFilter(String field, String key) {
        // ILIKE is PostgreSQL's case-insensitive LIKE, so key abc also matches ABC. Quotes are
        // doubled by this class's own quoteLiteral, since the superclass's is private.
        return field + " ILIKE '%" + quoteLiteral(key) + "%'";
    }

    private static String quoteLiteral(String s) {
        // Example: it's becomes it''s; backslashes are left as they are.
        return s == null ? null : s.replace("'", "''");
    }
}
