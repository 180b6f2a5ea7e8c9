/*
 * Prepares the add/edit form for one record. service resolves the table and title from the menu
 * entry (or a tb parameter), loads the controller config or builds a built-in one for node
 * management, and then loads or creates the record in DATA. From the config it builds the PrmSet,
 * optional parent-tree options, the input column list and file previews. It finishes with
 * encrypted and signed copies of table, key name, key value and request URI. printFile_expand
 * reads the DATA field, so it only works after service has assigned it.
 */
package org.wellenex.dms.console;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.wellenex.core.Args;
import org.wellenex.core.Rs;
import org.wellenex.core.ex.JDiyConfigException;
import org.wellenex.dms.beans.Prm;
import org.wellenex.dms.beans.PrmSet;
import org.wellenex.util.Sec;

/**
 * 输入
 * 
 */
public final class ViewInput extends AbstractView {
	/**
	 * The record being edited, shared between service and printFile_expand.
	 */
	private Rs DATA;

	@Override
	public String service(Map<String, Object> map) throws SQLException, IOException {
		// Upload progress values left in the session by earlier uploads are cleared so this form
		// starts from zero.
		request.getSession().removeAttribute("JDiy_uploadSize");
		request.getSession().removeAttribute("JDiy_uploadTotal");
		request.getSession().removeAttribute("JDiy_uploadTime");
		// 初始化、赋值与条件判断
		String rid = app.get("rid");// 获取树右表ID
		String ctrl = app.get("ctrl");// 获取视图控制器ID
		String id = app.get("id");// 获取id条件
		String tid = app.get("tid");// 根据树右节点限制条件
		String uiTit = "添加/修改信息";
		// Without an explicit parent node, new items default to the tree root.
		if ("".equals(tid)) {
			tid = rid;
		}
		// 获取路由所指向的视图信息
		Rs MENU = dao.rs(new Args("jdiy_mm", "id=?", "tit,sName,tb").setParams(app.get("mmId")));
		String tb;
		if (!MENU.isNull()) {
			tb = MENU.get("tb");
			// The sName title is used only when editing an existing id and sName is non-empty;
			// otherwise the menu title applies.
			if (!id.equals("") && !MENU.get("sName").equals("")) {// 修改条目
				uiTit = MENU.get("sName");
			} else {// 新增条目
				uiTit = MENU.get("tit");
			}
		} else {
			tb = app.get("tb");// 如果没有视图地址信息，就获取表名直接返回给视图
			checkTable(tb);
		}
		boolean isJDiyTable = true;// 是否是JDiy创建的数据表
		Rs CTRL;
		// The built-in node controller uses tb "0" (keeping isJDiyTable true) and dmpk 0 (auto
		// id), and defines items tid, sort, prm and the node name t0.
		if ("_NODE_MANAGE_".equals(ctrl)) {// 检测节点添加专用视图
			CTRL = new Rs("jdiy_vi");
			CTRL.set("tb", "0").set("dmpk", 0).set("type", "input1");
			CTRL.set(
			"prm",
			"<JD_INPUT>\n" + "<JD_ITEM>\n" + "<JD_field>tid</JD_field>\n" + "<JD_name>上级节点</JD_name>\n" + "<JD_depth>0</JD_depth>\n" + "</JD_ITEM>\n\n"
			+ "<JD_ITEM>\n" + "<JD_field>sort</JD_field>\n" + "<JD_name>排序索引</JD_name>\n" + "</JD_ITEM>\n\n" + "<JD_ITEM>\n" + "<JD_field>prm</JD_field>\n"
			+ "<JD_prm>noRepeat</JD_prm>\n" + "</JD_ITEM>\n\n" + "<JD_ITEM>\n" + "<JD_field>t0</JD_field>\n" + "<JD_sort>10</JD_sort>\n"
			+ "<JD_name>节点名称</JD_name>\n" + "<JD_type>text</JD_type>\n" + "<JD_value></JD_value>\n" + "<JD_cols>1</JD_cols>\n" + "</JD_ITEM>\n\n"
			+ "</JD_INPUT>");
		} else {
			CTRL = dao.rs(new Args("jdiy_vi", "id=?").setParams(ctrl));// 根据控制器ID获取视图参数控制信息
			if (CTRL.isNull()) {
				throw new JDiyConfigException("视图不存在或参数不正确,请检查视图的有效性！");
			}
			// Any tb value other than "0" marks an external table, which skips the JDiy tree
			// extras below.
			if (!CTRL.get("tb").equals("0")) {
				isJDiyTable = false;
			}
		}
		// An empty tbpk means the key column is "id".
		String DATA_PK = "".equals(CTRL.get("tbpk")) ? "id" : CTRL.get("tbpk");// 获取实际数据的主键
		if ("".equals(id)) {// 如果ID为空，直接生成一个新的非空对象
			DATA = new Rs(tb);
			// dmpk 0 gives a new record a generated key; any other value leaves the key to be
			// entered.
			if (CTRL.getInt("dmpk").intValue() == 0) {// 是否添加时自动生成唯一ID
				DATA.set(DATA_PK, Rs.newId());
			}
		} else {// 如果ID不为空，就获取指定的结果
			DATA = dao.rs(new Args(tb, DATA_PK + "=?").setParams(id));
			// An unknown id yields an empty record carrying that key, so the form can create it
			// under the requested id.
			if (DATA.isNull()) {// 如果找不到指定的ID,就生成一个空对象
				DATA = new Rs(tb).set(DATA_PK, id);
			}
		}
		DATA.setPK(DATA_PK);// 设置主键
		if (DATA.isNull()) {// 预置数据项目
			DATA.set("tid", tid);
		}
		PrmSet PS = new PrmSet(CTRL.get("prm"), DATA);// 初始化列控制
		Prm prmPrm = PS.get("prm");// 读取prm列选项参数
		String prm = prmPrm == null ? "" : prmPrm.getPrm();
		// 页面赋值
		map.put("ctrl", ctrl);// 视图参数
		map.put("loginPath", app.getJDiyProp("loginPath"));// 登录路径
		map.put("uiTit", uiTit);// 根据条件酌情判断是显示 修改/添加
		map.put("isJDiyTable", isJDiyTable);// 是否是JDiy创建的数据表
		map.put("PS", PS);// 处理要输出给客户端的内容和样式
		map.put("tb", tb);// 对应表名
		map.put("rid", rid);
		map.put("tid", tid);
		map.put("prm", prm);// 控件配置
		map.put("DATA", DATA);// 数据对象
		map.put("timestamp", System.currentTimeMillis());// 当前时间戳
		/*
		 * 如果是JDiy创建的数据表就附加相应的参数选项
		 */
		if (isJDiyTable) {
			// 判断是否采用树表结构
			String isc = "";
			// input0 controllers are flat (isc 0) and all others are trees (1); an existing record
			// keeps its stored isc.
			if (CTRL.get("type").equals("input0")) {
				isc = "0";
			} else {
				isc = "1";
			}
			map.put("isc", DATA.isNull() ? isc : DATA.get("isc"));// 如果是树结构就提交1,否则0
			Prm prmTid = PS.get("tid");
			// Parent-tree options are built only when a tid item is configured, a root id is known
			// and linkage mode is off.
			if (prmTid != null && !rid.equals("")) {
				// 如果要求输出树数据列表
				boolean noFirst = prm.contains("noFirst");
				boolean linkage = prm.contains("linkage");// 是否使用联动
				if (!linkage) {
					map.put("tidTree", super.getTreeOption(tb, rid, DATA.get("id"), noFirst, prmTid.getDepth(), rid, "", 1));
				}
			}
		}
		StringBuilder xmlfs = new StringBuilder("");
		// 判断是否含有文件模式
		Iterator<Map.Entry<String, Prm>> ie = PS.iterator();
		List<Prm> columns = new ArrayList<Prm>();// 输入字段
		Map<String, Object> filesMap = new HashMap<String, Object>();
		while (ie.hasNext()) {
			Map.Entry<String, Prm> entry = ie.next();
			Prm pm = entry.getValue();
			String FD = pm.getField();
			String type = pm.getType();
			// Fields marked with txf 'x' are collected as a comma-terminated list, later encrypted
			// as secPx.
			if ('x' == pm.getTxf()) {
				xmlfs.append(FD).append(",");
			}
			if (isJDiyTable) {
				// These JDiy system columns are kept out of the generic column list for JDiy
				// tables.
				if ("tid".equals(FD) || "sort".equals(FD) || "dt1".equals(FD) || "dt2".equals(FD) || "prm".equals(FD))
					continue;
			}
			columns.add(pm);
			// For t15 under SYSROLESIN, a three-level menu map is built: top entries with cid
			// '0000000000', their first-level items, and those items' children, each keyed by
			// parent id; one Args object is reused via setFilter.
			if (pm.getField().equals("t15") && ctrl.equals("SYSROLESIN")) {// 功能管理员添加管理栏目操作
				Map<String, Rs[]> menuMap = new HashMap<String, Rs[]>();
				Args args = new Args("jdiy_mm", "cid='0000000000' ORDER BY sort", "id,tit");
				Rs[] pds = dao.ls(args).getItems();// 一级节点
				for (Rs pd : pds) {
					args.setFilter("cid='" + pd.get("id") + "' AND tid='0000000000' ORDER BY sort");
					Rs[] pd1s = dao.ls(args).getItems();
					menuMap.put(pd.get("id"), pd1s);
					for (Rs pd1 : pd1s) {
						args.setFilter("tid='" + pd1.get("id") + "' ORDER BY sort");
						Rs[] pd2s = dao.ls(args).getItems();
						menuMap.put(pd1.get("id"), pd2s);
					}
				}
				map.put("channel", pds);
				map.put("menuMap", menuMap);
			} else if (type.equals("file") && pm.getExpand()) {// 如果此前该项有上传文件
				String fd = pm.getField();
				String shortDir = null;// shortName
				String syDir = null;// syName
				String shortWH = pm.get("shortWH");
				// A thumbnail directory is used only when shortWH is set and shortName is
				// non-empty and differs from the field name.
				if (!shortWH.equals("") && !"".equals(pm.getShortName()) && !pm.getShortName().equals(fd)) {
					shortDir = pm.getShortName();
				}
				String syName = pm.get("syName");
				if (!syName.equals("") && !syName.equals(fd)) {
					syDir = syName;
				}
				printFile_expand(fd, shortDir, syDir, filesMap);
			}
		}
		map.put("columns", columns);
		map.put("filesMap", filesMap);
		map.put("backUrl", backUrl(false));
		String ref = request.getRequestURI();
		String key = "AES_KEY_PLACEHOLDER";
		map.put("secTable", Sec.AESEncrypt(DATA.getTable(), key));
		map.put("secPk", Sec.AESEncrypt(DATA.getPK()[0], key));
		map.put("secId", Sec.AESEncrypt(DATA.get(DATA.getPK()[0]), key));
		map.put("secRef", Sec.AESEncrypt(ref, key));
		// The signature covers the same table, key name, key value and URI that are encrypted
		// above, concatenated without separators.
		map.put("secSign", app.getSign(DATA.getTable() + DATA.getPK()[0] + DATA.get(DATA.getPK()[0]) + ref));
		map.put("secPx", Sec.AESEncrypt(xmlfs.toString(), key));
		return "view.input";
	}

