package org.wellenex.core;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Date;
import java.util.Properties;

import org.junit.Test;
import org.wellenex.dms.nativesql.Nativesql;

import stubs.StandInDriver;

/**
 * Each database engine through ContextImpl's Dao, and its Nativesql. MySQL runs on MariaDB and PostgreSQL on
 * PostgreSQL (host, port, user and password from the system properties db.*); Oracle, MsSQL and DB2 run on their
 * stand-in (stubs.StandInDriver: H2 in that server's mode).
 */
public class EngineTest {
    /**
     * The server host defaults to the loopback address unless db.host is given.
     */
    private static final String HOST = System.getProperty("db.host", "127.0.0.1");
    private static final String TABLE = "jdiy_it";
    private static final String STAND_IN = "stubs.StandInDriver";

    @Test
    public void mysqlOnMariaDb() throws Exception {
        run("mysql", "jdbc:mysql://" + HOST + ":" + System.getProperty("db.mysql.port", "3306") + "/test",
                System.getProperty("db.mysql.user", "root"), System.getProperty("db.mysql.password", ""), "", true);
    }

    @Test
    public void postgresql() throws Exception {
        run("postgresql", "jdbc:postgresql://" + HOST + ":" + System.getProperty("db.pg.port", "5432") + "/test",
                System.getProperty("db.pg.user", "postgres"), System.getProperty("db.pg.password", ""), "", true);
    }

    @Test
    public void oracleOnItsStandIn() throws Exception {
        // DB_CLOSE_DELAY=-1 keeps the in-memory database open after its last connection closes, so
        // separate connections see the same data.
        run("oracle", "jdbc:standin:oracle:mem:ora;DB_CLOSE_DELAY=-1", "", "", STAND_IN, true);
        console("oracle");
    }

    @Test
    public void mssqlOnItsStandIn() throws Exception {
        // MsSQL and DB2 pass false, so Nativesql.createTable is skipped for them.
        run("mssql", "jdbc:standin:mssql:mem:ms;DB_CLOSE_DELAY=-1", "", "", STAND_IN, false);
        console("mssql");
    }

    @Test
    public void db2OnItsStandIn() throws Exception {
        run("db2", "jdbc:standin:db2:mem:db2;DB_CLOSE_DELAY=-1", "", "", STAND_IN, false);
        console("db2");
    }

    /**
     * @param ddl whether Nativesql.createTable's DDL runs here
     */
    private void run(String type, String url, String uid, String pwd, String driver, boolean ddl) throws Exception {
        ContextImpl ctx = TestDb.context(TestDb.newRoot(), "<databases>" + TestDb.database("db", type, url,
                "<driver>" + driver + "</driver><uid>" + uid + "</uid><pwd>" + pwd + "</pwd>") + "</databases>");
        Dao dao = ctx.getDao();
        // Dropping first lets reruns against a persistent server start from an empty table.
        dao.exec("DROP TABLE IF EXISTS " + TABLE);
        dao.exec("CREATE TABLE " + TABLE + " (id CHAR(10) NOT NULL PRIMARY KEY, name VARCHAR(50), qty INTEGER,"
                + " made TIMESTAMP NULL, frame VARCHAR(255), flag BOOLEAN NULL)");
        // Even rows save flag as null and odd rows as an empty string. The check below finds only
        // 2 null rows (2 and 4), so the empty string is not stored as null. Rows 1 to 3 get frame
        // .a.b. and rows 4 and 5 get .a..
        for (int i = 1; i <= 5; i++)
            dao.save(new Rs(TABLE).set("id", "it0000000" + i).set("name", "n" + i).set("qty", i * 10)
                    .set("made", date("2024-01-0" + i + " 08:00:00")).set("frame", i < 4 ? ".a.b." : ".a.").set("flag", i % 2 == 0 ? null : ""));
        assertEquals(2, dao.len(new Args(TABLE, "flag IS NULL")));

        // qty DESC gives 50..10; page 2 of size 2 holds rows 3 and 2. Reading ID in upper case
        // checks name matching on each engine.
        Args a = new Args(TABLE, "qty>0 ORDER BY qty DESC", "id,qty");
        a.setPageSize(2);
        a.setAbsPage(2);
        Rs[] page = dao.ls(a).getItems();
        assertEquals(2, page.length);
        assertEquals("30", page[0].get("qty"));
        assertEquals("it00000002", page[1].get("ID"));
        assertEquals(3, dao.len(new Args(TABLE, "qty>=30 ORDER BY qty")));

        Rs r = dao.rs(new Args(TABLE, "id='it00000003'"));
        assertEquals("n3", r.get("name"));
        assertEquals("2024-01-03 08:00:00", r.getDate("made", "yyyy-MM-dd HH:mm:ss"));
        r.set("name", "renamed");
        dao.save(r);
        assertEquals("renamed", dao.rs("SELECT name FROM " + TABLE + " WHERE id='it00000003'").get("name"));
        // Row 3 is deleted, leaving rows 1, 2, 4 and 5.
        assertEquals(1, dao.del(r));
        assertEquals(4, dao.len(new Args(TABLE)));

        dao.transBegin();
        dao.exec("DELETE FROM " + TABLE);
        dao.transRollBack();
        assertEquals(4, dao.len(new Args(TABLE)));

        Nativesql ns = Nativesql.getInstance(type);
        assertEquals(1, dao.len(new Args(TABLE, ns.getLikeFilter("name", "n2"))));
        // The date filter is appended after 1=1. Row 3 is gone, so only rows 2 and 4 fall inside
        // the range.
        assertEquals(2, dao.len(new Args(TABLE, "1=1" + ns.getDTFilter("2024-01-02 00:00:00", "2024-01-04 12:00:00", "made", Types.TIMESTAMP))));
        // Of the remaining rows, 1 and 2 have .a.b. and become .c.b., while rows 4 and 5 keep .a.,
        // giving 2 and 2.
        assertEquals(2, dao.exec(ns.getUpFrameSql(TABLE, "b", ".a.", ".c.")));
        assertEquals(2, dao.len(new Args(TABLE, "frame='.c.b.'")));
        assertEquals(2, dao.len(new Args(TABLE, "frame='.a.'")));

        if (ddl) {
            String tree = TABLE + "_tree";
            dao.exec("DROP TABLE IF EXISTS " + tree);
            ns.createTable(dao, tree);
            Date now = new Date();
            // The saved columns are those the tree table created by createTable must accept.
            dao.save(new Rs(tree).set("id", "tr00000001").set("tid", "0000000000").set("frame", ".").set("isc", 1)
                    .set("t0", "node").set("dt1", now).set("dt2", now).set("owner", "0"));
            assertEquals("node", dao.rs("SELECT * FROM " + tree + " WHERE id='tr00000001'").get("t0"));
            dao.exec("DROP TABLE " + tree);
        }
        ctx.release();
    }

