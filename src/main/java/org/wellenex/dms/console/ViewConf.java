/*
 * Serves the console screens that configure channels, menus, views and registered data tables. The
 * void methods answer AJAX calls by writing text, JavaScript or JSON-like data straight to the
 * response writer. The String methods fill the template map and return a template name. All of
 * them read request values through the inherited app object and reach the database through the
 * shared dao. Each save method decrypts the posted record id, copies the listed request fields
 * onto the row read by that id, and saves it. Node pickers and the node tree recurse down the tid
 * parent column of a table.
 */
package org.wellenex.dms.console;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.wellenex.core.Args;
import org.wellenex.core.Rs;
import org.wellenex.dms.WebHelper;
import org.wellenex.dms.nativesql.Nativesql;
import org.wellenex.util.Sec;
import org.wellenex.util.Txt;

/**
 * 菜单和视图 配置
 */
public final class ViewConf extends AbstractView {

	/** 检查水印图片是否存在 */
	public void checkWatermarkExists() throws IOException {
		PrintWriter out = response.getWriter();
		String fn = app.get("fn");
		// getRealPath resolves fn against the web application root, and only an existing regular
		// file counts as found, so a directory also yields "fail".
		File f = new File(request.getSession().getServletContext().getRealPath(fn));
		if (f.exists() && f.isFile()) {
			out.write("success");
		} else {
			out.write("fail");
		}
	}

	/** 检查视图名称是否重复 */
	public void chkRepeatCtrl() throws IOException, SQLException {
		PrintWriter out = response.getWriter();
		String tit = app.get("tit"), tit_old = app.get("tit_old");
		String filter = "type=? AND tit=?";
		// The reply is a JavaScript snippet for the client to run. An empty title, or one equal to
		// the previous title, sets isNoRepeat=true without querying.
		if (tit.equals(tit_old) || tit.equals("")) {
			out.write("isNoRepeat=true;");
		} else {
			// Three parameters get bound: fType, tit and tit_old. Renaming "A" to "B" counts views
			// of type fType titled "B" whose title is not "A".
			filter += " AND tit <> ?";
			int cnt = dao.len(new Args("jdiy_vi", filter).setParams(app.get("fType"), tit, tit_old));
			if (cnt == 0) {
				out.write("isNoRepeat=true;");
			} else {
				out.write("alert('对不起，您输入的视图名称『" + jsStr(tit) + "』在数据库中己经存在！');JSer('#tit')[0].select();isNoRepeat=false;");
			}
		}
	}

	/** 控制参数 */
	public void ctrlPrm() throws IOException, SQLException {
		PrintWriter out = response.getWriter();
		Rs d = dao.rs(new Args("jdiy_vi", "id=?", "prm").setParams(app.get("id")));
		// The reply always ends with a space, so it is never empty even when no view matches the
		// id.
		if (d.isNull()) {
			out.write(" ");
		} else {
			out.write(d.get("prm") + " ");
		}
	}

	/** 节点选择 */
	public void tidOpt() throws IOException, SQLException {
		PrintWriter out = response.getWriter();
		checkTable(app.get("tb"));
		// Recursion starts from the ten-zero top-level id with no indent, and zlt marks which
		// option is pre-selected.
		String opts = tidOpt_printTidOpt(app.get("tb"), app.get("zlt"), "0000000000", "");
		out.write("<select onchange=\"JSer('#rid').val(this.value)\" style=\"width:" + html(app.get("width")) + "\">\r\n" +//
				"<option value=\"\">==选择节点==</option>\r\n" + //
				"<option value=\"0000000000\" " + "style=\"background-color:#ddd\"" + //
				(app.get("zlt").equals("0000000000") ? " selected" : "") + ">顶级节点</option>" + opts + "</select>");
	}

