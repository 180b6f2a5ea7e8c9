/*
 * Drives the management console through a new WebApp, built from CONFIG and the seed data before
 * each test and closed after it. The tests cover login with a captcha, the main frame,
 * role-limited menus, and the configuration pages for channels, menus, views and tables. Results
 * are read from the response body and web.status, and from direct SQL through web.count and
 * web.sql. Each configuration save first fetches an input page so that WebApp.saveId can take the
 * form id from it.
 */
package org.wellenex.core;

import static org.junit.Assert.*;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.wellenex.util.Sec;

/**
 * The console on the shipped script's tables and seed data: login, main frame, menus and configuration.
 */
public class ConsoleTest {
    /**
     * Sets up one SQLite database named main, varKeep set to cookie, the title the main frame is
     * checked for, and a developer account whose stored password is the 32-character MD5 of
     * dev123.
     */
    static final String CONFIG = "<databases>" + TestDb.database("main", "sqlite", "{db}", "") + "</databases>"
            + "<jdiy-properties><varKeep>cookie</varKeep><web.title>Test console</web.title><devUid>dev</devUid><devPwd>"
            + Sec.MD5Encrypt("dev123", 32) + "</devPwd></jdiy-properties>";
    /**
     * The script that a successful login answers with.
     */
    static final String GO = "JSer.url('./').go(0);";
    private WebApp web;

    @Before
    public void setUp() throws Exception {
        web = new WebApp(CONFIG, WebApp.seed());
    }

    @After
    public void tearDown() throws Exception {
        web.close();
    }

    @Test
    public void loginPageCaptchaAndRefusedLogins() throws Exception {
        // The login page embeds the captcha image, and fetching that image returns a GIF and sets
        // the _JDiy_vc cookie.
        assertTrue(web.get("/jdiy-admin/").contains("<img id=\"yzmImg\" src=\"~.jd?~=yzm@Public\""));
        web.get("/jdiy-admin/~.jd?~=yzm@Public");
        assertTrue(web.contentType.startsWith("image/gif"));
        assertNotNull(web.cookie("_JDiy_vc"));
        // Even with correct credentials, a guessed captcha gets the captcha error.
        String wrong = web.post("/jdiy-admin/~.jd?~=managementLogin@Public", "application/x-www-form-urlencoded",
                "uid=admin&pwd=admin123&yzm=1".getBytes());
        assertEquals("showErr('yzmWrong');changeYzm();JSer('#yzm').select();", wrong);
        // web.captcha supplies a valid code, so the wrong password now gets the account error
        // instead.
        String code = web.captcha();
        assertEquals("showErr('accountWrong');changeYzm();JSer('#pwd').select();", web.login("admin", "bad", code));
        // a captcha counts for one try only
        assertEquals("showErr('yzmWrong');changeYzm();JSer('#yzm').select();", web.login("admin", "admin123", code));
        // Without a session, the menu page sends the top window to the timeout page, and that page
        // shows the timeout error.
        assertEquals("<script type=\"text/javascript\">top.location.href='/jdiy-admin/?s=timeout';</script>",
                web.get("/jdiy-admin/~.jd?~=menu@Sys&cid=0000000000"));
        assertTrue(web.get("/jdiy-admin/?s=timeout").contains("showErr('timeout');"));
    }

