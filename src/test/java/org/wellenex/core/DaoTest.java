/*
 * Tests the Dao from a ContextImpl built over two SQLite files in a fresh root, covering listing
 * and paging, counting, saves that insert or update, generated keys, deletes that also remove
 * stored files, transactions with savepoints, file and XML fields, Rs value conversion, pool
 * limits and configuration checks. setUp runs before each test and seeds the same five item rows,
 * so every test starts from identical data. tearDown then releases the context.
 */
package org.wellenex.core;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.sql.Savepoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.wellenex.core.ex.JDiyConfigException;
import org.wellenex.core.ex.JDiyConnectionException;
import org.wellenex.core.ex.JDiyTransException;

public class DaoTest {
    private File root;
    private ContextImpl ctx;
    private Dao dao;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new root, so database files and the JDiy_data directories written by
        // saves stay separate between tests.
        root = TestDb.newRoot();
        String db = TestDb.sqlite(root, "main.db",
                "CREATE TABLE item(id CHAR(10) PRIMARY KEY, name VARCHAR(50), qty INTEGER, flag INTEGER, made VARCHAR(19))");
        String other = TestDb.sqlite(root, "other.db", "CREATE TABLE t(id CHAR(10) PRIMARY KEY)");
        // The default attribute, not declaration order, makes "main" the Dao's database, since the
        // item table exists only there. Its maxPools of 2 is the limit poolRefusesOrWaitsWhenFull
        // runs into.
        ctx = TestDb.context(root, "<databases default=\"main\">"
                + TestDb.database("other", "sqlite", other, "")
                + TestDb.database("main", "sqlite", db, "<maxPools>2</maxPools>")
                + "</databases><user-properties><property name=\"site\">demo</property></user-properties>");
        dao = ctx.getDao();
        // Row i gets qty i*10 (10 to 50) and flag i%2, so flags are 1,0,1,0,1 and rows 2 and 4 are
        // the flag=0 rows.
        for (int i = 1; i <= 5; i++)
            dao.exec("INSERT INTO item VALUES('id000000" + i + "','n" + i + "'," + i * 10 + "," + (i % 2) + ",'2024-01-0" + i + " 10:20:30')");
    }

    @After
    public void tearDown() {
        ctx.release();
    }

    @Test
    public void listsPagesCountsAndExecutes() {
        // qty>10 keeps 20,30,40,50; DESC orders them 50,40,30,20; page 2 of size 2 is 30,20. Only
        // id and qty are selected, so name reads back as an empty string.
        Args a = new Args("item", "qty>10 ORDER BY qty DESC", "id,qty");
        a.setPageSize(2);
        a.setAbsPage(2);
        Rs[] page = dao.ls(a).getItems();
        assertEquals(2, page.length);
        assertEquals("30", page[0].get("qty"));
        assertEquals("", page[0].get("name"));
        // The count ignores the ORDER BY and paging, giving all four rows with qty above 10.
        assertEquals(4, dao.len(new Args("item", "qty>10 ORDER BY qty DESC")));
        // The raw-SQL form takes page size then page number: size 2, page 1 starts at id0000001,
        // and page 2 starts at id0000003.
        Rs[] raw = dao.ls("SELECT * FROM item ORDER BY id", 2, 1).getItems();
        assertEquals("id0000001", raw[0].get("id"));
        assertEquals(2, raw.length);
        assertEquals("id0000003", dao.ls("SELECT * FROM item ORDER BY id", 2, 2).getItems()[0].get("id"));
        assertEquals("n1", dao.rs("SELECT * FROM item ORDER BY id").get("name"));
        assertEquals("n4", dao.rs(new Args("item", "id='id0000004'")).get("name"));
        // A query with no match yields an Rs that reports isNull, not a null reference.
        assertTrue(dao.rs(new Args("item", "id='none'")).isNull());
        assertEquals(5, dao.exec("UPDATE item SET flag=1"));
        assertEquals(5, dao.len(new Args("item", "flag=1")));
    }

    @Test
    public void savesInsertsThenUpdatesOnlyChangedFields() {
        String id = Rs.newId();
        assertEquals(10, id.length());
        Rs r = new Rs("item").set("id", id).set("name", "new").set("qty", 7);
        dao.save(r);
        assertFalse(r.isNull());
        assertEquals(id, r.get("id"));
        Rs back = dao.rs(new Args("item", "id='" + id + "'"));
        assertEquals("new", back.get("name"));
        // Setting name and then restoring it must leave the value unchanged for the later save.
        back.set("name", "typo").set("name", "new");
        assertEquals("new", back.get("name"));
        // qty is changed behind back's copy, so after the save qty must still be 99; this shows
        // save writes only the changed name, not the stale qty.
        dao.exec("UPDATE item SET qty=99 WHERE id='" + id + "'");
        back.set("name", "renamed");
        dao.save(back);
        Rs again = dao.rs(new Args("item", "id='" + id + "'"));
        assertEquals("renamed", again.get("name"));
        assertEquals("99", again.get("qty"));
        assertEquals(6, dao.len(new Args("item")));
    }

    @Test
    public void savesARecordWithoutItsKeyAndGetsTheGeneratedKey() {
        // With AUTOINCREMENT the first saved row gets id 1 and the second gets id 2, which save
        // writes back into r.
        dao.exec("CREATE TABLE demo_t(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT)");
        dao.save(new Rs("demo_t").set("title", "a"));
        Rs r = new Rs("demo_t").set("title", "x");
        dao.save(r);
        assertEquals("2", r.get("id"));
        assertEquals("x", dao.rs(new Args("demo_t", "id=2")).get("title"));
        // r now carries its key, so this save updates row 2 and the row count stays at 2.
        r.set("title", "y");
        dao.save(r);
        assertEquals("y", dao.rs(new Args("demo_t", "id=2")).get("title"));
        assertEquals(2, dao.len(new Args("demo_t")));
        // one batch: an update, then a new row with the same changed field; a new row, then an update
        dao.save(new Rs[] { dao.rs(new Args("demo_t", "id=1")).set("title", "a2"), new Rs("demo_t").set("title", "b") });
        dao.save(new Rs[] { new Rs("demo_t").set("title", "c"), dao.rs(new Args("demo_t", "id=2")).set("title", "y2") });
        // Each batch adds one new row, so two batches raise the count from 2 to 4, while the
        // updates land on rows 1 and 2.
        assertEquals(4, dao.len(new Args("demo_t")));
        assertEquals(1, dao.len(new Args("demo_t", "title='a2'")));
        assertEquals(1, dao.len(new Args("demo_t", "title='y2'")));
    }

    @Test
    public void deletesByRsWithItsFilesAndByArgs() throws Exception {
        Rs r = dao.rs(new Args("item", "id='id0000001'"));
        File f = new File(root, "a.txt");
        Files.write(f.toPath(), "x".getBytes());
        // setF copies the file into the record's own directory under JDiy_data on save, which is
        // the path checked below.
        r.setF("doc", f);
        dao.save(r);
        File idDir = new File(root, "JDiy_data/entity/1/id0000001");
        assertTrue(new File(idDir, "doc/a.txt").isFile());
        // The trigger makes the database refuse this one delete, so the test can check the stored
        // files survive a failed delete.
        dao.exec("CREATE TRIGGER kept BEFORE DELETE ON item WHEN old.id='id0000001' BEGIN SELECT RAISE(ABORT, 'in use'); END");
        try {
            dao.del(r);
            fail("the database refuses the delete");
        } catch (org.wellenex.core.ex.JDiySqlException expected) {
            assertTrue(new File(idDir, "doc/a.txt").isFile());
        }
        dao.exec("DROP TRIGGER kept");
        // Without the trigger one row is deleted, the Rs turns null and the record's file
        // directory is removed.
        assertEquals(1, dao.del(r));
        assertTrue(r.isNull());
        assertFalse(idDir.exists());
        // flag=0 matches rows 2 and 4, leaving 5 - 1 - 2 = 2 rows.
        assertEquals(2, dao.del(new Args("item", "flag=0")));
        assertEquals(2, dao.len(new Args("item")));
    }

    @Test
    public void transactionsCommitRollBackAndSavepoints() {
        dao.transBegin();
        dao.exec("DELETE FROM item WHERE id='id0000001'");
        dao.transCommit();
        assertEquals(4, dao.len(new Args("item")));
        dao.transBegin();
        dao.exec("DELETE FROM item WHERE id='id0000002'");
        Savepoint sp = dao.transSave();
        dao.exec("DELETE FROM item WHERE id='id0000003'");
        // Rolling back to the savepoint undoes only the delete of id0000003; the commit keeps the
        // delete of id0000002, so 3 rows remain.
        dao.transRollBack(sp);
        dao.transCommit();
        assertEquals(3, dao.len(new Args("item")));
        dao.transBegin();
        dao.exec("DELETE FROM item");
        dao.transRollBack();
        assertEquals(3, dao.len(new Args("item")));
        dao.transBegin();
        try {
            // A second transBegin while one is open is refused. transExists then reports false, so
            // the first transaction is no longer open either.
            dao.transBegin();
            fail("a second transaction must be refused");
        } catch (JDiyTransException expected) {
            assertFalse(dao.transExists());
        }
    }

    @Test
    public void fileAndXmlFieldsAreStoredAndReadBack() throws Exception {
        File a = new File(root, "a.jpg"), b = new File(root, "b.jpg"), c = new File(root, "c.jpg");
        for (File f : new File[] { a, b, c })
            Files.write(f.toPath(), f.getName().getBytes());
        String id = Rs.newId();
        Rs r = new Rs("item").set("id", id).set("name", "pic");
        // Adding a null gallery file is skipped, so gallery reads back with 2 entries.
        r.setF("photo", a).addF("gallery", b).addF("gallery", c).addF("gallery", null);
        r.setX("body", "<p>text</p>").setX("note", "n");
        dao.save(r);
        Rs back = dao.rs(new Args("item", "id='" + id + "'"));
        // The directory segment after entity is the id's last character, followed by the full id.
        String bucket = id.substring(9);
        assertEquals("JDiy_data/entity/" + bucket + "/" + id + "/photo/a.jpg", back.getF("photo"));
        assertEquals(2, back.getFs("gallery").length);
        assertEquals("<p>text</p>", back.getX("body"));
        // getX with a length returns only the first 3 characters of the stored markup.
        assertEquals("<p>", back.getX("body", 3));
        assertTrue(new File(root, "JDiy_data/entity/" + bucket + "/" + id + "/JDiy.xml").isFile());
        // Changing only note and photo must keep body in the record's JDiy.xml.
        back.setF("photo", b).setX("note", "changed");
        dao.save(back);
        Rs third = dao.rs(new Args("item", "id='" + id + "'"));
        assertTrue(third.getF("photo").endsWith("/photo/b.jpg"));
        assertEquals("changed", third.getX("note"));
        assertEquals("<p>text</p>", third.getX("body"));
    }

    @Test
    public void rsGettersConvertValues() {
        Rs r = dao.rs(new Args("item", "id='id0000003'"));
        assertEquals(Integer.valueOf(30), r.getInt("qty"));
        assertTrue(r.getBoolean("flag"));
        assertFalse(dao.rs(new Args("item", "id='id0000002'")).getBoolean("flag"));
        // made is read from its stored text and reformatted with the given pattern.
        assertEquals("03/01/2024", r.getDate("made", "dd/MM/yyyy"));
        assertEquals("id00", r.get("id", 4));
        // Field names match regardless of case.
        assertEquals("n3", r.get("NAME"));
        // getJson quotes the value and escapes the backslash as two backslashes and the tab as \t.
        assertEquals("\"C:\\\\data\\ta.txt\"", r.set("name", "C:\\data\ta.txt").getDataField("name").getJson());
        // A missing field gives null from getInt but an empty string from get.
        assertNull(r.getInt("missing"));
        assertEquals("", r.get("missing"));
    }

    @Test
    public void poolRefusesOrWaitsWhenFull() throws Exception {
        org.wellenex.core.db.ConnPool pool = ctx.getConnPools().get("main");
        // The main pool allows 2 connections. With no maxed setting in its config, a third request
        // throws instead of waiting.
        java.sql.Connection c1 = pool.getConnection(), c2 = pool.getConnection();
        try {
            pool.getConnection();
            fail("maxed ERROR must throw");
        } catch (JDiyConnectionException expected) {
        }
        pool.releaseConnection(c1);
        pool.releaseConnection(c2);

        File root2 = TestDb.newRoot();
        String db = TestDb.sqlite(root2, "w.db", "CREATE TABLE t(id CHAR(10) PRIMARY KEY)");
        // maxed WAIT with one pooled connection makes a second request block until the held one is
        // returned.
        ContextImpl waiting = TestDb.context(root2, "<databases>"
                + TestDb.database("w", "sqlite", db, "<maxed>WAIT</maxed><maxPools>1</maxPools>") + "</databases>");
        org.wellenex.core.db.ConnPool wp = waiting.getConnPools().get("w");
        java.sql.Connection held = wp.getConnection();
        new Thread(() -> {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            wp.releaseConnection(held);
        }).start();
        long t = System.currentTimeMillis();
        // The helper thread releases after about 200 ms, so the blocked call returns that same
        // connection. The 150 ms floor leaves room for timer slack.
        assertSame(held, wp.getConnection());
        assertTrue(System.currentTimeMillis() - t >= 150);
    }

    @Test
    public void configurationIsValidatedAndRead() throws Exception {
        assertEquals("demo", ctx.getProp("site"));
        assertTrue(dao.getDbUrl().endsWith("main.db"));
        // loginPath is not set in this config, so the value comes from JDiy's own properties.
        assertEquals("/jdiy-admin/", ctx.getJDiyProp("loginPath"));
        try {
            // The database element has only a type, which schema validation rejects with a message
            // naming the schema.
            TestDb.context(TestDb.newRoot(), "<databases><database><type>sqlite</type></database></databases>");
            fail("a jdiy.xml that breaks the schema must be refused");
        } catch (JDiyConfigException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("schema"));
        }
    }
}
