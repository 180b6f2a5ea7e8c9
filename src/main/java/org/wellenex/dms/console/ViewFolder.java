/*
 * Renders one level of a tree-structured table as a clickable folder list for a menu view. service
 * reads the menu entry and its controller's prm settings, and a submitted sortIds list
 * short-circuits into a batch rewrite of sort numbers. Otherwise it lists the children of the last
 * node in the dot-separated path and builds breadcrumb links through getLocLink. Each row then
 * gets a navigation link, display text and delete attributes for the "view.dir" template.
 */
package org.wellenex.dms.console;

import java.sql.SQLException;
import java.util.Map;

import org.wellenex.core.Args;
import org.wellenex.core.Rs;
import org.wellenex.core.ex.JDiyConfigException;
import org.wellenex.dms.WebHelper;
import org.wellenex.dms.beans.Prm;
import org.wellenex.dms.beans.PrmSet;
import org.wellenex.util.Txt;

public final class ViewFolder extends AbstractView {
	@Override
	public String service(Map<String, Object> map) throws SQLException {
		// 获取路由所指向的视图信息
		String mmId = app.get("mmId");
		Rs view = dao.rs(new Args("jdiy_mm", "id=?", "tit,tb,rid,ctrl").setParams(mmId));
		if (view.isNull()) {
			throw new JDiyConfigException("视图不存在或参数不正确,请检查视图的有效性！");
		}
		String tb = view.get("tb");// 左表
		String rid = view.get("rid");// 右表节点ID
		String ctrl = view.get("ctrl");// 视图控制器ID
		String uiTit = view.get("tit");// 视图标题
		Rs CTRL = dao.rs(new Args("jdiy_vi", "id='" + ctrl + "'"));
		Prm _prm = new PrmSet(CTRL.get("prm")).get("prm");
		if (CTRL.isNull() || _prm == null || tb.equals("")) {
			throw new JDiyConfigException("视图不存在或参数不正确,请检查视图的有效性！");
		}
		String[] sa;
		String ids = app.get("sortIds");// 如果为列表中的排序按钮提交而来
		if (!ids.equals("")) {
			// 修改排序号
			sa = Txt.split(ids, ",");
			for (int i = 0; i < sa.length; i++) {
				// Rows get sort values in steps of ten in submitted order, so "a,b,c" becomes 10,
				// 20, 30, leaving gaps for later inserts.
				dao.exec("UPDATE " + tb + " SET sort=" + (10 + i * 10) + " WHERE id=?", sa[i]);
			}
			map.put("script", "JSer.url().set('JD_Status','successUpdate').go();");
			return "part.result";
		}
		backUrl(true); // 备份URL以便其后续页跳转回本页
		String path = app.get("path");// 获取当前导航下标 id.id…系列
		int rownum = Txt.parseInt(_prm.get("rownum"), 3);// 获取列表控件中要显示条目数
		int depth = Txt.parseInt(_prm.get("depth"), 1);// 获取列表控件中树访问的深度
		if (path.equals("")) {
			path = rid;// 如果没有导航信息，从左表指定的根节点开始
		}
		// Only the last path segment is used as the parent id, so path "r.x.y" lists the children
		// of "y", restricted to isc=1 rows in sort order.
		Rs[] rsArr = dao.ls(new Args(tb, "isc=1 AND tid=? ORDER BY sort").setParams(path.substring(path.lastIndexOf(".") + 1))).getItems();
		// 基准信息赋值
		map.put("uiTit", uiTit);
		map.put("rownum", rownum);
		map.put("mmId", mmId);
		map.put("tb", tb);
		map.put("rid", rid);
		map.put("inCtrlId", _prm.get("inObj"));// 添加或修改传递进去的控制器ID
		sa = Txt.split(path, ".");
		// 生成链接路径字符串
		String subPath = sa[0];
		StringBuilder sb = new StringBuilder("");
		// The loop starts at 1, so the root segment never appears in the breadcrumb; subPath grows
		// as "r.x", then "r.x.y", and only the last segment is unlinked.
		for (int i = 1; i < sa.length; i++) {
			subPath += "." + sa[i];
			sb.append(getLocLink(tb, subPath, sa[i], i == sa.length - 1));
		}
		map.put("locationLinks", sb.toString());
		map.put("AddEdt", _prm.get("mge").contains("AddEdt"));
		map.put("Delete", _prm.get("mge").contains("Delete"));
		map.put("BatSort", _prm.get("mge").contains("BatSort"));
		String usrTit = _prm.get("usrTit");
		String lbAbortMsg = "对不起，此" + usrTit + "下面还有子" + usrTit + "或内容.\r\n在您将这些信息删除或移至其它" + usrTit + "之前，\r\n您不能删除此" + usrTit + "！";
		if (rsArr.length > 0) {
			for (int i = 0; i < rsArr.length; i++) {
				// 如果访问树的深度不足，就不添加链接
				if (depth == 0 || depth > sa.length) {
					rsArr[i].set("__href__", "javascript:JSer.url().set('path','" + html(jsStr(path + "." + rsArr[i].get("id"))) + "').go()");
				}
				// fd0 and fd1 hold "field=..." settings, and only the part before '=' names the
				// column to format.
				String n = Txt.split(_prm.get("fd0"), "=")[0];
				String __txt__ = fmtVal(rsArr[i], n);
				// 是否有第二个显示项目
				if (!_prm.get("fd1").equals("")) {
					String n1 = fmtVal(rsArr[i], Txt.split(_prm.get("fd1"), "=")[0]);
					if (!"".equals(n1)) {
						__txt__ += " - " + n1;
					}
				}
				rsArr[i].set("__txt__", __txt__);
				// Delete操作属性
				if (_prm.get("mge").contains("Delete")) {
					// With DelAll configured, no abort message is passed, so the delete attribute
					// is built without the child-exists warning.
					String ds = WebHelper.getDelete(rsArr[i], _prm.get("mge").contains("DelAll") ? null : lbAbortMsg);
					rsArr[i].set("__deleteAttr__", ds + sonMark(tb, rsArr[i].get("id")));
				}
			}
		}
		map.put("tid", path.substring(path.lastIndexOf(".") + 1));// 将当前节点值作为添加新条目的tid默认值
		map.put("list", rsArr);// 列表信息
		return "view.dir";
	}

	/*
	 * 根据节点id获取地址链接
	 * 
	 */
	private String getLocLink(String tb, String path, String id, boolean isEnd) throws SQLException {
		// 获取名称
		Rs d = dao.rs(new Args(tb, "id=?", "t0").setParams(id));
		// If the node row is missing, the raw id is shown instead of a name.
		if (d.isNull()) {
			return id;
		}
		String s = "";
		// Every segment but the last is wrapped in a link that re-navigates to its partial path
		// and is followed by a ">>" separator.
		if (!isEnd) {
			s += "<a href=\"javascript:JSer.url().set('path','" + html(jsStr(path)) + "').go();\">";
		}
		s += d.get("t0");
		if (!isEnd) {
			s += "</a> &gt;&gt; ";
		} else {
			s += " ";
		}
		return s;
	}
}