	/** 读取数据表结构 */
	public void tbStruts() throws IOException, SQLException {
		PrintWriter out = response.getWriter();
		String tb = app.get("tb");
		// A table name that is empty or not registered in jdiy_tb yields an empty array and no
		// column query.
		if ("".equals(tb) || dao.rs(new Args("jdiy_tb", "tb=?").setParams(tb)).isNull()) {
			out.write("[]");
			return;
		}
		try {
			out.write("[");
			int i = 0;
			// The always-false filter returns no rows but still exposes the table's column
			// metadata.
			Rs r = dao.rs(new Args(tb, "1=0"));
			String[] colNames = r.getCols();
			// Columns are listed alphabetically, not in table order.
			Arrays.sort(colNames);
			for (String col : colNames) {
				// The comma goes before every entry except the first.
				if (i++ > 0) {
					out.write(",");
				}
				out.write("{'field': '" + col + "', 'type':'" + r.getTypeName(col) + "'}");
			}
			out.write("]");
		} catch (Exception ex) {
			out.write("[]");
		}
	}

	/** AJAX保存MM  */
	public void do_save_menu() throws IOException, SQLException {
		PrintWriter out = response.getWriter();
		String id = Sec.AESDecrypt(app.get("__JDiy_Id__"), "AES_KEY_PLACEHOLDER");
		Rs d = dao.rs(new Args("jdiy_mm", "id='" + id + "'"));
		WebHelper.setAll(d, "id,tid,cid,tb,rid,ctrl,tit,sName,url,sort,prm");
		// Set after setAll so the decrypted id, not any posted id value, is what gets saved.
		d.set("id", id);
		dao.save(d);
		// 同步子菜单的频道
		dao.exec("UPDATE jdiy_mm SET cid=? WHERE tid=?", app.get("cid"), id);
		out.print("success");
	}

	/** AJAX保存频道  */
	public void do_save_chn() throws IOException, SQLException {
		PrintWriter out = response.getWriter();
		String id = Sec.AESDecrypt(app.get("__JDiy_Id__"), "AES_KEY_PLACEHOLDER");
		Rs d = dao.rs(new Args("jdiy_mm", "id='" + id + "'"));
		WebHelper.setAll(d, "id,tit,sort,url");
		// A channel is a jdiy_mm row whose tid and cid are both the top-level id. ls_chn finds
		// channels by that cid.
		d.set("tid", "0000000000").set("cid", "0000000000");
		d.set("id", id);
		dao.save(d);
		out.print("success");
	}

	/** AJAX保存ctrl  */
	public void do_save_view() throws IOException, SQLException {
		String id = Sec.AESDecrypt(app.get("__JDiy_Id__"), "AES_KEY_PLACEHOLDER");
		Rs d = dao.rs(new Args("jdiy_vi", "id='" + id + "'"));
		WebHelper.setAll(d, "id,tit,type,prm,tb,tbpk,dmpk");
		// An empty key column falls back to "id".
		if ("".equals(d.get("tbpk"))) {
			d.set("tbpk", "id");
		}
		// The view type comes from fType and overrides any type set by setAll.
		d.set("id", id).set("type", app.get("fType"));
		dao.save(d);
		response.getWriter().write("success");
	}

	/** 树形节点管理 */
	public String tree(Map<String, Object> map) throws SQLException {
		String tb = app.get("tb");
		String mmId = app.get("mmId");
		String sortTid = app.get("sortTid");
		String ids = app.get("sortIds");
		if (!"".equals(tb)) {
			checkTable(tb);
		}
		// Reorder mode: ids are ranked in the order posted, so "a,b,c" gives a=10, b=20, c=30. The
		// script then reloads with a status flag and a random value to avoid a cached page.
		if (!ids.equals("")) {
			String[] sa = Txt.split(ids, ",");
			for (int i = 0; i < sa.length; i++) {
				dao.exec("UPDATE " + tb + " SET sort=" + ((i + 1) * 10) + " WHERE id=?", sa[i]);
			}
			map.put("script", "JSer.url().set('JD_Status','successUpdate').set('_',Math.random()).go();");
			return "part.result";
		} else {
			backUrl(true);
			map.put("tables", dao.ls(new Args("jdiy_tb", "flag=0 ORDER BY tb", "tb,tit")).getItems());
			map.put("tb", app.get("tb"));
			map.put("mmId", mmId);
			// With no sortTid the whole tree is drawn; otherwise only the children of sortTid are
			// listed for sorting.
			if (sortTid.equals("")) {
				if (tb == null || "".equals(tb)) {
					map.put("treeHtml", "请先点击上面的下拉菜单选择要操作的数据表！");
				} else {
					// The tree starts at the ten-zero top-level id with an unfiltered Args on the
					// chosen table.
					Treeargs tm = new Treeargs("0000000000", new Args(tb));
					map.put("treeHtml", tree_getTree(tb, tm, "", mmId, 2));
				}
			} else {
				map.put("showSort", true);
				Args pms = new Args(tb, "tid=? ORDER BY sort").setParams(sortTid);
				map.put("nodes", dao.ls(pms).getItems());
			}
			return "conf.tree";
		}
	}

