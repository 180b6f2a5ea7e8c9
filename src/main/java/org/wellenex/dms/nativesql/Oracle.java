/*
 * Generates Oracle SQL for the frame-path table. It overrides getDTFilter so that date-typed
 * columns are compared through to_date rather than as plain strings. The prefix UPDATE uses the
 * same CONCAT/SUBSTR form as DB2, the table is created in one statement, and getLikeFilter is
 * inherited.
 */
package org.wellenex.dms.nativesql;

import java.sql.Types;
import java.text.SimpleDateFormat;

import org.wellenex.core.Dao;
import org.wellenex.core.convert.Converter;

class Oracle extends Nativesql {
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
        // SUBSTR is 1-based and CONCAT takes two arguments. With oldFrame "03.", the start is 4,
        // so '03.11.04.' becomes CONCAT('07.', '11.04.') = '07.11.04.' for newFrame "07.".
        sb.append("UPDATE ").append(table)
                .append(" SET frame=")
                .append("CONCAT('").append(newFrame)
                .append("' , SUBSTR(frame,").append(oldFrame.length() + 1).append("))")
                .append(" WHERE frame LIKE '").append(oldFrame).append(tid).append(".%'");
        return sb.toString();
    }

    public void createTable(Dao dao, String table){
        StringBuilder sb = new StringBuilder();
        // The primary key is declared inline on ID, so no separate ALTER is needed. DT1 and DT2
        // default to sysdate, while T0, ID, TID and FRAME have no default and must be supplied.
        sb.append("CREATE TABLE ").append(table).append(" (").append("\n")
                .append("T0 VARCHAR2(128 BYTE) NOT NULL ,").append("\n")
                .append("ID CHAR(10 BYTE) primary key NOT NULL ,").append("\n")
                .append("TID CHAR(10 BYTE) NOT NULL ,").append("\n")
                .append("FRAME VARCHAR2(255 BYTE) NOT NULL ,").append("\n")
                .append("ISC NUMBER(22) DEFAULT '0'  NOT NULL ,").append("\n")
                .append("SORT NUMBER(22) DEFAULT '100'  NOT NULL ,").append("\n")
                .append("DT1 DATE default sysdate NOT NULL ,").append("\n")
                .append("DT2 DATE default sysdate NOT NULL ,").append("\n")
                .append("HITS NUMBER(22) DEFAULT '0'  NOT NULL ,").append("\n")
                .append("OWNER VARCHAR2(10 BYTE) DEFAULT '0'  NOT NULL ,").append("\n")
                .append("T1 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T2 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T3 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T4 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T5 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T6 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T7 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T8 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T9 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T10 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T11 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T12 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T13 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T14 VARCHAR2(128 BYTE) NULL ,").append("\n")
                .append("T15 CLOB NULL ").append("\n")
                .append(")");
        dao.exec(sb.toString());
    }
    @Override
    public String getDTFilter(String strDTBegin, String strDTEnd, String fieldName, int fieldType) {
        StringBuilder sb = new StringBuilder();
        // fieldType holds a java.sql.Types code. Only TIMESTAMP, TIME and DATE take the to_date
        // path; any other code falls through to a quoted string comparison.
        if(fieldType==Types.TIMESTAMP||fieldType==Types.TIME||fieldType==Types.DATE) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            if (!"".equals(strDTBegin)){
                // The input is parsed by Converter and reformatted, so the literal placed in the
                // SQL is produced by SimpleDateFormat rather than copied from the caller, and it
                // needs no quote escaping.
                strDTBegin = sdf.format(Converter.newInstance(strDTBegin).convertToDate());
                // The to_date mask must mirror the Java pattern: hh24:mi:ss corresponds to
                // HH:mm:ss with 24-hour hours. Changing one without the other breaks the parse.
                sb.append(" AND ").append(fieldName).append(">=to_date('").append(strDTBegin).append("','yyyy-mm-dd hh24:mi:ss')");
            }
            if (!"".equals(strDTEnd)){
                strDTEnd = sdf.format(Converter.newInstance(strDTEnd).convertToDate());
                sb.append(" AND ").append(fieldName).append("<=to_date('").append(strDTEnd).append("','yyyy-mm-dd hh24:mi:ss')");
            }
        }else {
            // Non-date columns get the same quoted comparison as the superclass default, using
            // this class's own quoteLiteral because the superclass's is private.
            if (!"".equals(strDTBegin))
                sb.append(" AND ").append(fieldName).append(">='").append(quoteLiteral(strDTBegin)).append("'");
            if (!"".equals(strDTEnd))
                sb.append(" AND ").append(fieldName).append("<='").append(quoteLiteral(strDTEnd)).append("'");
        }
        return sb.toString();
    }

    private static String quoteLiteral(String s) {
        return s == null ? null : s.replace("'", "''");
    }
}
