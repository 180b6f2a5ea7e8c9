/*
 * Base for console views run as actions. Its fields come from the App of the thread that
 * constructs it, so an instance belongs to the request it was made in. The default action methods
 * return null, which ActionEntity treats as nothing to render. Helpers cover a session-stored
 * return address, HTML and JavaScript escaping, a table-name check, tree-shaped select options,
 * delete markers and the data directory.
 */
package org.wellenex.dms.console;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.wellenex.core.App;
import org.wellenex.core.Args;
import org.wellenex.core.Dao;
import org.wellenex.core.Rs;
import org.wellenex.core.ex.JDiySecurityException;

/**
 * 控制台视图的基类。JDiyLoadFilter 只调用无参构造方法，各字段取自当前线程的 App。
 */
public abstract class AbstractView {
    protected App app = App.get();
    /**
     * Field initialisers run in declaration order, so dao, request and response rely on app being
     * assigned first.
     */
    protected Dao dao = app.getDao();
    protected HttpServletRequest request = app.getRequest();
    protected HttpServletResponse response = app.getResponse();
    /** 本视图内的显示值缓存 */
    protected Map<String, String> bufferClassName = new HashMap<>();

    public String service(Map<String, Object> map) throws SQLException, IOException {
        // Returning null means ActionEntity renders no template unless a subclass overrides the
        // method.
        return null;
    }

    public String index(Map<String, Object> map) throws SQLException, IOException {
        return null;
    }

    public String login(Map<String, Object> map) throws SQLException {
        return null;
    }

    /**
     * save 为 true 时记下当前地址（保存、删除后跳回这里），为 false 时返回记下的地址
     */
    protected String backUrl(boolean save) {
        if (save) {
            // The query string is kept so the return address reopens the same filtered or paged
            // list.
            String q = request.getQueryString();
            String url = request.getRequestURI() + (q == null ? "" : "?" + q);
            // One attribute per session, so the most recently saved address replaces any earlier
            // one.
            request.getSession().setAttribute("__JDiy_Jump__", url);
            return url;
        }
        Object url = request.getSession().getAttribute("__JDiy_Jump__");
        // Without a saved address this gives "".
        return url == null ? "" : url.toString();
    }

    /**
     * 字段的显示文本（HTML 转义）
     */
    protected String fmtVal(Rs r, String field) {
        // r.get never returns null, so the result is never null.
        return html(r.get(field));
    }

    /**
     * 转义HTML属性及文本中的特殊字符
     */
    static String html(String s) {
        if (s == null) return null;
        // & is replaced first, because replacing it later would turn the &lt; just produced into
        // &amp;lt;. For example, <a href="x"> becomes &lt;a href=&quot;x&quot;&gt;.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    /**
     * 转义JavaScript字符串中的特殊字符
     */
    static String jsStr(String s) {
        if (s == null) return null;
        // The backslash is doubled first so the \' added next is not doubled again. Double quotes
        // are left as they are, so the result belongs inside single-quoted literals.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "\\r").replace("\n", "\\n");
    }

    /**
     * 请求给出的表名须是 JDiy 系统表、在 jdiy_tb 中注册的表或菜单所用的表，否则拒绝（表名不能作为 SQL 参数，只能对照这份名单）
     */
    protected void checkTable(String table) {
        // Upper-casing matches the UPPER(tb) in the lookups, making the comparison
        // case-insensitive.
        String tb = table.toUpperCase();
        // The four system table names pass without a query. Any other name must be found in
        // jdiy_tb, or failing that in jdiy_mm, and it is bound there as a parameter.
        if (!tb.matches("JDIY_(SYS|MM|VI|TB)")
                && dao.rs(new Args("jdiy_tb", "UPPER(tb)=?", "id").setParams(tb)).isNull()
                && dao.rs(new Args("jdiy_mm", "UPPER(tb)=?", "id").setParams(tb)).isNull())
            throw new JDiySecurityException("对不起，您指定的数据表不存在或未注册！");
    }

    /**
     * 树表节点（isc=1）的下拉选项 {文本, 值}：rootId 之下 depth 层以内（0 不限）的节点，不含 currentId；
     * noFirst 为 false 时第一项是根节点 topId。
     */
    protected List<String[]> getTreeOption(String table, String rootId, String currentId, boolean noFirst, int depth,
            String topId, String indent, int level) throws SQLException {
        List<String[]> list = new ArrayList<>();
        // Only the outermost call adds the root entry, because the recursive calls pass noFirst as
        // true.
        if (level == 1 && !noFirst) {
            Rs top = dao.rs(new Args(table, "id='" + topId + "'", "t0"));
            // When topId has no row, the label falls back to 顶级节点.
            list.add(new String[] { top.isNull() ? "顶级节点" : top.get("t0"), topId });
        }
        // With depth 2, children (level 1) and grandchildren (level 2) are listed and level 3
        // stops. A depth of 0 sets no limit.
        if (depth > 0 && level > depth)
            return list;
        for (Rs r : dao.ls(new Args(table, "tid='" + rootId + "' AND isc=1 ORDER BY sort, id", "id,t0")).getItems()) {
            // Skipping currentId also skips its whole subtree, so neither it nor its descendants
            // are offered.
            if (r.get("id").equals(currentId))
                continue;
            // Each level adds one full-width space and a space to the indent, so a grandchild
            // appears two steps in.
            list.add(new String[] { indent + "\u3000 " + r.get("t0"), r.get("id") });
            list.addAll(getTreeOption(table, r.get("id"), currentId, true, depth, topId, indent + "\u3000 ", level + 1));
        }
        return list;
    }

    /**
     * 删除链接的标记：记录有下级数据（tid 指向它）时为 " datason"，页面据此提示而不提交删除
     */
    protected String sonMark(String table, String id) throws SQLException {
        // Counts rows whose tid equals id, and any count above zero marks the record.
        return dao.len(new Args(table, "tid='" + id + "'")) > 0 ? " datason" : "";
    }

    /**
     * JDiy 数据目录，与 JDiy 环境的数据目录相同
     */
    protected String getJDiyDataPath() {
        String sae = app.getJDiyProp("saeWrapper");
        return sae != null && !"".equals(sae) ? "saestor://" + sae + "/JDiy_data" : app.getRealPath("") + "/JDiy_data";
    }
}