    @Test
    public void developerSeesMainFrameConfigurationAboutAndLoading() throws Exception {
        assertEquals(GO, web.login("dev", "dev123"));
        String main = web.get("/jdiy-admin/");
        // The header combines the configured title, the developer label and the database type.
        assertTrue(main, main.contains("Test console · （<span>开发人员</span>） · SQLite"));
        assertTrue(main.contains("~.jd?~=menu@Sys&cid=0000000000"));
        // The root menu links to the seeded system channel, and that channel's menu lists tree,
        // list and input entries with their view codes.
        assertTrue(web.get("/jdiy-admin/~.jd?~=menu@Sys&cid=0000000000").contains("~.jd?~=menu@Sys&cid=C000000001\">系统管理"));
        String menu = web.get("/jdiy-admin/~.jd?~=menu@Sys&cid=C000000001");
        assertTrue(menu, menu.contains("~.jd?~=service@Tree&mmId=M000000002\" target=\"main\">角色管理"));
        assertTrue(menu.contains("~.jd?~=list@Output&mmId=M000000003\" target=\"main\">用户列表"));
        assertTrue(menu.contains("~.jd?~=service@Input&mmId=M000000004&ctrl=SYSUSERIN&rid=z0000000s0&id=\""));
        // The developer also gets the configuration channel, which links to the view list.
        assertTrue(web.get("/jdiy-admin/~.jd?~=menu@Sys&cid=JD_CtrlMM").contains("~.jd?~=ls_view@Conf"));
        assertTrue(web.get("/jdiy-admin/~.jd?~=about@Sys").contains("JDiy-2.6.2"));
        assertEquals(200, web.status);
        web.get("/jdiy-admin/~.jd?~=loading@Sys");
        assertEquals(200, web.status);
    }

    @Test
    public void userSeesOnlyTheMenusItsRoleGrants() throws Exception {
        // Grants the admin role only the system channel and two of its menus, stored in t15 as a
        // list of quoted ids.
        web.sql("UPDATE jdiy_sys SET t15='''C000000001'',''M000000001'',''M000000002''' WHERE id='R000000001'");
        assertEquals(GO, web.login("admin", "admin123"));
        assertTrue(web.get("/jdiy-admin/").contains("admin（管理员）"));
        String menu = web.get("/jdiy-admin/~.jd?~=menu@Sys&cid=C000000001");
        assertTrue(menu, menu.contains("角色管理"));
        // The user list was not granted, and the configuration links stay hidden from this
        // non-developer.
        assertFalse(menu.contains("用户列表"));
        assertFalse(web.get("/jdiy-admin/~.jd?~=menu@Sys&cid=JD_CtrlMM").contains("ls_view@Conf"));
    }

    @Test
    public void channelsAndMenusAreListedAddedEditedAndDeleted() throws Exception {
        web.login("dev", "dev123");
        assertTrue(web.page("ls_chn@Conf").contains("系统管理"));
        // A new channel is saved with cid and tid both ten zeros.
        assertEquals("success", web.form("do_save_chn@Conf", "__JDiy_Id__", WebApp.saveId(web.page("input_chn@Conf")), "tit", "内容", "sort", "200", "url", ""));
        assertEquals("1", web.count("jdiy_mm", "tit='内容' AND cid='0000000000' AND tid='0000000000'"));
        String chn = web.page("ls_chn@Conf");
        // The greedy (?s).* takes the ten-character id from the last channel edit link on the list
        // page.
        String cid = chn.replaceAll("(?s).*input_chn@Conf&id=([0-9a-z]{10})\">.*", "$1");
        assertEquals("success", web.form("do_save_chn@Conf", "__JDiy_Id__", WebApp.saveId(web.page("input_chn@Conf&id=" + cid)), "tit", "内容2", "sort", "200", "url", ""));
        assertEquals("1", web.count("jdiy_mm", "id='" + cid + "' AND tit='内容2'"));

        String top = web.page("input_mm@Conf&cid=" + cid + "&tid=0000000000");
        assertEquals("success", web.form("do_save_menu@Conf", "__JDiy_Id__", WebApp.saveId(top), "tit", "文章", "cid", cid, "tid", "0000000000",
                "sort", "100", "prm", "mmOpen"));
        // The top menu's id comes from the last child-add link in the channel's menu list.
        String topId = web.page("ls_mm@Conf&cid=" + cid).replaceAll("(?s).*input_mm@Conf&cid=" + cid + "&tid=([0-9a-z]{10})\">.*", "$1");
        // tidOpt returns an option list of a table's nodes with the given node selected.
        assertTrue(web.form("tidOpt@Conf", "tb", "jdiy_sys", "zlt", "z0000000s0", "width", "200px")
                .contains("<option value=\"z0000000s0\" selected=\"selected\">角色</option>"));
        // the page asks for the node picker only for a tree table, not for the custom table jd_book (flag 1)
        assertTrue(web.page("input_mm@Conf&id=M000000021").contains("value=\"jd_book\" data-flag=\"1\" selected"));
        String child = web.page("input_mm@Conf&cid=" + cid + "&tid=" + topId);
        assertEquals("success", web.form("do_save_menu@Conf", "__JDiy_Id__", WebApp.saveId(child), "tit", "角色", "cid", cid, "tid", topId,
                "ctrl", "SYSROLETR", "tb", "jdiy_sys", "rid", "z0000000s0", "sort", "10"));
        String ls = web.page("ls_mm@Conf&cid=" + cid);
        // The child menu is listed as a tree view over the system table, rooted at the role node.
        assertTrue(ls, ls.contains("<td>tree</td><td>角色树</td>\n<td>『jdiy_sys』系统表</td><td>角色</td>"));
        assertEquals("success", web.form("do_save_menu@Conf", "__JDiy_Id__", WebApp.saveId(web.page("input_mm@Conf&id=" + topId)), "tit", "新闻",
                "cid", cid, "tid", "0000000000", "sort", "100"));
        assertEquals("1", web.count("jdiy_mm", "id='" + topId + "' AND tit='新闻'"));
        // Deleting the top menu redirects and also removes its child, leaving no menus in the
        // channel.
        web.form("doDelete@Update", "__JDiy_Table__", "jdiy_mm", "ids", "'" + topId + "'");
        assertEquals(302, web.status);
        assertEquals("0", web.count("jdiy_mm", "cid='" + cid + "'"));
    }