	/** 视图管理列表 */
	public String ls_view(Map<String, Object> map) throws SQLException {
		backUrl(true);
		String key = app.get("key");
		String ctrlType = app.get("ctrlType");
		// The title filter uses the database dialect's LIKE form, and the type parameter is bound
		// only when a type is given.
		Args args = new Args("jdiy_vi", (key.equals("") ? "1=1" : " " + Nativesql.getInstance(dao.getDbType()).getLikeFilter("tit", key)) + (ctrlType.equals("") ? "" : " AND type=?") + " ORDER BY tit", "id, tit, type");
		if (!ctrlType.equals("")) {
			args.setParams(ctrlType);
		}
		Rs d[] = dao.ls(args).getItems();
		// 控件使用统计
		Args args1 = new Args("jdiy_mm");
		// A view's useCount adds the views whose prm holds an <JD_inObj> reference starting with
		// its id to the menus whose ctrl equals its id.
		for (Rs r : d) {
			args.setFilter("prm LIKE '%<JD_inObj>" + r.get("id") + "<%'");
			int useCount = dao.len(args);
			args1.setFilter("ctrl='" + r.get("id") + "'");
			useCount += dao.len(args1);
			r.set("useCount", useCount);
		}
		map.put("items", d);
		return "conf.view_ls";
	}

	/** 频道管理列表 */
	public String ls_chn(Map<String, Object> map) throws SQLException {
		backUrl(true);
		// Channels are the jdiy_mm rows with the top-level cid, sorted by sort and then id.
		Rs d[] = dao.ls(new Args("jdiy_mm", "cid='0000000000' ORDER BY sort,id", "id,tit,sort,prm,url")).getItems();
		map.put("items", d);
		return "conf.chn_ls";
	}

	/** 菜单管理列表 */
	public String ls_mm(Map<String, Object> map) throws SQLException {
		backUrl(true);
		String chnId = app.get("cid");
		// 检索频道
		Args args = new Args("jdiy_mm", "cid='0000000000' AND (url IS NULL OR url='') ORDER BY sort, id", "id,tit");
		Rs dChn[] = dao.ls(args).getItems();
		map.put("chn", dChn);
		map.put("chnId", chnId);
		// 检索顶级菜单
		Args args1 = new Args("jdiy_mm", "tid='0000000000' AND cid=? ORDER BY sort, id", "id,tit,sort,url,ctrl,tb,rid,prm,url").setParams(chnId);
		Rs chn[] = dao.ls(args1).getItems();
		map.put("items", chn);
		// 检索菜单
		Map<String, Rs[]> children = new HashMap<String, Rs[]>();
		// Only two levels are read: the channel's top-level menus and each one's direct children.
		for (Rs mm : chn) {
			args1.setFilter("tid='" + mm.get("id") + "' ORDER BY sort,id");
			Rs[] sm = dao.ls(args1).getItems();
			children.put(mm.get("id"), sm);
			for (Rs s : sm) {
				// mType, ctrlName, tableName, nodeName
				Rs rs = dao.rs(new Args("jdiy_vi", "id='" + s.get("ctrl") + "'", "tit,type"));
				// A child menu with no matching view is shown as "custom" with the name "--".
				s.set("mType", rs.isNull() ? "custom" : rs.get("type"));
				s.set("ctrlName", rs.isNull() ? "--" : rs.get("tit"));
				// Table and node names are worked out only for menus that have no url.
				if (s.get("url").equals("")) {
                    rs = dao.rs(new Args("jdiy_tb", "tb='" + s.get("tb") + "'", "tit,flag"));
                    boolean isJDiyTable = false;
                    if (rs.isNull()) {
                        s.set("tableName", s.get("tb").equals("jdiy_sys") ? "『jdiy_sys』系统表" : "<span class=\"txtA\" title=\"未在JDiy数据表管理中注册\">" + s.get("tb") + "</span>");
                    } else {
                        s.set("tableName", "『" + s.get("tb") + "』" + rs.get("tit"));
                        // A table counts as managed only when it is registered and its flag is
                        // false.
                        isJDiyTable = !rs.getBoolean("flag");
                    }
                    if (isJDiyTable || s.get("tb").equals("jdiy_sys")) {
                        // The ten-zero rid is labelled as the top node; any other rid is looked up
                        // by id in the menu's table for its t0 text.
                        if (s.get("rid").equals("0000000000")) {
                            s.set("nodeName", "顶级节点");
                        } else {
                            rs = dao.rs(new Args(s.get("tb"), "id='" + s.get("rid") + "'", "t0"));
                            s.set("nodeName", rs.isNull() ? "<span class=\"txtA\">节点不存在或被删除</span>" : rs.get("t0"));
                        }
                    } else {
                        s.set("nodeName", "--");
                    }
				}
			}
		}
		map.put("children", children);
		return "conf.mm_ls";
	}

