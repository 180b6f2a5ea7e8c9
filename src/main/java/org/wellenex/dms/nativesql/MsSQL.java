/*
 * Generates SQL Server SQL for the same frame-path table as the other dialects. The
 * prefix-swapping UPDATE is built with '+' concatenation and RIGHT. The DDL is split into a CREATE
 * followed by an ALTER that adds the defaults and the key. Like its siblings, it is created by
 * Nativesql.getInstance through reflection and keeps the inherited LIKE and date filters.
 */
package org.wellenex.dms.nativesql;

import org.wellenex.core.Dao;

class MsSQL extends Nativesql {
    /**
     * 返回上升一级的update SQL
     * 如上升一级:
     * UPDATE T_SG001 SET frame='05.' + RIGHT(frame,LEN(frame)-3) WHERE frame LIKE '01.02.%'
     * @param table 表名
     * @param tid 父id
     * @param oldFrame 原frame
     * @param newFrame frame前缀
     * @return sql 字符串
     */
    public String getUpFrameSql(String table,String tid,String oldFrame,String newFrame){
        StringBuilder sb = new StringBuilder();
        // RIGHT(frame, LEN(frame)-n), with n = oldFrame.length(), keeps everything after the old
        // prefix. Example: oldFrame "03.", tid "11", newFrame "07." and a frame '03.11.04.' of
        // length 9 give RIGHT(frame,6) = '11.04.', so the row becomes '07.11.04.'. The WHERE
        // pattern makes every matched frame longer than oldFrame, so the length argument stays
        // positive.
        sb.append("UPDATE ").append(table)
                .append(" SET frame='").append(newFrame)
                .append("' + RIGHT(frame,LEN(frame)-").append(oldFrame.length()).append(")")
                .append(" WHERE frame LIKE '").append(oldFrame).append(tid).append(".%'");
        return sb.toString();
    }
    public void createTable(Dao dao, String table){
        StringBuilder sb = new StringBuilder();
        // Every column is declared here without a default. The t-columns use Unicode types
        // (nvarchar, and ntext for t15) under a case-insensitive collation. Until the ALTER below
        // runs, inserts must supply isc, sort, dt1, dt2, hits and owner.
        sb.append("CREATE TABLE [").append(table).append("] (").append("\n")
                .append("\t[t0] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NOT NULL ,").append("\n")
                .append("\t[id] [char] (10) COLLATE Chinese_PRC_CI_AS NOT NULL ,").append("\n")
                .append("\t[tid] [char] (10) COLLATE Chinese_PRC_CI_AS NOT NULL ,").append("\n")
                .append("\t[frame] [varchar] (255) COLLATE Chinese_PRC_CI_AS NOT NULL ,").append("\n")
                .append("\t[isc] [bit] NOT NULL ,").append("\n")
                .append("\t[sort] [int] NOT NULL ,").append("\n")
                .append("\t[dt1] [datetime] NOT NULL ,").append("\n")
                .append("\t[dt2] [datetime] NOT NULL ,").append("\n")
                .append("\t[hits] [int] NOT NULL ,").append("\n")
                .append("\t[owner] [char] (10) COLLATE Chinese_PRC_CI_AS NOT NULL ,").append("\n")
                .append("\t[t1] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t2] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t3] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t4] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t5] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t6] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t7] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t8] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t9] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t10] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t11] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t12] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t13] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t14] [nvarchar] (128) COLLATE Chinese_PRC_CI_AS NULL ,").append("\n")
                .append("\t[t15] [ntext] COLLATE Chinese_PRC_CI_AS NULL ").append("\n")
                .append(") ON [PRIMARY] TEXTIMAGE_ON [PRIMARY]").append("\n");
        dao.exec(sb.toString());
        sb = new StringBuilder();
        // Defaults and the clustered primary key on id are added here, so this must run after the
        // CREATE. Constraint names are built from the table name; for example, table T_X gets
        // DF_T_X_isc and PK_T_X, which keeps them distinct across tables.
        sb.append("ALTER TABLE ").append(table).append(" ADD ").append("\n")
                .append("\tCONSTRAINT [DF_").append(table).append("_isc] DEFAULT (0) FOR [isc],").append("\n")
                .append("\tCONSTRAINT [DF_").append(table).append("_sort] DEFAULT (100) FOR [sort],").append("\n")
                .append("\tCONSTRAINT [DF_").append(table).append("_dt1] DEFAULT ('1970-1-1 0:0:27') FOR [dt1],").append("\n")
                .append("\tCONSTRAINT [DF_").append(table).append("_dt2] DEFAULT ('1970-1-1 0:0:27') FOR [dt2],").append("\n")
                .append("\tCONSTRAINT [DF_").append(table).append("_hits] DEFAULT (0) FOR [hits],").append("\n")
                .append("\tCONSTRAINT [DF_").append(table).append("_owner] DEFAULT (0) FOR [owner],").append("\n")
                .append("\tCONSTRAINT [PK_").append(table).append("] PRIMARY KEY  CLUSTERED ").append("\n")
                .append("\t(").append("\n")
                .append("\t\t[id]").append("\n")
                .append("\t)  ON [PRIMARY] ").append("\n");
        // The second statement runs only after the first exec call has returned.
        dao.exec(sb.toString());
    }
}
