/*
 * Static console helpers that read login state from the current App's variables. They also build
 * HTML fragments for delete links and save forms.
 */
package org.wellenex.dms;

import org.wellenex.core.App;
import org.wellenex.core.Rs;
import org.wellenex.util.Sec;
import org.wellenex.util.Txt;

/**
 * 控制台的登录判断与页面片段。
 */
public final class WebHelper {
    private WebHelper() {
    }

    /**
     * 普通账号或开发者已登录
     */
    public static boolean isLogin() {
        // An empty userId variable means no ordinary account is logged in.
        return !"".equals(App.get().var("userId")) || isLoginDev();
    }

    /**
     * 开发者（jdiy.xml 的 devUid/devPwd）已登录
     */
    public static boolean isLoginDev() {
        App app = App.get();
        String dev = app.var("_JDiy_dev");
        // The session value must equal the hash of devUid and devPwd concatenated, so changing
        // either in jdiy.xml invalidates values already stored.
        return !"".equals(dev) && dev.equals(Sec.MD5Encrypt(app.getJDiyProp("devUid") + app.getJDiyProp("devPwd"), 16));
    }

    /**
     * 把请求中的参数（逗号分隔的名称）写入记录
     */
    public static void setAll(Rs d, String commaCols) {
        App app = App.get();
        // Spaces are stripped first, so "title, sort" names the columns "title" and "sort".
        for (String col : Txt.split(commaCols.replace(" ", ""), ","))
            d.set(col, app.get(col));
    }

    /**
     * 删除链接的属性；abortMsg 不为 null 时，有下级数据的记录不删除并提示 abortMsg，为 null 时下级数据一并删除
     */
    public static String getDelete(Rs r, String abortMsg) {
        // Uses the first primary-key column, or "id" when no key has been set.
        String id = r.get(r.getPK() == null ? "id" : r.getPK()[0]);
        // The signature from App.getSign travels with the id so the delete request can be checked
        // against it.
        return "id=\"delete\" dataid=\"" + id + "\" datasigner=\"" + App.get().getSign(id) + "\" datatable=\""
                + r.getTable() + "\"" + (abortMsg == null ? "" : " dataabort=\"" + abortMsg + "\"");
    }

    /**
     * 保存表单的隐藏域：加密的记录 ID
     */
    public static String getSave(Rs rs, boolean flag) {
        return "<input type=\"hidden\" name=\"__JDiy_Id__\" value=\""
                + Sec.AESEncrypt(rs.get("id"), "AES_KEY_PLACEHOLDER") + "\" />";
    }
}