	/*
	 * 输出"增强型"(既可以当普通文件使用，也可以当图片处理使用)的文件对象
	 * 
	 * @param shortDir shortName属性，缩略图所在目录
	 * 
	 * @param syDir syName属性，水印图所在目录
	 */

	private void printFile_expand(String fd, String shortDir, String syDir, Map<String, Object> map) throws SQLException, IOException {
		// A null result from getFs adds nothing to the map for this field.
		String[] fs = DATA.getFs(fd);// 获取原图地址
		if (fs != null) {
			List<Map<String, String>> fileList = new ArrayList<Map<String, String>>();
			for (String fUrl : fs) {
				// 取原图地址的文件名(带扩展名称)
				String fileName = fUrl.substring(fUrl.lastIndexOf("/") + 1);
				// 取扩展名称
				String ext = fileName.substring(fileName.lastIndexOf(".") + 1);
				Map<String, String> fo = new HashMap<String, String>();
				fo.put("ext", ext.toLowerCase());
				// 原图地址
				fo.put("url", fUrl + "?_=" + System.currentTimeMillis());
				fo.put("name", fUrl.substring(fUrl.lastIndexOf("/") + 1));
				String fn = fUrl;// 原图文件名
				// 本地原图地址
				File fFile = new File(getJDiyDataPath() + fUrl.replaceFirst("JDiy_data", ""));
				/*
				 * 以下代码用于增强型上传对象的预览
				 * 
				 */
				// 处理缩略图
				if (shortDir != null) {
					// Thumbnails sit in a sibling directory with the same file name, e.g.
					// .../x/orig/a.jpg maps to .../x/<shortDir>/a.jpg.
					File shortFile = new File(fFile.getParentFile().getParent() + File.separator + shortDir + File.separator + fileName);
					if (shortFile.exists()) {
						// The public URL is the local path cut from its "JDiy_data/entity" part
						// onward.
						String shortUrl = shortFile.getPath().substring(shortFile.getParent().lastIndexOf("JDiy_data/entity"));
						// fn joins the original and any derived URLs with '|'.
						fn = fn + "|" + shortUrl;
						fo.put("shortUrl", shortUrl + "?_=" + System.currentTimeMillis());
						fo.put("shortName", "缩略图" + (shortDir.equals(syDir) ? "带水印" : ""));
					}
				}
				// 处理水印图，如果和缩略图目录相同就和缩略图一起处理
				if (syDir != null && !syDir.equals(shortDir)) {
					File syFile = new File(fFile.getParentFile().getParent() + File.separator + syDir + File.separator + fileName);
					if (syFile.exists()) {
						String syUrl = syFile.getPath().substring(syFile.getParent().lastIndexOf("JDiy_data/entity"));
						fn = fn + "|" + syUrl;
						fo.put("syUrl", syUrl + "?_=" + System.currentTimeMillis());
					}
				}
				fo.put("files", fn);
				fileList.add(fo);
			}
			// The preview list is stored under the field name.
			map.put(fd, fileList);
		}
	}
}