	/** 数据表管理列表 */
	public String ls_tb(Map<String, Object> map) throws SQLException {
		Args args = new Args("jdiy_tb", "ORDER BY tb", "id,tit,tb,flag");
		backUrl(true);
		Rs d[] = dao.ls(args).getItems();
		// The filter is cleared so each count covers the whole table.
		args.setFilter("");
		for (Rs r : d) {
			// flag
			r.set("flag", r.getInt("flag"));
			// cnt
			int cnt = 0;
			try {
				args.setTable(r.get("tb"));
				cnt = dao.len(args);
			} catch (Exception ex) {
				// A table that cannot be counted, for example one that does not exist, gets -1.
				cnt = -1;
			}
			r.set("cnt", cnt);
			// The delete link is offered only when the table is empty or its count failed.
			if (cnt <= 0) {
				r.set("delLink", WebHelper.getDelete(r, "连带删除"));
			}
		}
		map.put("items", d);
		return "conf.tb_ls";
	}

	/** 选择数据表 */
	public String input_popup(Map<String, Object> map) throws SQLException {
		Rs d[] = dao.ls(new Args("jdiy_tb", "1=1 ORDER BY tb", "tb, tit, flag")).getItems();
		map.put("tableList", d);
		return "conf.input_pop";
	}

	/** 配置自定义列表视图 */
	public String input_list(Map<String, Object> map) throws SQLException {
		String id = app.get("id");
		boolean isClone = app.get("clone").equals("true");
		Args args = new Args("jdiy_vi", "id=?", "id,tit,type,prm,tb,dmpk,tbpk").setParams(id);
		Rs rs = dao.rs(args);
		// A new or cloned view gets a fresh id, so saving it does not overwrite the source row.
		if (rs.isNull() || isClone) {
			rs.set("id", Rs.newId());
		}
		map.put("rs", rs);
		map.put("isClone", isClone);
		map.put("isAdd", rs.isNull());
		map.put("backUrl", backUrl(false));
		map.put("saveCode", WebHelper.getSave(rs, false));
		// INPUTS
		args.setFilter("id NOT LIKE 'SYS%' AND (type='input0' OR type='input1')");
		map.put("views", dao.ls(args).getItems());
		return "conf.list_in";
	}

	/** 配置自定义图片列表视图 */
	public String input_image(Map<String, Object> map) throws SQLException {
		boolean isClone = app.get("clone").equals("true");
		Args args = new Args("jdiy_vi", "id=?", "id,tit,type,prm,tb,tbpk,dmpk").setParams(app.get("id"));
		Rs rs = dao.rs(args);
		if (rs.isNull() || isClone) {
			// A new or cloned image view starts with tb set to "0".
			rs.set("id", Rs.newId()).set("tb", "0");
		}
		map.put("backUrl", backUrl(false));
		map.put("rs", rs);
		map.put("isAdd", rs.isNull());
		map.put("isClone", isClone);
		map.put("saveCode", WebHelper.getSave(rs, false));
		// INPUTS
		args.setFilter("type='input0' AND prm LIKE '%<JD_type>file</JD_type>%'");
		map.put("inputs", dao.ls(args).getItems());
		return "conf.img_in";
	}

