package org.wellenex.core;

import static org.junit.Assert.*;

import java.sql.Types;
import java.util.Date;

import org.junit.Test;
import org.wellenex.dms.nativesql.Nativesql;

/**
 * Each database engine through ContextImpl's Dao, and its Nativesql. MySQL runs on MariaDB and PostgreSQL on
 * PostgreSQL (host, port, user and password from the system properties db.*); Oracle, MsSQL and DB2 run on H2 in
 * their compatibility modes.
 */
public class EngineTest {
    private static final String HOST = System.getProperty("db.host", "127.0.0.1");
    private static final String TABLE = "jdiy_it";

    @Test
    public void mysqlOnMariaDb() throws Exception {
        run("mysql", "jdbc:mysql://" + HOST + ":" + System.getProperty("db.mysql.port", "3306") + "/test",
                System.getProperty("db.mysql.user", "root"), System.getProperty("db.mysql.password", ""), "", true, true, true);
    }

    @Test
    public void postgresql() throws Exception {
        run("postgresql", "jdbc:postgresql://" + HOST + ":" + System.getProperty("db.pg.port", "5432") + "/test",
                System.getProperty("db.pg.user", "postgres"), System.getProperty("db.pg.password", ""), "", true, true, true);
    }

    @Test
    public void oracleOnH2() throws Exception {
        ContextImpl ctx = run("oracle", "jdbc:h2:mem:ora;MODE=Oracle;DB_CLOSE_DELAY=-1", "", "", "org.h2.Driver", false, true, false);
        // H2 names the derived tables of the paging SQL, which Oracle's driver leaves unnamed, so the Dao cannot take
        // the table from it there: the paging SQL runs as a plain query
        Args a = page2();
        Rs[] page = ctx.getDao().ls(ctx.getConnPools().get("db").getEngine().getPageBreakSql(a, a.getFilter(), 2), 0, 1).getItems();
        assertEquals(2, page.length);
        assertEquals("20", page[0].get("qty"));
        assertEquals("it00000001", page[1].get("id"));
    }