    /**
     * The console on the stand-in loaded with jdiy.sql: a record of the tree table and one of the custom table, added
     * and edited through their input forms, then searched by date ranges in their lists.
     */
    private void console(String type) throws Exception {
        // The type plus "web" names a separate in-memory database, so console data does not mix
        // with run's table.
        String url = "jdbc:standin:" + type + ":mem:" + type + "web;DB_CLOSE_DELAY=-1";
        // Blank entries from the seed script are skipped before execution.
        try (Connection c = new StandInDriver().connect(url, new Properties()); Statement s = c.createStatement()) {
            for (String q : WebApp.seed())
                if (!q.trim().isEmpty())
                    s.execute(q);
        }
        try (WebApp web = new WebApp(ConsoleTest.CONFIG.replace(TestDb.database("main", "sqlite", "{db}", ""),
                TestDb.database("main", type, url, "<driver>" + STAND_IN + "</driver>")))) {
            web.login("dev", "dev123");
            String article = "service@Input&mmId=M000000011&ctrl=ARTICLEIN&rid=A000000001&id=";
            // An empty id opens the add form. The second save of each record appends the id found
            // by query, so it edits the row just added.
            String book = "service@Input&mmId=M000000021&ctrl=BOOKIN0000&rid=&id=";
            web.save(web.page(article), "tid", "A000000002", "t0", "added", "t2", "2026-03-05");
            web.save(web.page(article + one(url, "SELECT id FROM jd_article WHERE t0='added'")), "tid", "A000000002", "t0", "edited");
            web.save(web.page(book), "title", "added", "pubdate", "2026-02-03");
            web.save(web.page(book + one(url, "SELECT bid FROM jd_book WHERE title='added'")), "title", "edited");

            String list = "list@Output&mmId=M000000012&t2_t=93&t2_b=";
            // Three searches: a range containing the saved day finds the edited row, the following
            // month does not, and a one-day range on that day still does.
            assertTrue(web.page(list + "2026-03-01&t2_e=2026-03-31").contains("<td>edited</td>"));
            assertFalse(web.page(list + "2026-04-01&t2_e=2026-04-30").contains("<td>edited</td>"));
            assertTrue(web.page(list + "2026-03-05&t2_e=2026-03-05").contains("<td>edited</td>"));
            assertTrue(web.page("list@Output&mmId=M000000022&pubdate_t=93&pubdate_b=2026-02-03&pubdate_e=2026-02-03")
                    .contains("<td>edited</td>"));
        }
    }

    /**
     * Runs the query on its own connection and returns the first column of the first row, or null
     * when there is none.
     */
    private static String one(String url, String sql) throws SQLException {
        try (Connection c = new StandInDriver().connect(url, new Properties()); ResultSet r = c.createStatement().executeQuery(sql)) {
            return r.next() ? r.getString(1) : null;
        }
    }

    private static Date date(String s) {
        // Parses the text into a Date through the library's Converter.
        return org.wellenex.core.convert.Converter.newInstance(s).convertToDate();
    }
}