	/** 配置自定义树列表视图 */
	public String input_tree(Map<String, Object> map) throws SQLException {
		map.put("backUrl", backUrl(false));
		boolean isClone = app.get("clone").equals("true");
		Args args = new Args("jdiy_vi", "id=?", "id,tit,type,prm").setParams(app.get("id"));
		Rs rs = dao.rs(args);
		if (rs.isNull() || isClone) {
			rs.set("id", Rs.newId());
		}
		map.put("rs", rs);
		map.put("isAdd", rs.isNull());
		map.put("isClone", isClone);
		map.put("saveCode", WebHelper.getSave(rs, false));
		// FORMS
		args.setFilter("id NOT LIKE 'SYS%' AND type='input1' ORDER BY tit");
		map.put("forms", dao.ls(args).getItems());
		return "conf.tree_in";
	}

	/** 配置自定义文件夹列表视图 */
	public String input_folder(Map<String, Object> map) throws SQLException {
		map.put("backUrl", backUrl(false));
		boolean isClone = app.get("clone").equals("true");
		Args args = new Args("jdiy_vi", "id=?", "id,tit,type,prm").setParams(app.get("id"));
		Rs rs = dao.rs(args);
		if (rs.isNull() || isClone) {
			rs.set("id", Rs.newId());
		}
		map.put("rs", rs);
		map.put("isAdd", rs.isNull());
		map.put("isClone", isClone);
		map.put("saveCode", WebHelper.getSave(rs, false));
		// FORMS
		args.setFilter("type='input1' AND id NOT LIKE 'SYS%'");
		Rs dc[] = dao.ls(args).getItems();
		map.put("inObj", dc);
		return "conf.dir_in";
	}

	/** 配置菜单管理 */
	public String input_mm(Map<String, Object> map) throws SQLException {
		String id = app.get("id");
		Args a = new Args("jdiy_mm", "id=?", "id,tid,cid,tb,rid,ctrl,tit,sName,url,sort,prm").setParams(id);
		Rs rs = dao.rs(a);
		if (rs.isNull()) {
			// New menu defaults: sort 100, channel and parent taken from the request, and prm
			// "mmOpen".
			rs.set("id", Rs.newId()).set("sort", "100").set("cid", app.get("cid")).set("tid", app.get("tid")).set("prm", "mmOpen");
		}
		// The Args is narrowed to four columns and reused for the channel list and then the
		// top-level menu list.
		a.setCols("id,tit,tid,cid");
		a.setFilter("cid='0000000000' ORDER BY sort,tit");
		map.put("chns", dao.ls(a).getItems());
		a.setFilter("tid='0000000000' ORDER BY sort");
		map.put("mms", dao.ls(a).getItems());
		map.put("rs", rs);
		map.put("isAdd", rs.isNull());
		map.put("backUrl", backUrl(false));
		map.put("saveCode", WebHelper.getSave(rs, false));
		// VIEWS
		map.put("views", dao.ls(new Args("jdiy_vi", "ORDER BY tit", "id,tit,type,tb")).getItems());
		// TABLES
		map.put("tableList", dao.ls(new Args("jdiy_tb", "1=1 ORDER BY tb", "tb, tit, flag")).getItems());
		return "conf.mm_in";
	}

	/** 配置频道管理 */
	public String input_chn(Map<String, Object> map) throws SQLException {
		backUrl(true);
		String id = app.get("id");
		Rs rs = dao.rs(new Args("jdiy_mm", "id=?", "id,tit,sort,url").setParams(id));
		if (rs.isNull()) {
			rs.set("sort", "100").set("id", Rs.newId());
		}
		map.put("rs", rs);
		map.put("isAdd", rs.isNull());
		map.put("saveCode", WebHelper.getSave(rs, false));
		return "conf.chn_in";
	}

