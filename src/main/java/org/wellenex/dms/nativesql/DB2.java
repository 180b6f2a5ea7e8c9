/*
 * Generates DB2 SQL for a table keyed by id whose frame column holds dot-separated paths: an
 * UPDATE that swaps a frame prefix, and the DDL that creates the table. Nativesql.getInstance
 * builds this class by reflection from the "db2" mapping, caches one instance per type string and
 * relies on the implicit no-argument constructor. getLikeFilter and getDTFilter are inherited
 * unchanged.
 */
package org.wellenex.dms.nativesql;

import org.wellenex.core.Dao;

class DB2 extends Nativesql {
    /**
     * 返回上升一级的update SQL
     * 如上升一级:
     * UPDATE T_SG001 SET frame=CONCAT('05.' , SUBSTR(frame,4)) WHERE frame LIKE '01.02.%'
     * @param table 表名
     * @param tid 父id
     * @param oldFrame 原frame
     * @param newFrame frame前缀
     * @return sql 字符串
     */
    public String getUpFrameSql(String table,String tid,String oldFrame,String newFrame){
        StringBuilder sb = new StringBuilder();
        // SUBSTR counts from 1, so starting at oldFrame.length()+1 keeps all text after the old
        // prefix. Example: oldFrame "03.", tid "11", newFrame "07." give SUBSTR(frame,4) and LIKE
        // '03.11.%', so a frame '03.11.04.' becomes '07.' + '11.04.' = '07.11.04.'. Only frames
        // that start with oldFrame, then tid, then a dot are rewritten.
        sb.append("UPDATE ").append(table)
                .append(" SET frame=")
                .append("CONCAT('").append(newFrame)
                .append("' , SUBSTR(frame,").append(oldFrame.length() + 1).append("))")
                .append(" WHERE frame LIKE '").append(oldFrame).append(tid).append(".%'");
        return sb.toString();
    }
    
    public void createTable(Dao dao, String table){
        StringBuilder sb = new StringBuilder();
        // DT1 and DT2 are NOT NULL without a default, so every insert must set them. The IN clause
        // places the table in a named tablespace, which has to exist for the CREATE to succeed.
        sb.append("CREATE TABLE ").append(table).append(" (").append("\n")
                .append("T0 VARCHAR(128) NOT NULL ,").append("\n")
                .append("ID CHAR(10) NOT NULL ,").append("\n")
                .append("TID CHAR(10) NOT NULL ,").append("\n")
                .append("FRAME VARCHAR(255) NOT NULL ,").append("\n")
                .append("ISC SMALLINT NOT NULL WITH DEFAULT 0 ,").append("\n")
                .append("SORT INTEGER NOT NULL WITH DEFAULT 100 ,").append("\n")
                .append("DT1 TIMESTAMP NOT NULL ,").append("\n")
                .append("DT2 TIMESTAMP NOT NULL ,").append("\n")
                .append("HITS INTEGER NOT NULL WITH DEFAULT 0 ,").append("\n")
                .append("OWNER CHAR(10) NOT NULL WITH DEFAULT 0 ,").append("\n")
                .append("T1 VARCHAR(128) NULL ,").append("\n")
                .append("T2 VARCHAR(128) NULL ,").append("\n")
                .append("T3 VARCHAR(128) NULL ,").append("\n")
                .append("T4 VARCHAR(128) NULL ,").append("\n")
                .append("T5 VARCHAR(128) NULL ,").append("\n")
                .append("T6 VARCHAR(128) NULL ,").append("\n")
                .append("T7 VARCHAR(128) NULL ,").append("\n")
                .append("T8 VARCHAR(128) NULL ,").append("\n")
                .append("T9 VARCHAR(128) NULL ,").append("\n")
                .append("T10 VARCHAR(128) NULL ,").append("\n")
                .append("T11 VARCHAR(128) NULL ,").append("\n")
                .append("T12 VARCHAR(128) NULL ,").append("\n")
                .append("T13 VARCHAR(128) NULL ,").append("\n")
                .append("T14 VARCHAR(128) NULL ,").append("\n")
                .append("T15 CLOB(3096000) LOGGED NOT COMPACT").append("\n")
                .append(") IN \"JDIY_CLOB\"");
        dao.exec(sb.toString());
        sb = new StringBuilder();
        // The primary key is added by a separate statement, so this must run after the CREATE
        // above has made the table.
        sb.append("ALTER TABLE ").append(table)
                .append(" ADD CONSTRAINT \"CC_").append(System.currentTimeMillis()).append("\" PRIMARY KEY (\"ID\")");//时间戳为constraint名称(重复依靠时间戳判断)
        dao.exec(sb.toString());
    }

}