    @Test
    public void viewsAreListedSavedClonedAndChecked() throws Exception {
        web.login("dev", "dev123");
        // Filtered by key, the view list shows the user form but not the role tree.
        String ls = web.page("ls_view@Conf&key=" + java.net.URLEncoder.encode("用户", "utf-8"));
        assertTrue(ls, ls.contains("<td>SYSUSERIN</td><td>用户表单</td><td>input0</td><td>2</td>"));
        assertFalse(ls.contains("SYSROLETR"));
        assertTrue(web.page("input_popup@Conf").contains("JD_pick('0')"));
        web.sql("CREATE TABLE book (bid INTEGER PRIMARY KEY, title VARCHAR(50))");
        web.sql("INSERT INTO jdiy_tb (id, tb, tit, flag) VALUES ('B000000001', 'book', '书', 1)");
        // tbStruts describes the columns and types of a registered table.
        assertEquals("[{'field': 'bid', 'type':'INTEGER'},{'field': 'title', 'type':'VARCHAR'}]", web.form("tbStruts@Conf", "tb", "book"));
        String in = web.page("input_input@Conf&tb=book");
        String prm = "<JD_DATASET><JD_ITEM><JD_field>title</JD_field><JD_name>书名</JD_name><JD_type>text</JD_type></JD_ITEM></JD_DATASET>";
        // chkRepeatCtrl allows a name that no view of that type has yet, refuses the same name
        // after the save, and allows a rename when the old name is passed in tit_old.
        assertEquals("isNoRepeat=true;", web.form("chkRepeatCtrl@Conf", "tit", "书表单", "tit_old", "", "fType", "input0"));
        assertEquals("success", web.form("do_save_view@Conf", "__JDiy_Id__", WebApp.saveId(in), "fType", "input0", "tit", "书表单", "tb", "book",
                "tbpk", "bid", "dmpk", "1", "prm", prm));
        assertTrue(web.form("chkRepeatCtrl@Conf", "tit", "书表单", "tit_old", "", "fType", "input0").endsWith("isNoRepeat=false;"));
        assertEquals("isNoRepeat=true;", web.form("chkRepeatCtrl@Conf", "tit", "Tom's 表单", "tit_old", "书表单", "fType", "input0"));
        // Renaming the saved view to a name with a quote checks that the refusal message escapes
        // the quote; the old name is restored afterwards.
        web.sql("UPDATE jdiy_vi SET tit='Tom''s 表单' WHERE tit='书表单'");
        assertTrue(web.form("chkRepeatCtrl@Conf", "tit", "Tom's 表单", "tit_old", "", "fType", "input0")
                .startsWith("alert('对不起，您输入的视图名称『Tom\\'s 表单』在数据库中己经存在！');"));
        web.sql("UPDATE jdiy_vi SET tit='书表单' WHERE tit='Tom''s 表单'");
        // The id is read from the list only when exactly one matching row exists; otherwise it is
        // left empty so the next assertion fails.
        String id = web.count("jdiy_vi", "tit='书表单' AND type='input0' AND tb='book'").equals("1")
                ? web.page("ls_view@Conf&ctrlType=input0").replaceAll("(?s).*<td>([0-9a-z]{10})</td><td>书表单.*", "$1") : "";
        // ctrlPrm returns the stored parameter XML followed by one space.
        assertEquals(prm + " ", web.form("ctrlPrm@Conf", "id", id));
        // Saving the clone page adds a second view with the same parameters.
        String clone = web.page("input_input@Conf&id=" + id + "&clone=true");
        assertEquals("success", web.form("do_save_view@Conf", "__JDiy_Id__", WebApp.saveId(clone), "fType", "input0", "tit", "书表单2", "tb", "book",
                "tbpk", "bid", "dmpk", "1", "prm", prm));
        assertEquals("2", web.count("jdiy_vi", "prm LIKE '%书名%' AND tb='book'"));
        // Views of the other four types, saved with table 0, are stored with tbpk set to id.
        for (String type : new String[] { "list", "image", "tree", "folder" }) {
            String p = web.page("input_" + type + "@Conf");
            assertEquals("success", web.form("do_save_view@Conf", "__JDiy_Id__", WebApp.saveId(p), "fType", type, "tit", "v-" + type, "tb", "0",
                    "tbpk", "", "dmpk", "0", "prm", "<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj>" + id + "</JD_inObj></JD_ITEM></JD_DATASET>"));
            assertEquals(type, "1", web.count("jdiy_vi", "tit='v-" + type + "' AND type='" + type + "' AND tbpk='id'"));
        }
        assertTrue(web.page("ls_view@Conf").contains("<td>书表单</td><td>input0</td><td>4</td>"));
        // checkWatermarkExists answers success for an existing file and fail for a missing one.
        assertEquals("success", web.form("checkWatermarkExists@Conf", "fn", "/index.html"));
        assertEquals("fail", web.form("checkWatermarkExists@Conf", "fn", "/none.png"));
    }

