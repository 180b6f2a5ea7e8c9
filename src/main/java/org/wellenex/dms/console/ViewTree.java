/*
 * Renders a tree view of a table, driven by a menu record and a view configuration that are both
 * loaded from the database. On a request carrying a comma-separated id list, service saves a new
 * sort order and returns a result script; otherwise it fills the page model with either a flat
 * listing of one parent's children (sort mode) or nested tree HTML. The tree HTML comes from
 * getTree, which calls itself once per level. getTree reads the table name, depth limits and title
 * fields that service stores in instance fields, so service must set them first.
 */
package org.wellenex.dms.console;

import java.sql.SQLException;
import java.util.Map;

import org.wellenex.core.Args;
import org.wellenex.core.Rs;
import org.wellenex.core.ex.JDiyConfigException;
import org.wellenex.dms.beans.Prm;
import org.wellenex.dms.beans.PrmSet;
import org.wellenex.util.Txt;

/**
 * 树型视图(支持排序)
 */
public final class ViewTree extends AbstractView{
	/**
	 * 表名
	 */
	private String tb,
					rid,
					depthAdd,	depthEdt,
					usrTit;
	/**
	 * depthDel is the shallowest depth that shows a delete link, and depthAllow is the deepest
	 * depth the tree renders.
	 */
	private int depthDel, depthAllow;
	private String tit0 = null,
				   tit1 = null;
	public String service(Map<String, Object> m) throws SQLException {
		final String mmId = app.get("mmId");
		// Loads the table name, control id, root parent id and title for this menu entry.
		Rs MENU = dao.rs(new Args("jdiy_mm", "id=?", "tb,ctrl,rid,tit").setParams(mmId));
		if(MENU.isNull()) throw new JDiyConfigException("视图不存在或参数不正确,请检查视图的有效性！");
		tb = MENU.get("tb");
		rid = MENU.get("rid");
		String ctrl = MENU.get("ctrl"),
			uiTit = MENU.get("tit");
		usrTit = "栏目";
		Rs CTRL = dao.rs(new Args("jdiy_vi", "id='" + ctrl + "'"));
		Prm _prm = new PrmSet(CTRL.get("prm")).get("prm");
		if(CTRL.isNull() || _prm == null || tb.equals("")) throw new JDiyConfigException("视图不存在或参数不正确,请检查视图的有效性！");
		final String bat = _prm.get("bat");
		
		depthAllow = Txt.parseInt(_prm.get("depth")); // 树形视图内容可使用的最大层数(用于控制树的层级展开)
		if(depthAllow == 0) depthAllow = 100;	// 最大展开100级栏目,若需求超过此值可改此处
		// Keeps only the first "="-separated piece of fd0, which names the column shown as each
		// node's main label.
		tit0 = Txt.split(_prm.get("fd0"),"=")[0];
		final String tmpFd1 = _prm.get("fd1");
		if(tmpFd1 != null && !tmpFd1.equals("")) tit1 = Txt.split(tmpFd1,"=")[0];
		else tit1 = null;
		
		final String sortTid = app.get("sortTid"); // 为空则为普通模式,否则为排序模式
		String ids = app.get("sortIds");
		if(!ids.equals("")) {
			//############## 执行排序逻辑 ##############//
			String[] sa = Txt.split(ids,",");
			for (int i=0;i<sa.length;i++) {
				// Renumbers siblings in steps of ten, in the order given; for ids "a,b,c" this
				// sets a=10, b=20, c=30.
				dao.exec("UPDATE " + tb + " SET sort=" + (i * 10 + 10) + " WHERE id=?", sa[i]);
			}
			// Reloads the page with a success status; the random "_" value makes each reload URL
			// different.
			m.put("script", "JSer.url().set('JD_Status','successUpdate').set('_',Math.random()).go();");
			return "part.result";
		} else {
			//############## 显示数据 ##############//
			this.backUrl(true);
			m.put("tb", tb);
			m.put("mmId", mmId);
			m.put("uiTit", uiTit);
			m.put("inCtrl", _prm.get("inObj"));
			m.put("rid", rid);
			m.put("nodeName", _prm.get("usrTit"));
			usrTit = _prm.get("usrTit");
			
			// Wrapping the list in commas lets contains match whole entries only; for "2,13" the
			// string ",2,13," contains ",13," but not ",3,".
			depthAdd = "," + _prm.get("depthAdd") + ",";
			depthEdt = "," + _prm.get("depthEdt") + ",";
			depthDel = Txt.parseInt(_prm.get("depthDel"));
			// A value below 1 becomes 1000, so delete links appear only at depth 1000 or deeper.
			if(depthDel < 1) depthDel = 1000; // 未设置时视为不允许删除
			
			if(sortTid.equals("")) { // 普通模式
				
				// Roots sit at depth 1, so a root may be added when depth 1 or the wildcard 0 is
				// listed.
				m.put("allowAddRootNode", depthAdd.contains(",1,") || depthAdd.contains(",0,")); // 是否允许添加根节点 - 根节点的深度为1
				
			} else { // 排序模式
				m.put("showSort", true);
			}
			// 组装在无法删除此栏目的提示录
			String ldAbortMsg = bat.contains("DelAll") ? "" : "对不起，此" + usrTit + "下面还有子" + usrTit + 
						"或内容.\r\n在您将这些信息删除或移至其它" + usrTit + "之前，\r\n您不能删除此" + usrTit + "！";
			// The message is empty when bat contains "DelAll".
			m.put("ldAbortMsg", ldAbortMsg);
			
			if (!sortTid.equals("")) { // 排序部分的逻辑
				// Sort mode lists only the direct children of sortTid, in their current sort
				// order.
				final Args pms = new Args(tb, "tid=? ORDER BY sort").setParams(sortTid);
				Rs[] nodes = dao.ls(pms).getItems();
				for(Rs node : nodes) {
					node.set("t0", this.fmtVal(node, tit0));
				}
				m.put("nodes", nodes);
			} else { // 普通模式
				// The tree starts from the configured root parent id, and "1=1" gives a base
				// filter to add conditions to.
				Treeargs tm = new Treeargs(rid, new Args(tb, "1=1"));
				// 组装树形菜单HTML
				m.put("treeHtml", getTree(_prm, tm, "", mmId, 1)); // 第一层深度为1
			}
		}
		return "view.tree";
	}

