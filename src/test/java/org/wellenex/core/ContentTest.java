/*
 * Exercises the console's content pages against the seeded sample data. It covers the node manager
 * of a tree table, input forms for tree and custom tables with file fields, list and image views,
 * tree and folder views, and the editor's upload endpoints. Each test gets a new WebApp with
 * ConsoleTest's configuration. Rows are often inserted straight through SQL by article, and pages
 * are checked by substring, by son for the has-children mark and by rows for the record count. Ids
 * of new records are looked up by SQL on their saved values before later steps use them.
 */
package org.wellenex.core;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.Base64;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.wellenex.util.Sec;

/**
 * The console's content pages on the shipped sample content: node manager, input forms and saves, list and image
 * views, tree and folder views, and the editor's uploads.
 */
public class ContentTest {
    private WebApp web;

    @Before
    public void setUp() throws Exception {
        web = new WebApp(ConsoleTest.CONFIG, WebApp.seed());
    }

    @After
    public void tearDown() throws Exception {
        web.close();
    }

    private File image(int w, int h) throws Exception {
        // Writes an all-black PNG of the given size to photo.png in the web root, replacing any
        // earlier one, and returns that file.
        File f = new File(web.root, "photo.png");
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    private void article(String id, String tid, String t0, String t1, String t2, int t3) throws Exception {
        // Inserts a content row under node tid, with a frame of the root node followed by tid. The
        // day digit of dt2 is the id's last character, so L000000003 gets day 3.
        web.sql("INSERT INTO jd_article (id, tid, frame, isc, sort, dt1, dt2, hits, owner, t0, t1, t2, t3) VALUES ('" + id + "', '" + tid
                + "', '.A000000001." + tid + ".', 0, 100, '2026-01-01 00:00:00', '2026-01-0" + id.charAt(9) + " 00:00:00', 0, '0', '"
                + t0 + "', '" + t1 + "', '" + t2 + "', '" + t3 + "')");
    }

    /** Whether the page's delete anchor of the record is marked as having children (the page then refuses it). */
    private static boolean son(String page, String id) {
        // Matches the id attribute followed by datason within the same tag, since [^>]* cannot
        // cross the tag's end.
        return Pattern.compile("dataid=\"" + id + "\"[^>]*datason").matcher(page).find();
    }

    private static int rows(String page) {
        // The -1 limit keeps trailing empty parts, so a marker at the very end still counts. For
        // example, one marker gives two parts and a count of 1.
        return page.split("name=\"JD_id\"", -1).length - 1;
    }

    @Test
    public void nodeManagerAddsEditsSortsAndDeletesNodes() throws Exception {
        web.login("dev", "dev123");
        // The node manager offers each tree table and lists that table's nodes.
        assertTrue(web.page("tree@Conf").contains("<option value=\"jd_article\">jd_article 文章</option>"));
        assertTrue(web.page("tree@Conf&tb=jd_article").contains("新闻"));
        String in = web.page("service@Input&tb=jd_article&ctrl=_NODE_MANAGE_&rid=0000000000&tid=0000000000");
        // The top node is stored with frame '.', isc 1 and sort 100, taken from the form's hidden
        // sort field.
        web.save(in, "tid", "0000000000", "t0", "产品", "sort", WebApp.hidden(in, "sort"));
        assertEquals(302, web.status);
        String top = web.one("SELECT id FROM jd_article WHERE t0='产品' AND tid='0000000000' AND frame='.' AND isc=1 AND sort=100");
        // A child of top gets a frame of '.' + top + '.'.
        web.save(web.page("service@Input&tb=jd_article&ctrl=_NODE_MANAGE_&rid=0000000000&tid=" + top), "tid", top, "t0", "手机", "sort", "100");
        String child = web.one("SELECT id FROM jd_article WHERE t0='手机' AND frame='." + top + ".'");
        assertNotNull(child);
        web.save(web.page("service@Input&tb=jd_article&ctrl=_NODE_MANAGE_&rid=0000000000&id=" + child), "tid", top, "t0", "电话", "sort", "100");
        assertEquals("1", web.count("jd_article", "id='" + child + "' AND t0='电话'"));
        String tree = web.page("tree@Conf&tb=jd_article");
        // Only top, which now has a child, is marked, and the tree also carries the refusal
        // message.
        assertTrue(tree, son(tree, top) && !son(tree, child) && tree.contains("data-abort=\"此节点下面还有子节点或内容"));
        assertTrue(web.page("tree@Conf&tb=jd_article&sortTid=0000000000").contains("data-id=\"" + top + "\""));
        // Posting sortIds gives each id a sort by its position, so A000000001, listed second, gets
        // 20.
        assertTrue(web.form("tree@Conf&tb=jd_article", "sortIds", top + ",A000000001").contains("successUpdate"));
        assertEquals("20", web.one("SELECT sort FROM jd_article WHERE id='A000000001'"));
        // Without ldAllowed, a node that has a child is kept; with ldAllowed, the node and its
        // child are both deleted.
        web.form("doDelete@Update", "__JDiy_Table__", "jd_article", "ids", "'" + top + "'", "isJDiyTable", "1", "isc", "1");
        assertEquals("1", web.count("jd_article", "id='" + top + "'"));
        web.form("doDelete@Update", "__JDiy_Table__", "jd_article", "ids", "'" + top + "'", "isJDiyTable", "1", "isc", "1", "ldAllowed", "1");
        assertEquals("0", web.count("jd_article", "id IN ('" + top + "', '" + child + "')"));
    }

    @Test
    public void inputFormSavesTreeTableRowsWithFilesAndXml() throws Exception {
        web.login("admin", "admin123");
        String in = web.page("service@Input&mmId=M000000011&ctrl=ARTICLEIN&rid=A000000001&id=");
        // The parent select offers the seeded node A000000002.
        assertTrue(in, in.contains("<option value=\"A000000002\" selected>") || in.contains("<option value=\"A000000002\">"));
        assertTrue(in.contains("<option value=\"news\">新闻</option>") && in.contains("<th>发布时间</th><td><input name=\"dt2\""));
        // Changes the last character of the hidden table field to 0, or to 1 if it already ends in
        // 0, so the posted value always differs. That save is refused and writes nothing.
        String tampered = WebApp.hidden(in, "__JDiy_Table__").replaceFirst(".$", "0").equals(WebApp.hidden(in, "__JDiy_Table__"))
                ? WebApp.hidden(in, "__JDiy_Table__").replaceFirst(".$", "1") : WebApp.hidden(in, "__JDiy_Table__").replaceFirst(".$", "0");
        assertTrue(web.save(in.replace(WebApp.hidden(in, "__JDiy_Table__"), tampered), "tid", "A000000002", "t0", "x").contains("非法提交数据"));
        assertEquals("0", web.count("jd_article", "t0='x'"));

        File photo = image(200, 100);
        // Uploads photo in the pic field together with thumbnail, watermark and body fields.
        web.save(in, "tid", "A000000002", "t0", "第一篇", "t1", "news", "t2", "2026-12-01", "t3", "12.5", "body", "<p>正文</p>", "dt2", "2026-04-10 08:30:00",
                "pic", "path:photo.png:" + photo, "pic_shortName", "small", "pic_shortWH", "60,40", "pic_shortLock", "1",
                "pic_syName", "mark", "pic_syImg", "/JDiy_bin/img/add.gif", "pic_syPosition", "9", "pic_expand", "1");
        // The new row sits under A000000002, with a frame built from its ancestors and isc 0.
        String id = web.one("SELECT id FROM jd_article WHERE t0='第一篇' AND t1='news' AND t2='2026-12-01' AND t3=12.5 AND dt2='2026-04-10 08:30:00' AND isc=0"
                + " AND frame='.A000000001.A000000002.'");
        // Files go into a directory named by the id's last character and then the id, with one
        // subdirectory per output.
        File dir = new File(web.root, "JDiy_data/entity/" + id.charAt(9) + "/" + id);
        assertEquals(200, ImageIO.read(new File(dir, "pic/photo.png")).getWidth());
        BufferedImage small = ImageIO.read(new File(dir, "small/photo.png"));
        // With the ratio locked, 200x100 fitted into 60x40 gives 60x30.
        assertEquals(60 + "x" + 30, small.getWidth() + "x" + small.getHeight());
        assertTrue(new File(dir, "mark/photo.png").isFile());
        assertTrue(new String(java.nio.file.Files.readAllBytes(new File(dir, "JDiy.xml").toPath()), "utf-8").contains("<p>正文</p>"));

        String next = web.page("service@Input&mmId=M000000011&ctrl=ARTICLEIN&rid=A000000001&id=");
        // The new row is not among the parent options, while the seeded node still is.
        assertTrue(next, next.contains("<option value=\"A000000002\"") && !next.contains("<option value=\"" + id + "\""));
        String edit = web.page("service@Input&mmId=M000000011&ctrl=ARTICLEIN&rid=A000000001&id=" + id);
        assertTrue(edit, edit.contains("value=\"第一篇\"") && edit.contains("small/photo.png") && edit.contains("&lt;p&gt;正文&lt;/p&gt;"));
        // Saving without a new file keeps the stored picture.
        web.save(edit, "tid", "A000000002", "t0", "改过", "t1", "notice", "body", "<p>新</p>");
        assertEquals("1", web.count("jd_article", "id='" + id + "' AND t0='改过' AND t1='notice'"));
        assertTrue(new File(dir, "pic/photo.png").isFile());

        String list = web.page("list@Output&mmId=M000000012");
        // The list shows the notice label, the date, the number, the thumbnail with its configured
        // size, and the node name.
        assertTrue(list, list.contains("<td>公告</td><td>2026-12-01</td><td>12.5</td><td><script type=\"text/javascript\">JDiyShowFile({src:'../JDiy_data/entity/"
                + id.charAt(9) + "/" + id + "/small/photo.png', width:60, height:40});</script></td><td>新闻</td>"));
        String img = web.page("image@Output&mmId=M000000013");
        // The image view shows the thumbnail at width 120.
        assertTrue(img, img.contains("<img src=\"../JDiy_data/entity/" + id.charAt(9) + "/" + id + "/small/photo.png\" width=\"120\">"));
    }

    @Test
    public void inputFormSavesCustomTableRows() throws Exception {
        web.login("admin", "admin123");
        String in = web.page("service@Input&mmId=M000000021&ctrl=BOOKIN0000&rid=&id=");
        // The multi-value tags field is stored as a comma-joined string, and the generated key has
        // ten characters.
        web.save(in, "title", "三国", "author", "罗", "price", "9.9", "pubdate", "2026-01-02", "kind", "novel", "tags", "new,hot");
        String bid = web.one("SELECT bid FROM jd_book WHERE title='三国' AND author='罗' AND price=9.9 AND pubdate='2026-01-02' AND kind='novel' AND tags='new,hot'");
        assertEquals(10, bid.length());
        String edit = web.page("service@Input&mmId=M000000021&ctrl=BOOKIN0000&rid=&id=" + bid);
        assertTrue(edit, edit.contains("value=\"novel\" checked") && edit.contains("value=\"hot\" checked"));
        web.referer = null; // a save that no page of this site sent is refused
        assertTrue(web.save(edit, "title", "x").contains("非法提交数据"));
        // A referer inside the console lets the next save through. Fields left out of it, such as
        // author, keep their stored values.
        web.referer = "https://127.0.0.1:" + web.port + "/jdiy-admin/~.jd?~=service@Input";
        web.save(edit, "title", "三国志", "price", "19.9");
        assertEquals("1", web.count("jd_book", "bid='" + bid + "' AND title='三国志' AND price=19.9 AND author='罗'"));
        String list = web.page("list@Output&mmId=M000000022");
        // The list shows labels instead of stored codes for kind and tags.
        assertTrue(list, list.contains("<td>三国志</td><td>罗</td><td>19.9</td><td>2026-01-02</td><td>小说</td><td>新书, 推荐</td>"));
    }

    @Test
    public void roleAndUserAddedThroughTheConsoleLogIn() throws Exception {
        web.login("admin", "admin123");
        String tree = web.page("service@Tree&mmId=M000000002");
        // The role tree offers adding a first-level role under the root role node.
        assertTrue(tree, tree.contains("ctrl=SYSROLESIN&rid=z0000000s0&tid=z0000000s0\">添加1级角色"));
        String role = web.page("service@Input&mmId=M000000002&tb=jdiy_sys&ctrl=SYSROLESIN&rid=z0000000s0&tid=z0000000s0");
        assertTrue(role, role.contains("name=\"_t15\" value=\"M000000012\""));
        // t15 takes the granted channel and menu ids as quoted, comma-separated values.
        web.save(role, "tid", "z0000000s0", "t0", "编辑", "t15", "'C000000002','M000000010','M000000012'");
        String rid = web.one("SELECT id FROM jdiy_sys WHERE t0='编辑' AND isc=1 AND frame='.z0000000s0.'");
        String user = web.page("service@Input&mmId=M000000004&ctrl=SYSUSERIN&rid=z0000000s0&id=");
        assertTrue(user, user.contains("<option value=\"" + rid + "\">"));
        // t1 holds the 32-character MD5 of pw1, and the later login with pw1 succeeds against it.
        web.save(user, "tid", rid, "t0", "editor", "t1", Sec.MD5Encrypt("pw1", 32));
        // The user row sits one level below its role, with isc 0.
        assertEquals("1", web.count("jdiy_sys", "t0='editor' AND isc=0 AND frame='.z0000000s0." + rid + ".'"));
        assertTrue(web.page("list@Output&mmId=M000000003").contains("<td>editor</td><td>编辑</td>"));

        // Installs a new JVM-wide cookie manager that accepts all cookies before logging in as the
        // new user.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
        assertEquals(ConsoleTest.GO, web.login("editor", "pw1"));
        String menu = web.page("menu@Sys&cid=C000000002");
        // The new user sees only what the role granted: the article list, but not the add page.
        assertTrue(menu, menu.contains("文章列表") && !menu.contains("添加文章"));
    }

    @Test
    public void listViewSearchesSortsPagesChangesAndDeletes() throws Exception {
        // Nine rows a0 to a8 alternate news and notice, with a t2 day of i + 1 and t3 = i * 10.
        // The tenth row, b9, has t3 100.
        for (int i = 0; i < 9; i++)
            article("L00000000" + i, "A000000002", "a" + i, i % 2 == 0 ? "news" : "notice", "2026-01-0" + (i + 1), i * 10);
        // substring(0, 9) leaves L00000001, so this id is L000000019.
        article("L000000010".substring(0, 9) + "9", "A000000002", "b9", "news", "2026-02-01", 100);
        web.login("admin", "admin123");
        String q = "list@Output&mmId=M000000012";
        assertEquals(10, rows(web.page(q)));
        // t0=b matches only b9; the odd-numbered rows give four notices; the t2 range covers days
        // 2 to 4 inclusive; and t3 between 5 and 20 keeps 10 and 20.
        assertEquals(1, rows(web.page(q + "&t0=b")));
        assertEquals(4, rows(web.page(q + "&t1=notice")));
        assertEquals(3, rows(web.page(q + "&t2_b=2026-01-02&t2_e=2026-01-04")));
        assertEquals(1, rows(web.page(q + "&t2_b=2026-01-02&t2_e=2026-01-02")));
        assertEquals(2, rows(web.page(q + "&t3_b=5&t3_e=20")));
        String sorted = web.page(q + "&sortField=t3&sortType=ASC");
        // Ascending t3 puts a0 (0) before a1, and a8 (80) before b9 (100).
        assertTrue(sorted.indexOf("<td>a0</td>") < sorted.indexOf("<td>a1</td>") && sorted.indexOf("<td>a8</td>") < sorted.indexOf("<td>b9</td>"));
        // An eleventh row pushes one record onto page 2, which shows that a page holds ten rows.
        article("L000000010".substring(0, 8) + "xa", "A000000002", "c", "news", "2026-03-01", 1);
        assertEquals(10, rows(web.page(q)));
        String page2 = web.page(q + "&page=2");
        assertEquals(1, rows(page2));
        assertTrue(page2.contains("共 11 条，第 2/2 页"));
        // Setting t1 to news for two notices raises news from 7 (five even a rows, b9 and c) to 9.
        assertEquals("success", web.form("doBatChange@Update", "__JDiy_Param__", "t1,news", "ids", "'L000000001','L000000003'",
                "__JDiy_Table__", "jd_article", "isJDiyTable", "1"));
        assertEquals("9", web.count("jd_article", "t1='news'"));
        // doSort stores each id's posted sort_ value.
        web.form("doSort@Update", "__JDiy_Table__", "jd_article", "ids", "'L000000001','L000000002'", "sort_L000000001", "7",
                "sort_L000000002", "8");
        assertEquals("7", web.one("SELECT sort FROM jd_article WHERE id='L000000001'"));
        // Deleting two content rows redirects and leaves nine rows on the first page.
        web.form("doDelete@Update", "__JDiy_Table__", "jd_article", "ids", "'L000000001','L000000002'", "isJDiyTable", "1",
                "DATA_PK", "id", "isc", "0");
        assertEquals(302, web.status);
        assertEquals("0", web.count("jd_article", "id IN ('L000000001','L000000002')"));
        assertEquals(9, rows(web.page(q)));
        // None of these rows has a picture, so the image view shows its empty text.
        assertTrue(web.page("image@Output&mmId=M000000013").contains("（无图片）"));
    }

    @Test
    public void treeAndFolderViewsAddEditSortAndDelete() throws Exception {
        web.login("admin", "admin123");
        String tree = web.page("service@Tree&mmId=M000000014");
        // The seeded tree offers adding a second-level node under A000000002.
        assertTrue(tree, tree.contains("ctrl=ARTNODEIN&rid=A000000001&tid=A000000002\">添加2级栏目"));
        String in = web.page("service@Input&mmId=M000000014&tb=jd_article&ctrl=ARTNODEIN&rid=A000000001&tid=A000000001");
        // Nodes saved through this form get isc 1 and a frame made of their ancestors.
        web.save(in, "tid", "A000000001", "t0", "体育");
        String sport = web.one("SELECT id FROM jd_article WHERE t0='体育' AND isc=1 AND frame='.A000000001.'");
        web.save(web.page("service@Input&mmId=M000000014&tb=jd_article&ctrl=ARTNODEIN&rid=A000000001&tid=" + sport), "tid", sport, "t0", "足球");
        String ball = web.one("SELECT id FROM jd_article WHERE t0='足球' AND frame='.A000000001." + sport + ".'");
        // Editing sport renames it and keeps its parent.
        web.save(web.page("service@Input&mmId=M000000014&tb=jd_article&ctrl=ARTNODEIN&rid=A000000001&id=" + sport), "tid", "A000000001", "t0", "运动");
        assertEquals("1", web.count("jd_article", "id='" + sport + "' AND t0='运动'"));
        tree = web.page("service@Tree&mmId=M000000014");
        // The renamed node gets a son_ container that holds its child.
        assertTrue(tree, tree.contains("id=\"son_" + sport + "\"") && tree.contains("足球"));
        assertTrue(web.page("service@Tree&mmId=M000000014&sortTid=A000000001").contains("data-id=\"" + sport + "\""));
        web.form("service@Tree&mmId=M000000014", "sortIds", sport + ",A000000002");
        // Posting sortIds puts sport first, which gives it sort 10.
        assertEquals("10", web.one("SELECT sort FROM jd_article WHERE id='" + sport + "'"));
        // A node without children can be deleted. sport then loses its has-children mark, and the
        // mark comes back once a content row is placed under it.
        web.form("doDelete@Update", "__JDiy_Table__", "jd_article", "ids", "'" + ball + "'", "isJDiyTable", "1", "isc", "1");
        assertEquals("0", web.count("jd_article", "id='" + ball + "'"));
        assertFalse(son(web.page("service@Tree&mmId=M000000014"), sport));
        article("S000000001", sport, "赛事", "news", "2026-01-01", 1);
        assertTrue(son(web.page("service@Tree&mmId=M000000014"), sport));

        String dir = web.page("service@Folder&mmId=M000000015");
        // The folder view links each node by its dotted id path.
        assertTrue(dir, dir.contains("JSer.url().set('path','A000000001.A000000002').go()\">新闻</a>"));
        String inside = web.page("service@Folder&mmId=M000000015&path=A000000001.A000000002");
        // Inside a path, the breadcrumb ends with the current node, and the page offers adding a
        // child to it.
        assertTrue(inside, inside.contains("&gt;&gt; 新闻 </p>"));
        assertTrue(inside.contains("ctrl=ARTNODEIN&rid=A000000001&tid=A000000002\">添加"));
        web.save(web.page("service@Input&mmId=M000000015&tb=jd_article&ctrl=ARTNODEIN&rid=A000000001&tid=A000000002"), "tid", "A000000002", "t0", "国内");
        web.save(web.page("service@Input&mmId=M000000015&tb=jd_article&ctrl=ARTNODEIN&rid=A000000001&tid=A000000002"), "tid", "A000000002", "t0", "国际");
        inside = web.page("service@Folder&mmId=M000000015&path=A000000001.A000000002");
        // Both new children are listed, and the page carries a dataabort attribute.
        assertTrue(inside, inside.contains("国内") && inside.contains("国际") && inside.contains("dataabort="));
        // At the top level, A000000002 is now marked as having children.
        assertTrue(son(web.page("service@Folder&mmId=M000000015"), "A000000002"));
        String intl = web.one("SELECT id FROM jd_article WHERE t0='国际'"), home = web.one("SELECT id FROM jd_article WHERE t0='国内'");
        // Deeper paths show a breadcrumb link back to the ancestor.
        assertTrue(web.page("service@Folder&mmId=M000000015&path=A000000001.A000000002." + home)
                .contains("<a href=\"javascript:JSer.url().set('path','A000000001.A000000002').go();\">新闻</a> &gt;&gt; 国内"));
        // Sorting puts intl first with sort 10, and intl is then deleted.
        web.form("service@Folder&mmId=M000000015", "sortIds", intl + "," + home);
        assertEquals("10", web.one("SELECT sort FROM jd_article WHERE id='" + intl + "'"));
        web.form("doDelete@Update", "__JDiy_Table__", "jd_article", "ids", "'" + intl + "'", "isJDiyTable", "1", "isc", "1");
        assertEquals("0", web.count("jd_article", "id='" + intl + "'"));
    }

    @Test
    public void editorUploadsStoreFilesAndRefuseOtherTypes() throws Exception {
        // Stored files land in a directory named by the current year and month, so the test
        // formats the month the same way.
        String type = "multipart/form-data; boundary=" + WebApp.BOUNDARY, month = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date());
        File png = image(4, 4);
        String r = web.post("/jdiy-admin/~.jd?~=imageUp@Jde", type, WebApp.multipart(WebApp.BOUNDARY, "upfile", "path:a.png:" + png, "pictitle", "t"));
        // The reply gives the original name, a numeric file name under images, the title and
        // SUCCESS, and the file exists under the web root.
        assertTrue(r, r.matches("\\{'original':'a\\.png','url':'/JDiy_data/editor/images/" + month + "/\\d+\\.png','title':'t','state':'SUCCESS'\\}"));
        assertTrue(new File(web.root, r.replaceAll(".*'url':'/([^']*)'.*", "$1")).isFile());
        // The image endpoint refuses a text file.
        r = web.post("/jdiy-admin/~.jd?~=imageUp@Jde", type, WebApp.multipart(WebApp.BOUNDARY, "upfile", "file:a.txt:x"));
        assertTrue(r, r.endsWith("'state':'不允许的文件格式'}"));
        // A quote in the original name is escaped in the reply.
        r = web.post("/jdiy-admin/~.jd?~=imageUp@Jde", type, WebApp.multipart(WebApp.BOUNDARY, "upfile", "path:it's.png:" + png));
        assertTrue(r, r.startsWith("{'original':'it\\'s.png','url':"));
        // 30 KB, within the default limit
        r = web.post("/jdiy-admin/~.jd?~=fileUp@Jde", type, WebApp.multipart(WebApp.BOUNDARY, "upfile", "file:doc.txt:" + new String(new char[30000]).replace('\0', 'w')));
        // Other files go to the attachment directory, and the reply reports their extension.
        assertTrue(r, r.contains("/JDiy_data/editor/attachment/" + month + "/") && r.contains("'fileType':'.txt','state':'SUCCESS'"));
        // With action=tmpImg, the reply is a script that calls the parent's callback with the
        // stored image's URL.
        r = web.post("/jdiy-admin/~.jd?~=drawUp@Jde&action=tmpImg", type, WebApp.multipart(WebApp.BOUNDARY, "upfile", "path:d.png:" + png));
        assertTrue(r, r.matches("<script>parent.ue_callback\\('/JDiy_data/editor/images/" + month + "/\\d+\\.png','SUCCESS'\\)</script>"));
        // Without action, drawUp decodes the base64 content and stores it as an image, here the
        // 4x4 PNG.
        String b64 = Base64.getEncoder().encodeToString(java.nio.file.Files.readAllBytes(png.toPath()));
        r = web.post("/jdiy-admin/~.jd?~=drawUp@Jde", "application/x-www-form-urlencoded", ("content=" + java.net.URLEncoder.encode(b64, "utf-8")).getBytes());
        String drawn = r.replaceAll(".*'url':'/([^']*)'.*", "$1");
        assertTrue(r, r.endsWith("state:'SUCCESS'}"));
        assertEquals(4, ImageIO.read(new File(web.root, drawn)).getWidth());
        // a public address (one for documentation), reached here through the proxy settings: the web application itself
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(web.port));
        try {
            r = web.form("getRemoteImage@Jde", "upfile", "http://203.0.113.7/JDiy_bin/img/add.gif");
        } finally {
            // The proxy properties are cleared in finally so that later connections in this JVM do
            // not use them.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
        // The fetched image is stored and is not empty.
        assertTrue(r, r.contains("'tip':'远程图片抓取成功！'"));
        assertTrue(new File(web.root, r.replaceAll(".*'url':'/([^']*)'.*", "$1")).length() > 0);
        // an address of this machine is not fetched, and the page keeps it
        String local = "http://127.0.0.1:" + web.port + "/JDiy_bin/img/del.gif";
        assertEquals("{'url':'" + local + "','tip':'只能抓取公网上的图片！','srcUrl':'" + local + "'}", web.form("getRemoteImage@Jde", "upfile", local));
        assertEquals(5, web.get("/jdiy-admin/~.jd?~=imageManage@Jde").split("ue_separate_ue").length);
    }
}