    @Test
    public void mssqlOnH2() throws Exception {
        try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:h2:mem:ms;MODE=MSSQLServer;DB_CLOSE_DELAY=-1");
                java.sql.Statement s = c.createStatement()) {
            // H2 lacks SQL Server's IDENT_CURRENT, which the MsSQL engine asks after an insert
            s.execute("CREATE ALIAS IF NOT EXISTS IDENT_CURRENT FOR 'org.wellenex.core.EngineTest.identCurrent'");
        }
        run("mssql", "jdbc:h2:mem:ms;MODE=MSSQLServer;DB_CLOSE_DELAY=-1", "", "", "org.h2.Driver", true, false, true);
    }

    @Test
    public void db2OnH2() throws Exception {
        ContextImpl ctx = run("db2", "jdbc:h2:mem:db2;MODE=DB2;DB_CLOSE_DELAY=-1", "", "", "org.h2.Driver", false, false, false);
        Args a = page2();
        assertEquals("SELECT * FROM (SELECT rownumber() OVER( ORDER BY qty DESC) AS ROW_NUM_FOR_PAGE_BREAK, id,qty FROM "
                + "jdiy_it WHERE qty>0 ORDER BY qty DESC) AS a WHERE a.ROW_NUM_FOR_PAGE_BREAK >2 AND a.ROW_NUM_FOR_PAGE_BREAK<=4",
                ctx.getConnPools().get("db").getEngine()
                        .getPageBreakSql(a, a.getFilter(), 2));
    }

    /**
     * @param paged whether the engine's paging SQL runs here (DB2's rownumber() does not run on H2)
     * @param ddl   whether Nativesql.createTable's DDL runs here
     * @param rsByArgs whether rs(Args) runs here (its one-row SQL is paging SQL)
     */
    private ContextImpl run(String type, String url, String uid, String pwd, String driver, boolean paged, boolean ddl,
            boolean rsByArgs)
            throws Exception {
        ContextImpl ctx = TestDb.context(TestDb.newRoot(), "<databases>" + TestDb.database("db", type, url,
                "<driver>" + driver + "</driver><uid>" + uid + "</uid><pwd>" + pwd + "</pwd>") + "</databases>");
        Dao dao = ctx.getDao();
        dao.exec("DROP TABLE IF EXISTS " + TABLE);
        dao.exec("CREATE TABLE " + TABLE + " (id CHAR(10) NOT NULL PRIMARY KEY, name VARCHAR(50), qty INTEGER,"
                + " made TIMESTAMP NULL, frame VARCHAR(255))");
        for (int i = 1; i <= 5; i++)
            dao.save(new Rs(TABLE).set("id", "it0000000" + i).set("name", "n" + i).set("qty", i * 10)
                    .set("made", date("2024-01-0" + i + " 08:00:00")).set("frame", i < 4 ? ".a.b." : ".a."));

        Args a = paged ? page2() : new Args(TABLE, "qty>0 ORDER BY qty DESC", "id,qty");
        Rs[] page = dao.ls(a).getItems();
        assertEquals(paged ? 2 : 5, page.length);
        assertEquals(paged ? "30" : "50", page[0].get("qty"));
        assertEquals(paged ? "it00000002" : "it00000004", page[1].get("ID"));
        assertEquals(3, dao.len(new Args(TABLE, "qty>=30 ORDER BY qty")));

        Rs r = rsByArgs ? dao.rs(new Args(TABLE, "id='it00000003'")) : dao.rs("SELECT * FROM " + TABLE + " WHERE id='it00000003'");
        assertEquals("n3", r.get("name"));
        assertEquals("2024-01-03 08:00:00", r.getDate("made", "yyyy-MM-dd HH:mm:ss"));
        r.set("name", "renamed");
        dao.save(r);
        assertEquals("renamed", dao.rs("SELECT name FROM " + TABLE + " WHERE id='it00000003'").get("name"));
        assertEquals(1, dao.del(r));
        assertEquals(4, dao.len(new Args(TABLE)));

        dao.transBegin();
        dao.exec("DELETE FROM " + TABLE);
        dao.transRollBack();
        assertEquals(4, dao.len(new Args(TABLE)));

        Nativesql ns = Nativesql.getInstance(type);
        assertEquals(1, dao.len(new Args(TABLE, ns.getLikeFilter("name", "n2"))));
        assertEquals(2, dao.len(new Args(TABLE, "1=1" + ns.getDTFilter("2024-01-02 00:00:00", "2024-01-04 12:00:00", "made", Types.TIMESTAMP))));
        assertEquals(2, dao.exec(ns.getUpFrameSql(TABLE, "b", ".a.", ".c.")));
        assertEquals(2, dao.len(new Args(TABLE, "frame='.c.b.'")));
        assertEquals(2, dao.len(new Args(TABLE, "frame='.a.'")));

        if (ddl) {
            String tree = TABLE + "_tree";
            dao.exec("DROP TABLE IF EXISTS " + tree);
            ns.createTable(dao, tree);
            Date now = new Date();
            dao.save(new Rs(tree).set("id", "tr00000001").set("tid", "0000000000").set("frame", ".").set("isc", 1)
                    .set("t0", "node").set("dt1", now).set("dt2", now).set("owner", "0"));
            assertEquals("node", dao.rs("SELECT * FROM " + tree + " WHERE id='tr00000001'").get("t0"));
            dao.exec("DROP TABLE " + tree);
        }
        ctx.release();
        return ctx;
    }

    /** Page 2, two rows a page, of the rows sorted by qty descending. */
    private static Args page2() {
        Args a = new Args(TABLE, "qty>0 ORDER BY qty DESC", "id,qty");
        a.setPageSize(2);
        a.setAbsPage(2);
        return a;
    }

    /** IDENT_CURRENT(table) for H2: the largest value of the table's identity column, null without one. */
    public static Long identCurrent(java.sql.Connection c, String table) throws java.sql.SQLException {
        try (java.sql.ResultSet r = c.createStatement().executeQuery("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
                + " WHERE IS_IDENTITY='YES' AND UPPER(TABLE_NAME)=UPPER('" + table.replace("'", "''") + "')")) {
            if (!r.next())
                return null;
            try (java.sql.ResultSet m = c.createStatement().executeQuery("SELECT MAX(" + r.getString(1) + ") FROM " + table)) {
                m.next();
                return (Long) m.getObject(1, Long.class);
            }
        }
    }

    private static Date date(String s) {
        return org.wellenex.core.convert.Converter.newInstance(s).convertToDate();
    }
}