	/** 配置数据录入视图 */
	public String input_input(Map<String, Object> map) throws SQLException {
		boolean isClone = app.get("clone").equals("true");
		Rs rs = dao.rs(new Args("jdiy_vi", "id=?").setParams(app.get("id")));
		// A new input view takes tb from the request. When tb is "0", prm is seeded with one text
		// item bound to column t0.
		if (rs.isNull()) {
			rs.set("id", Rs.newId()).set("tb", app.get("tb"));
			if ("0".equals(rs.get("tb"))) {
				rs.set("prm", "<JD_DATASET><JD_ITEM><JD_field>t0</JD_field><JD_sort>1</JD_sort><JD_name>名称</JD_name><JD_type>text</JD_type><JD_cols>1</JD_cols></JD_ITEM></JD_DATASET>");
			}
		} else if (isClone) {
			rs.set("id", Rs.newId());
		}
		map.put("backUrl", backUrl(false));
		map.put("rs", rs);
		map.put("isAdd", rs.isNull());
		map.put("isClone", isClone);
		map.put("saveCode", WebHelper.getSave(rs, false));
		// TABLES
		map.put("customTables", dao.ls(new Args("jdiy_tb", "flag=1 ORDER BY tb", "tb,tit")).getItems());
		// COLUMNS
		if ("0".equals(rs.get("tb")) || "".equals(rs.get("tb"))) {
			return "conf.input_in";
		}
		try {
			// An always-false query reads column metadata. Any failure here marks the table as
			// missing instead of failing the page.
			Rs r = dao.rs(new Args(rs.get("tb"), "1=0"));
			String[] colNames = r.getCols();
			Arrays.sort(colNames);
			Rs cols[] = new Rs[colNames.length];
			int i = 0;
			for (String col : colNames) {
				cols[i++] = new Rs("NO_TABLE").set("name", col).set("type", r.getTypeName(col));
			}
			map.put("cols", cols);
			// jdiyPK is true when dmpk is null or 0.
			map.put("jdiyPK", rs.getInt("dmpk") == null || rs.getInt("dmpk") == 0);
		} catch (Exception ex) {
			map.put("tableNotExists", true);
		}
		return "conf.input_in";
	}

	// 私有辅助函数
	/** 节点选择器 */
	private String tidOpt_printTidOpt(String table, String val, String topid, String preSpace) throws IOException, SQLException {
		// Only children with isc=1 are listed, in sort order. The result is depth-first, and each
		// level is indented by four more spaces, so root A with child B gives "A" and then B
		// preceded by four &nbsp;.
		Rs[] rs = dao.ls(new Args(table, "tid='" + topid + "' AND isc=1 ORDER BY sort", "id,t0")).getItems();
		if (rs.length == 0) {
			return "";
		}
		StringBuilder sb = new StringBuilder("\r\n");
		for (Rs di : rs) {
			sb.append("<option value=\"").append(di.get("id")).append("\"");
			if (di.get("id").equals(val)) {
				sb.append(" selected=\"selected\"");
			}
			sb.append(">").append(preSpace).append(di.get("t0")).append("</option>\r\n");
			sb.append(tidOpt_printTidOpt(table, val, di.get("id"), preSpace + "&nbsp;&nbsp;&nbsp;&nbsp;"));
		}
		return sb.toString();
	}

