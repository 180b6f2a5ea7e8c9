/*
 * Generates MySQL SQL for the frame-path table. It overrides both filters so that string literals
 * are escaped for MySQL, where a backslash inside quotes acts as an escape character.
 * Nativesql.getInstance builds this class by reflection from the "mysql" mapping and caches it.
 */
package org.wellenex.dms.nativesql;

import org.wellenex.core.Dao;

class MySQL extends Nativesql {
    /**
     * 返回上升一级的update SQL
     * 如上升一级:
     * UPDATE T_SG001 SET frame=CONCAT('05.' , RIGHT(frame,LENGTH(frame)-3)) WHERE frame LIKE '01.02.%'
     *
     * @param table    表名
     * @param tid      父id
     * @param oldFrame 原frame
     * @param newFrame frame前缀
     * @return sql 字符串
     */
    public String getUpFrameSql(String table, String tid, String oldFrame, String newFrame) {
        StringBuilder sb = new StringBuilder();
        // LENGTH counts bytes, which equals characters here because the frame column is created
        // with the ascii character set. RIGHT(frame, LENGTH(frame)-n) then keeps the text after
        // the n-character old prefix. Example: '03.11.04.' (9 bytes) with oldFrame "03." keeps 6
        // characters, '11.04.', and CONCAT yields '07.11.04.' for newFrame "07.".
        sb.append("UPDATE ").append(table)
                .append(" SET frame=").append("CONCAT('").append(newFrame)
                .append("' , RIGHT(frame,LENGTH(frame)-").append(oldFrame.length()).append(")) ")
                .append("WHERE frame LIKE '").append(oldFrame).append(tid).append(".%'");
        return sb.toString();
    }

    public void createTable(Dao dao, String table) {
        StringBuilder sb = new StringBuilder();
        // Besides the primary key on id, tid and sort get their own indexes. id, tid, frame and
        // owner use ascii, while the other text columns take the table's utf8 default. t0, id, tid
        // and frame have no default and must be given on insert.
        sb.append("CREATE TABLE ").append(table).append(" (").append("\n")
                .append("        `t0` varchar(128) NOT NULL,").append("\n")
                .append("        `id` char(10) character set ascii NOT NULL,").append("\n")
                .append("        `tid` char(10) character set ascii NOT NULL,").append("\n")
                .append("        `frame` varchar(255) character set ascii NOT NULL,").append("\n")
                .append("        `isc` bit(1) NOT NULL default 0,").append("\n")
                .append("        `sort` int(11) unsigned NOT NULL default '100',").append("\n")
                .append("        `dt1` datetime NOT NULL default '1900-01-01 00:00:27',").append("\n")
                .append("        `dt2` datetime NOT NULL default '1900-01-01 00:00:27',").append("\n")
                .append("        `hits` int(11) unsigned NOT NULL default '0',").append("\n")
                .append("        `owner` char(10) character set ascii NOT NULL default '0',").append("\n")
                .append("        `t1` varchar(128) default NULL,").append("\n")
                .append("        `t2` varchar(128) default NULL,").append("\n")
                .append("        `t3` varchar(128) default NULL,").append("\n")
                .append("        `t4` varchar(128) default NULL,").append("\n")
                .append("        `t5` varchar(128) default NULL,").append("\n")
                .append("        `t6` varchar(128) default NULL,").append("\n")
                .append("        `t7` varchar(128) default NULL,").append("\n")
                .append("        `t8` varchar(128) default NULL,").append("\n")
                .append("        `t9` varchar(128) default NULL,").append("\n")
                .append("        `t10` varchar(128) default NULL,").append("\n")
                .append("        `t11` varchar(128) default NULL,").append("\n")
                .append("        `t12` varchar(128) default NULL,").append("\n")
                .append("        `t13` varchar(128) default NULL,").append("\n")
                .append("        `t14` varchar(128) default NULL,").append("\n")
                .append("        `t15` mediumtext,").append("\n")
                .append("        PRIMARY KEY (`id`),").append("\n")
                .append("        KEY `tid` (`tid`),").append("\n")
                .append("        KEY `sort` (`sort`)").append("\n")
                .append("        ) ENGINE=MyISAM DEFAULT CHARSET=utf8");
        dao.exec(sb.toString());
    }

    @Override
    public String getLikeFilter(String field, String key) {
        // Overridden because Nativesql's quoteLiteral is private and doubles only quotes, while
        // this class's version also doubles backslashes. Example: key it's gives field LIKE
        // '%it''s%'.
        return field + " LIKE '%" + quoteLiteral(key) + "%'";
    }

    @Override
    public String getDTFilter(String strDTBegin, String strDTEnd, String fieldName, int fieldType) {
        StringBuilder sb = new StringBuilder();
        // Only an empty string skips a bound. Each present bound adds a clause beginning with "
        // AND ", so the result is appended after an existing condition. fieldType is not
        // consulted.
        if (!"".equals(strDTBegin))
            sb.append(" AND ").append(fieldName).append(">='").append(quoteLiteral(strDTBegin)).append("'");
        if (!"".equals(strDTEnd))
            sb.append(" AND ").append(fieldName).append("<='").append(quoteLiteral(strDTEnd)).append("'");
        // When both bounds are empty, the result is an empty string and adds no condition.
        return sb.toString();
    }

    private static String quoteLiteral(String s) {
        // Example: a\b'c becomes a\\b''c, which MySQL reads back as the original text inside
        // single quotes.
        return s == null ? null : s.replace("\\", "\\\\").replace("'", "''");
    }
}