	/**
	 * 获取树目录
	 */
	private String getTree(Prm _prm, Treeargs tm, String pf, String mmId, final int depth) throws SQLException {
		// Stops the recursion once a level goes past depthAllow.
		if(depth > depthAllow) return "";
		
		StringBuilder sb = new StringBuilder("");
		if (tm.getRootId() != null && !tm.getRootId().equals("")) { // 树必须指定根结点
			String tmpF = tm.getArgs().getFilter();
			String attF = tmpF == null ? "" : tmpF + " AND ";
			tm.getArgs().setFilter(attF + "tid='" + tm.getRootId() + "' AND isc=1 ORDER BY sort");
			
			Rs[] d = dao.ls(tm.getArgs()).getItems();
			tm.getArgs().setFilter(tmpF);
			
			if (d.length != 0) {
				for (int i = 0; i < d.length; i++) {			
					// pf1 is the indent prefix for this node's children; the last sibling adds
					// tree_b and the others add tree_s.
					String pf1 = pf +
					 			 "<img src=\"../JDiy_bin/img/tree_"+(i == d.length-1?"b":"s")+".gif\" border=\"0\" />";
					 // 重新生成一个条件更加的,只认子级对象的条件
					 Args pm1 = tm.getArgs().clone();
					 // Builds a copy of the filter that matches this node's active children, used
					 // only to count them.
					 pm1.setFilter(attF + "tid='" + d[i].get("id") + "' AND isc=1 ORDER BY sort");
					 tm.setRootId("0000000000"); // 暂时修改root上级
					 int sNum = dao.len(pm1);
					 // A row is clickable to expand only when a deeper level may still be shown.
					 String chk = depth < depthAllow ? " name=\"d2t\" id=\"i"+html(d[i].get("id"))+"\" title=\"点击展开/关闭\" style=\"cursor:pointer\"" : "";
					 sb.append("<table cellpadding=0 cellspacing=0 border=0 width=\"100%\"><tr class=\"treeItem\"")
					   .append(chk).append("><td>");
					 sb.append("<table cellpadding=0 cellspacing=0 border=0><tr>")
					    .append("<td nowrap>").append(pf).append("</td>")
						.append("<td><img id=\"img_").append(html(d[i].get("id"))).append("\" src=\"../JDiy_bin/img/tree_")
					    .append((sNum > 0 && depth < depthAllow) ? "o" : i == d.length-1 ? "e" : "n")
					    .append(".gif\" border=\"0\" />"); // open/close(close) icon
					 sb.append("</td>")
					    .append("<td>&nbsp;&nbsp;");
					 
					 //######## 显示数据值 ########//
					 sb.append(fmtVal(d[i], tit0));
					 if(tit1 != null) sb.append("&nbsp;&nbsp;-&nbsp;&nbsp;").append(fmtVal(d[i],tit1)); // 附加一层取值
					 
					 // The node with this fixed id gets no sort link, edit link or delete link.
					 boolean canEdt = !"z0000000s0".equals(d[i].get("id"));
					 // 添加排序部分的代码
					 sb.append("&nbsp;&nbsp;<span class=\"txtC\">(排序：");
						 // A sort link appears only when the node has siblings to reorder with.
						 if(canEdt && d.length > 1) { // 本节点是唯一节点就不需要排序了,
							                         // 不允许编辑的元素不参与排序操作
							sb.append("<a name=\"sortLnk\" noEvt=\"noEvt\" href=\"javascript:doSort('").append(html(jsStr(d[i].get("tid"))))
							  .append("');\" title=\"点击此处排序\" onmousemove=\"return false;\">");
						}
						sb.append(html(d[i].get("sort")));
						if(canEdt && d.length > 1) {
							sb.append("</a>");
						}
					sb.append(")</span>");
					 sb.append("</td>");
					 sb.append("</tr></table></td>")
					 	.append("<td align=\"right\"><table onmousemove=\"return false;\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr>")
					 	.append("<td width=\"100\">");
							// #允许添加结点# 到此处判断
					 		if((depthAdd.contains(",0,") || depthAdd.contains("," + (depth+1) + ","))
					 				&& depth < depthAllow) {
					 			sb.append("<img src=\"../JDiy_bin/img/add.gif\" align=\"absmiddle\" />")
								  .append("<a href=\"~.jd?~=service@Input&mmId=")
						 		  .append(html(mmId)).append("&amp;tb=").append(html(tb))
						 		  .append("&amp;ctrl=").append(html(_prm.get("inObj")))
						 		  .append("&rid=").append(html(rid))
						 		  .append("&tid=").append(html(d[i].get("id")))
						 		  .append("\">添加").append(depth+1).append("级").append(usrTit).append("</a>");
					 		}
					 		
					 	sb.append("</td>")
					 		.append("<td width=\"75\">");
					 // #修改结点# 到此处判断
					 if(canEdt && (depthEdt.contains(",0,") || depthEdt.contains("," + (depth) + ","))) {
					 		sb.append("<img src=\"../JDiy_bin/img/edt.gif\" align=\"absmiddle\" />")
							  .append("<a href=\"~.jd?~=service@Input&mmId=")
					 		  .append(html(mmId)).append("&amp;tb=").append(html(tb))
					 		  .append("&amp;ctrl=").append(html(_prm.get("inObj")))
					 		  .append("&rid=").append(html(rid))
					 		  .append("&amp;id=").append(html(d[i].get("id")))
					 		  .append("\">修改").append(usrTit).append("</a>");
					 	}
					 sb.append("</td>")
					 	.append("<td width=\"75\">");
					 
					 // #删除结点# 到此处判断
					 if(canEdt && depth >= depthDel) {
					 		sb.append("<img src=\"../JDiy_bin/img/del.gif\" align=\"absmiddle\" />")
					 		  .append("<a id=\"delete\" dataid=\"")
					 		  .append(html(d[i].get("id")))
					 		  .append("\" datasigner=\"")
					 		  .append(html(app.getSign(d[i].get("id"))))
					 		  .append("\" datatable=\"")
					 		  .append(html(d[i].getTable())).append("\"").append(sonMark(tb, d[i].get("id")))
					 		  .append(" style=\"cursor:pointer;text-decoration:underline\" noEvt=\"noEvt\">删除").append(usrTit).append("</a>");
					 } 
					 
					sb.append("</td></tr></table></td>");
					sb.append("</tr></table>"); // 结束主表

					 // The root is set to this node so that the recursive call lists its children.
					 tm.setRootId(d[i].get("id")); // 恢复树形菜单的根节点
					 // Children go into a hidden div that is opened from the row carrying the same
					 // id suffix.
					 if (sNum > 0 && depth < depthAllow) {
						 sb.append("<div class=\"tson\" id=\"son_").append(html(d[i].get("id"))).append("\"")
					 	   .append(" style=\"display:none\">").append(getTree(_prm, tm, pf1, mmId, depth + 1))
					 	   .append("</div>");
					}
				}
			}
		} else {
			sb.append("对不起,未指定根节点.");
		}
		return sb.toString();
	}
}