	/**
	 * Builds nested HTML tables for the children of tm's root id and recurses into each child that
	 * has children of its own, reusing and repointing tm's root as it goes.
	 */
	private String tree_getTree(String tb, Treeargs tm, String pf, String mmId, int depth) throws SQLException {
		StringBuilder sb = new StringBuilder("");
		// A null or empty root id returns a message instead of any rows.
		if (tm.getRootId() == null || tm.getRootId().equals("")) {
			sb.append("对不起,未指定根节点.");
			return sb.toString();
		}
		// The base filter is saved and restored around the query, so the shared Args keeps it for
		// later siblings and the recursive calls.
		String tmpF = tm.getArgs().getFilter();
		String attF = tmpF == null ? "" : (tmpF + " AND ");
		tm.getArgs().setFilter(attF + "tid='" + tm.getRootId() + "' AND isc=1 ORDER BY sort");
		Rs[] d = dao.ls(tm.getArgs()).getItems();
		tm.getArgs().setFilter(tmpF);
		if (d.length == 0) {
			return "";
		}
		for (int i = 0; i < d.length; i++) {
			// Children's indent prefix adds the last-sibling connector image (b) or the middle one
			// (s).
			String pf1 = pf + "<img src=\"../JDiy_bin/img/tree_" + (i == d.length - 1 ? "b" : "s") + ".gif\" border=\"0\" />";
			Args pm1 = tm.getArgs().clone();
			pm1.setFilter(attF + "tid='" + d[i].get("id") + "' AND isc=1 ORDER BY sort");
			// Children are counted with a clone, so the shared Args is untouched. A node with
			// children gets the clickable expand attributes and the "o" icon; a leaf gets "e" if
			// it is the last sibling, otherwise "n".
			int sNum = dao.len(pm1);
			String chk = sNum > 0 ? (" name=\"d2t\" id=\"i" + d[i].get("id") + "\" title=\"点击展开/关闭\" style=\"cursor:pointer\"") : "";
			sb.append("<table cellpadding=0 cellspacing=0 border=0 width=\"100%\"><tr class=\"treeItem\"").append(chk).append("><td>");
			sb.append("<table cellpadding=0 cellspacing=0 border=0><tr>");
			sb.append("<td nowrap>").append(pf).append("</td><td><img id=\"img_").append(d[i].get("id")).append("\" src=\"../JDiy_bin/img/tree_").append(sNum > 0 ? "o" : (i == d.length - 1 ? "e" : "n")).append(".gif\" border=\"0\" />");
			sb.append("</td><td>&nbsp;&nbsp;").append(fmtVal(d[i], "t0"));
			// The node with id z0000000s0 shows no sort link and no edit or delete actions.
			boolean canEdt = !"z0000000s0".equals(d[i].get("id"));
			// 排序
			sb.append("&nbsp;&nbsp;<span class=\"txtC\">(排序：");
			// A sort link is offered only when there is more than one sibling to reorder.
			if (canEdt && d.length > 1) {
				sb.append("<a name=\"sortLnk\" noEvt=\"noEvt\" href=\"javascript:doSort('").append(d[i].get("tid")).append("');\" title=\"点击此处排序\" onmousemove=\"return false\">");
			}
			sb.append(d[i].get("sort"));
			if (canEdt && d.length > 1) {
				sb.append("</a>");
			}
			sb.append(")</span></td>");
			sb.append("</tr></table></td><td align=\"right\"><table border=\"0\" onmousemove=\"return false\" cellpadding=\"0\" cellspacing=\"0\"><tr>");
			// 操作-添加子节点
			sb.append("<td width=\"80\">");
			sb.append("<img src=\"../JDiy_bin/img/add.gif\" align=\"absmiddle\" /><a href=\"~.jd?~=service@Input&mmId=").append(html(mmId)).append("&amp;tb=").append(tb).append("&amp;ctrl=").append("_NODE_MANAGE_").append("&rid=" + "0000000000").append("&tid=").append(d[i].get("id")).append("\">添加子节点").append("</a>");
			sb.append("</td>");
			// 操作-修改节点
			sb.append("<td width=\"75\">");
			if (canEdt) {
				sb.append("<img src=\"../JDiy_bin/img/edt.gif\" align=\"absmiddle\" /><a href=\"~.jd?~=service@Input&mmId=").append(html(mmId)).append("&amp;tb=").append(tb).append("&amp;ctrl=").append("_NODE_MANAGE_").append("&rid=" + "0000000000").append("&amp;id=").append(d[i].get("id")).append("\">修改节点").append("</a>");
			}
			sb.append("</td>");
			// 操作-删除
			sb.append("<td width=\"75\">");
			if (canEdt) {
				// The delete anchor carries the node id, its signature from app.getSign, its table
				// and the sonMark attributes, for client script to use.
				sb.append("<img src=\"../JDiy_bin/img/del.gif\" align=\"absmiddle\" /><a id=\"delete\" dataid=\"").append(d[i].get("id")).append("\" datasigner=\"").append(app.getSign(d[i].get("id"))).append("\" datatable=\"").append(d[i].getTable()).append("\"").append(sonMark(tb, d[i].get("id"))).append(" style=\"cursor:pointer;text-decoration:underline\" noEvt=\"noEvt\">删除节点").append("</a>");
			}
			sb.append("</td></tr></table></td></tr></table>");
			// The root is moved to this node before recursing; the loop itself keeps using d[i],
			// so later siblings are not affected.
			tm.setRootId(d[i].get("id"));
			if (sNum > 0) {
				// Child rows are wrapped in a hidden div with id son_<id>, which the expand
				// attributes above toggle.
				sb.append("<div class=\"tson\" id=\"son_").append(d[i].get("id")).append("\" style=\"display:none\">").append(tree_getTree(tb, tm, pf1, mmId, depth + 1)).append("</div>");
			}
		}
		return sb.toString();
	}
}