    @Test
    public void tablesAreListedWithRowCountsAndDeleted() throws Exception {
        // book is registered as a custom table with one row; gone is registered but has no table
        // behind it.
        web.sql("CREATE TABLE book (bid INTEGER PRIMARY KEY, title VARCHAR(50))");
        web.sql("INSERT INTO book VALUES (1, 'a')");
        web.sql("INSERT INTO jdiy_tb (id, tb, tit, flag) VALUES ('B000000001', 'book', '书', 1)");
        web.sql("INSERT INTO jdiy_tb (id, tb, tit, flag) VALUES ('B000000002', 'gone', '无', 0)");
        web.login("dev", "dev123");
        String ls = web.page("ls_tb@Conf");
        // The list shows each existing table's row count and marks the missing one; only the
        // missing table's row carries a dataid delete anchor.
        assertTrue(ls, ls.contains("<td>book</td><td>书</td><td>自定义表</td>\n<td>1</td>"));
        assertTrue(ls.contains("<span class=\"txtA\">数据表不存在</span>"));
        assertTrue(ls.contains("dataid=\"B000000002\""));
        assertFalse(ls.contains("dataid=\"B000000001\""));
        // Deleting with isJDiyTable 0 removes the jdiy_tb registration row.
        web.form("doDelete@Update", "__JDiy_Table__", "jdiy_tb", "ids", "'B000000002'", "isJDiyTable", "0");
        assertEquals("0", web.count("jdiy_tb", "id='B000000002'"));
    }
}
