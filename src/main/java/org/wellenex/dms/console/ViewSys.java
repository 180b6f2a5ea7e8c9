/*
 * Supplies the data and template names for the console's system pages; each method fills the given
 * map and returns the view name. menu builds a two-level tree from jdiy_mm, where developers see
 * every entry for the chosen cid and ordinary accounts see only the ids listed in their role's t15
 * field. Child entries without their own url get one derived from their controller type in
 * jdiy_vi.
 */
package org.wellenex.dms.console;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.wellenex.core.App;
import org.wellenex.core.Args;
import org.wellenex.core.Rs;
import org.wellenex.dms.WebHelper;

/**
 * DMS 系统视图层 <br>
 */
public final class ViewSys extends AbstractView {

    public String about(Map<String, Object> map) throws SQLException, IOException {
        // The version string joins App.NAME and App.VERSION with a hyphen.
        map.put("jdiy_version", App.NAME + "-" + App.VERSION);
        return "about";
    }

    public String loading() throws IOException {
        return "loading";
    }

    public String menu(Map<String, Object> map) throws SQLException {
        String cid = app.get("cid");

        if (!cid.equals("JD_CtrlMM")) { // 非菜单控制器时，生成菜单及其子菜单
            // rt is put inside IN (...); the default '' keeps that clause valid when the role row
            // is missing and matches no ordinary id.
            String rt = "''";
            String cidSql = cid.replace("\\", "\\\\").replace("'", "''"); // 转义后再拼入SQL
            Args ags = new Args("jdiy_mm", null, "id,tit,url,tb,rid,ctrl,prm");
            boolean devMode = false;
            if (WebHelper.isLoginDev()) {
                devMode = true;
                ags.setFilter("cid='" + cidSql + "' AND tid='0000000000' ORDER BY sort, id");
            } else {
                // 普通账号只显示其角色有权限的菜单
                Rs rsd = dao.rs(new Args("jdiy_sys", "id='" + app.var("userRoleId") + "'", "t15"));
                if (!rsd.isNull()) {
                    rt = rsd.get("t15");
                }
                ags.setFilter("cid='" + cidSql + "' AND tid='0000000000' AND id IN (" + rt + ") ORDER BY sort, id");
            }
            // Cloned before listing, so the child query reuses the table and columns while getting
            // its own filter.
            Args args1 = ags.clone();
            Rs[] items = dao.ls(ags).getItems();
            Map<String, Rs[]> children = new HashMap<String, Rs[]>();
            for (Rs item : items) {
                item.set("tit1", item.get("tit", 16));
                // Children point at their parent through tid, and ordinary accounts are limited by
                // the same role id list.
                args1.setFilter("tid='" + item.get("id") + "'"
                        + (devMode ? "" : "AND id IN (" + rt + ")") + " ORDER BY sort, id");
                Rs[] item1s = dao.ls(args1).getItems();
                Args args2 = new Args("jdiy_vi", null, "type");
                for (Rs item1 : item1s) {
                    String href = item1.get("url");
                    if (href.equals("")) {
                        // 未配置地址时，根据控制器类型生成链接
                        args2.setFilter("id='" + item1.get("ctrl") + "'");
                        Rs rsd1 = dao.rs(args2);
                        // An unknown controller leaves href empty.
                        if (rsd1.isNull()) {
                            href = "";
                        } else {
                            String type = rsd1.get("type");
                            // Input types go to the Input service: with editOnly the link edits
                            // record rid directly, otherwise it opens a new record under parent
                            // rid. list and image go to their Output view, and any other type is
                            // capitalised into a service name, so form becomes service@Form.
                            if (type.startsWith("input")) {
                                String suffix = item1.get("prm").contains("editOnly")
                                        ? "&id=" + item1.get("rid")
                                        : "&rid=" + item1.get("rid") + "&id=";
                                href = "~.jd?~=service@Input&mmId=" + item1.get("id")
                                        + "&ctrl=" + item1.get("ctrl") + suffix;
                            } else if (!type.equals("list") && !type.equals("image")) {
                                type = type.substring(0, 1).toUpperCase() + type.substring(1);
                                href = "~.jd?~=service@" + type + "&mmId=" + item1.get("id");
                            } else {
                                href = "~.jd?~=" + type + "@Output" + "&mmId=" + item1.get("id");
                            }
                        }
                    }
                    item1.set("href", href);
                }
                // Keyed by parent id so the template can find each top item's children.
                children.put(item.get("id"), item1s);
            }
            map.put("menus", items);
            map.put("children", children);
            return "sys.menu";
        }

        if (WebHelper.isLoginDev()) { // 开发者登录
            map.put("SYSTEM_CONFIG", true);
        }
        return "sys.menu";
    }
}
