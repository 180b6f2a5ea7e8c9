/*
 * Handles console write requests against a table named in the request: setting one column on many
 * rows, reordering, deleting with optional removal of descendants, and saving one record with its
 * uploaded files. doBatChange, doSort and doDelete call checkTable before building SQL; doSave
 * instead takes its table, key and id encrypted. Results go back either as plain "success" text or
 * through doBack. In JDiy tables rows form a tree: tid holds the parent id and frame the chain of
 * ancestor ids, for example "." for a root child and ".a.p." two levels down. doSave stores the
 * row before its files, and its finally block deletes every uploaded temp file.
 */
package org.wellenex.dms.console;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import org.wellenex.core.Args;
import org.wellenex.core.Rs;
import org.wellenex.core.ex.JDiyFieldException;
import org.wellenex.core.ex.JDiySecurityException;
import org.wellenex.dms.nativesql.Nativesql;
import org.wellenex.util.Fn;
import org.wellenex.util.Fs;
import org.wellenex.util.Pic;
import org.wellenex.util.Sec;
import org.wellenex.util.Txt;
import org.wellenex.util.Url;

public final class ViewUpdate extends AbstractView {
	public ViewUpdate(){
		// Runs on every construction; mkdirs does nothing when the temp directory already exists.
		String tempPath= getJDiyDataPath() + File.separator + "temp";
		new File(tempPath).mkdirs();
	}
	/**
	 * __JDiy_Param__ is "column,value"; any other number of parts changes nothing, yet the reply
	 * is still "success".
	 */
	public void doBatChange() throws SQLException, IOException {
		String[] prm = Txt.split(app.get("__JDiy_Param__"),",");
		String ids = app.get("ids");
		String tb = app.get("__JDiy_Table__");
		boolean isJDiyTable = "1".equals(app.get("isJDiyTable"));				
		checkTable(tb);
		// ids 形如 'a','b'：每个 id 作为一个 SQL 参数，排在 SET 的参数之后
		List<String> pv = new ArrayList<>(Arrays.asList(Txt.split(ids.replaceAll("'", ""), ",")));
		// One placeholder per id, so three ids give "?,?,?"; the SET values are then put in front
		// of the ids so the parameter order matches the SQL.
		String in = String.join(",", Collections.nCopies(pv.size(), "?"));
		if (prm.length == 2) {
			// Moving rows to a new parent also rebuilds their frame: parent p with frame ".a."
			// gives ".a.p."; if p is not found, nothing is updated.
			if(isJDiyTable && "tid".equals(prm[0])) {
				Rs d = dao.rs(new Args(tb, "id=?", "frame").setParams(prm[1]));
				if(!d.isNull()){	
					pv.addAll(0, Arrays.asList(prm[1], d.get("frame") + prm[1] + "."));
					dao.exec("UPDATE " + tb + " SET tid=?, frame=? WHERE id IN (" + in + ")", pv.toArray());
				}
		    }
		    else {			
				Rs td = dao.rs(new Args(tb, "1=0"));			
				// The column name is spliced into the SQL, so it must be one of the table's
				// columns.
				checkColumn(td, prm[0]);
				pv.add(0, prm[1]);
				dao.exec("UPDATE " + tb + " SET " + prm[0] + "=? WHERE " + td.getPK()[0] + " IN (" + in + ")", pv.toArray());
		   }
		}
		PrintWriter out = response.getWriter();
		out.write("success");
	}
	public void doSort() throws SQLException, IOException {
		String ids = app.get("ids");
		String table = app.get("__JDiy_Table__");
		checkTable(table);
		String[] ida = Txt.split(ids.replaceAll("'", ""), ",");
		for (String id : ida) {
			// Each id takes its new value from the field sort_<id>, so ids "'7','9'" read sort_7
			// and sort_9.
			dao.exec("UPDATE " + table + " SET sort=? WHERE id=?", app.getInt("sort_" + id), id);
		}
		doBack("successUpdate");
	}
	public void doDelete() throws IOException, SQLException {
		String tb = app.get("__JDiy_Table__");
		String ids = app.get("ids");		
		boolean isJDiyTable = "1".equals(app.get("isJDiyTable"));		
		boolean ld = app.getInt("ldAllowed") == 1;
		String DATA_PK = app.get("DATA_PK", "id");
		int isc = app.getInt("isc");
		checkTable(tb);
		// DATA_PK defaults to "id" and is spliced into the filter, so it is checked against the
		// table's columns first.
		checkColumn(dao.rs(new Args(tb, "1=0")), DATA_PK);
		Args args = new Args(tb);
		for(String id : Txt.split(ids, ",")){
			id = id.replaceAll("'", "");
			StringBuilder filter = new StringBuilder(DATA_PK + "=?");
			Object[] pv = {id};
			// For jdiy_mm, rows whose tid or cid equals the id are deleted too.
			if("jdiy_mm".equalsIgnoreCase(tb)) { // 一并删除 tid 或 cid 指向该记录的数据
				filter.append(" OR tid=? OR cid=?");
				pv = new Object[] {id, id, id};
			}
			else if(isJDiyTable && !"jdiy_vi".equalsIgnoreCase(tb)) {
				// With ld set, descendants are matched by frame containing ".id."; without it, a
				// record that still has children is skipped without notice.
				if(ld){ //删除内容会删除其下级内容
					filter.append(" OR frame LIKE ?");
					pv = new Object[] {id, "%." + id + ".%"};
				} else if (dao.ls(new Args(tb, "tid=?").setParams(id)).getItems().length > 0) {
					continue;					
				}
			}
			args.setFilter(filter.toString());
			args.setParams(pv);
			Rs[] items = dao.ls(args).getItems();	
			for (Rs rs : items) {
				// Rows are deleted one at a time, keyed on DATA_PK rather than the table's own
				// primary key.
				rs.setPK(DATA_PK);
				dao.del(rs);
			}
		}
		// isc 0 or cascading delete reports successDelete; otherwise successUpdate.
		doBack(isc == 0 || ld ? "successDelete" : "successUpdate");
	}

	private void doBack(String status) throws IOException {
		PrintWriter out = response.getWriter();
		// The jump URL comes from the request first, then the session; when neither is set, the
		// browser is sent back one page by script.
		String bUrl = app.get("__JDiy_Jump__");
		if(bUrl==null||bUrl.equals(""))
			bUrl = (String)request.getSession().getAttribute("__JDiy_Jump__");
		if(bUrl!=null&&!bUrl.equals("")){
			bUrl = new Url(bUrl).set("JD_Status", status).toString();
			response.sendRedirect(bUrl);
		}else{
			out.write("<script type=\"text/ecmascript\">");
			out.write("history.back(1);");
			out.write("</script>");
		}	
	}
	
	/** 请求给出的字段名须是该表的列（字段名不能作为 SQL 参数，只能对照表的列） */
	private static void checkColumn(Rs table, String col) {
		if (!Fn.containsIgnoreCase(table.getCols(), col))
			throw new JDiySecurityException("对不起，数据表中没有您指定的字段！");
	}

	/**
	 * Shows msg in an alert, then goes back, or closes the window if going back throws.
	 */
	private void scriptError(String msg) throws IOException{
		PrintWriter out = response.getWriter();
		out.write("<script type=\"text/ecmascript\">\r\n");
		out.write("alert('" + msg + "');");
		out.write("try{history.back(1);}catch(e){window.close();}</script>");
	}
	
	public void doSave() throws IOException, SQLException {
		try{
			String referer = request.getHeader("referer");
			// 来源须是本站页面：http 或 https，主机名与本次请求相同（端口不限）
			String url = "(?i)https?://" + Pattern.quote(request.getServerName()) + "(:\\d+)?([/?#].*)?";
			if (referer == null || !referer.matches(url)) {
				scriptError("对不起，由于您非法提交数据，本次操作被拒绝!");
				return;
			}

			String table;
			String pk;
			String id;
			String px;
			
			try{
				// Any decryption failure rejects the request before the database is touched.
				table = Sec.AESDecrypt(app.get("__JDiy_Table__"), "AES_KEY_PLACEHOLDER");
				pk = Sec.AESDecrypt(app.get("__JDiy_Pk__"), "AES_KEY_PLACEHOLDER");
				id = Sec.AESDecrypt(app.get("__JDiy_Id__"), "AES_KEY_PLACEHOLDER");
				// An empty __JDiy_Px__ means no extra fields are accepted.
				px = app.get("__JDiy_Px__").equals("") ? null : Sec.AESDecrypt(app.get("__JDiy_Px__"), "AES_KEY_PLACEHOLDER");
			} catch (Exception ex) {
				scriptError("对不起，由于您非法提交数据，本次操作被拒绝.");
				return;
			}
				
			// Tables not listed in jdiy_tb count as JDiy tables; listed ones count only when flag
			// is false.
			boolean isJDiyTable = true;
			Rs rs = dao.rs(new Args("jdiy_tb", "UPPER(tb)='" + table.toUpperCase() + "'", "flag"));
			if(!rs.isNull())
				isJDiyTable = !rs.getBoolean("flag");

			Rs persist; 
			
			// An empty id means a new record; the "1=0" query returns no row but still carries the
			// column names.
			if("".equals(id))
				persist = dao.rs(new Args(table, "1=0"));
			else
				persist = dao.rs(new Args(table, pk+ "='" + id + "'"));
			
			persist.setPK(pk);
			
			// New JDiy rows get defaults: a fresh id only when none was given, isc 0, sort 100,
			// hits 0, both dates now and the current user as owner if known.
			if (persist.isNull()) {
				if (isJDiyTable) {
					if("".equals(id))
						persist.set(pk, Rs.newId());
					persist.set("isc", "0");
					persist.set("sort", "100");
					persist.set("hits", "0");
					final Date now = new Date();
					persist.set("dt1", now);
					persist.set("dt2", now);
					String owner = app.var("userId");
					if (!"".equals(owner))
						persist.set("owner", owner);
				}
				// A given id that matched no row is inserted under that id.
				if(!"".equals(id))
					persist.set(pk, id);
			}				

			String[] cols = persist.getCols();
			String[] colsX = px == null ? new String[0] : Txt.split(px, ",");
			
			// The key field is skipped; real columns are set, with null stored as "", names listed
			// in px go through setX, and all other fields are ignored, all matched
			// case-insensitively.
			for (Enumeration<String> enn = app.getNames(); enn.hasMoreElements();) {
				String n = enn.nextElement();
				String valstr = app.get(n);
				if(n.equals(pk))
					continue;					
				if (Fn.containsIgnoreCase(cols, n)) {
					if (valstr == null)
						valstr = "";
					persist.set(n, valstr);
				} else if (Fn.containsIgnoreCase(colsX, n))
					persist.setX(n, valstr);																													
			}
			
			saveToDatabase(persist, isJDiyTable);
			// Files need the record's key, because their directory is built from it.
			if(!"".equals(persist.get(pk)))
				saveToFile(persist);
			
			doBack("successUpdate");
		} finally {
			// Runs even after a rejection or exception, so no upload stays in the temp area.
			Enumeration<String> files = app.getFileNames();
			if (files != null) {
				while (files.hasMoreElements()) {
					File f;
					if ((f = app.getFile(files.nextElement())) != null)
						f.delete();
				}
			}
		}
	}
	
	private void saveToDatabase(Rs persist, boolean isJDiyTable) throws SQLException, IOException {
		if (isJDiyTable) {
			// JDiy rows must name a parent; "0000000000" marks a root, whose frame stays ".", as
			// it also does when the parent row is missing.
			if (persist.get("tid").equals(""))
				throw new JDiyFieldException("未指定tid");
			String frame = ".";
			if (!persist.get("tid").equals("0000000000")) {
				Args args = new Args(persist.getTable(), "id='" + persist.get("tid") + "'", "frame, t0");
				Rs td = dao.rs(args);
				if (!td.isNull())
					frame = td.get("frame") + persist.get("tid") + ".";
			}
			// oldFrame is read before being overwritten, because descendants are rewritten from
			// it.
			String oldFrame = persist.get("frame");
			persist.set("frame", frame);
			
			// The descendant rewrite runs only when isNull is false and isc is true, and it comes
			// before the save.
			if (!(persist.isNull() || !persist.getBoolean("isc")))  // 同步更新下级记录的 frame
				dao.exec(Nativesql.getInstance(dao.getDbType()).getUpFrameSql(persist.getTable(), persist.get("id"), oldFrame, frame));
		}

		dao.save(persist);
	}

	private void saveToFile(Rs persist) throws IOException {
		// 准备路径
		String vPath = getJDiyDataPath() + File.separator + "entity";
		// Files go under entity/<last character of key>/<key>, so key "ab12" uses entity/2/ab12.
		String path1 = vPath + File.separator + persist.get(persist.getPK()[0]).substring(persist.get(persist.getPK()[0]).length() - 1);
		String path = path1 + File.separator + persist.get(persist.getPK()[0]);

		Enumeration<String> files = app.getFileNames();		
		if (files != null) {
			File dir = new File(path);			
			dir.mkdirs();
			while (files.hasMoreElements()) {
				String inputName = files.nextElement();	
				String fn;
				
				// An input named "photo@2" feeds field "photo", so several inputs can fill one
				// field.
				if (inputName.contains("@")) {
					int pos = inputName.indexOf('@');
					fn = inputName.substring(0, pos);
				} else
					fn = inputName;
				File f = app.getFile(inputName);
				if (f == null || !f.exists())
					continue;
				// Empty uploads are dropped without being attached.
				if (f.length() == 0) {
					f.delete();
					continue;
				}
				String ext = f.getName().substring(f.getName().lastIndexOf(".") + 1).toLowerCase();
				// A forbidden extension stops the whole loop; the remaining temp files are removed
				// by doSave's finally block.
				if (Fn.containsIgnoreCase(disabledExt, ext)) {
					f.delete();
					throw new JDiySecurityException("系统禁止您上传指定的文件类型：" + ext);						
				}
				// When the thumbnail or watermark name equals the field name, the processed image
				// overwrites the upload itself instead of becoming a separate file.
				String shortName = app.get(fn + "_shortName");
				if (shortName == null || shortName.equals(""))
					shortName = fn;
				String syName = app.get(fn + "_syName");
				if (syName == null || syName.equals(""))
					syName = fn;
				// 缩略图和水印图的目录名只能是字段名，不能含路径
				if (!shortName.matches("[\\w-]+") || !syName.matches("[\\w-]+"))
					throw new JDiySecurityException("对不起，缩略图或水印图的目录名不正确：只能由字母、数字、_ 和 - 组成");
				String fName = f.getName();
				String fExt = fName.substring(Math.max(fName.lastIndexOf("."), 0));
				File f1 = null;
				File f2 = null;
				if(".jpg:.gif:.png:.jpeg:.bmp".contains(fExt.toLowerCase())) {
					String shortWH = app.get(fn + "_shortWH");
					Pic jp = null;
					// A shortWH of "120,90" gives w 120 and h 90; an image already that size is
					// used as the thumbnail without resizing.
					if (shortWH != null && !shortWH.equals("")) {
						String[] wh = Txt.split(shortWH, ",");
						int w = Txt.parseInt(wh[0]);
						int h = Txt.parseInt(wh[1]);
						jp = new Pic(f);
						if (jp.getWidth() == w && jp.getHeight() == h) {
							if (!fn.equals(shortName))
								f1 = f;
						} else {
							if(app.getInt(fn + "_shortLock")==1) jp.resizeBy(w, h); else jp.resizeTo(w, h);
							if (fn.equals(shortName))
								jp.saveAs(f);
							else {
								String p = f.getParent() + File.separator + shortName;
								dir = new File(p);
								dir.mkdirs();
								f1 = new File(p + File.separator + fName);
								jp.saveAs(f1);
							}
						}
					}
					String syImg = app.get(fn + "_syImg");	
					if(syImg != null && !syImg.equals("")){
						// The watermark path is taken relative to the web application's root;
						// position defaults to 9.
						File syf = new File(request.getSession().getServletContext().getRealPath(syImg));
						if(syf.exists()||syf.isFile()){								
							//将多媒体图片的相对路径转成绝对路径
							syImg = syf.getAbsolutePath();
							
							// A resized image already in jp gets the watermark; otherwise it is
							// drawn on f1 if present, else on f.
							if (jp == null)
									jp = new Pic(f1 == null ? f : f1);
							jp.add(new File(syImg), app.getInt(fn + "_syPosition", 9));
							if (fn.equals(syName))
								jp.saveAs(f);
							else {
								String p = f.getParent() + File.separator + syName;
								dir = new File(p);
								dir.mkdirs();
								f2 = new File(p + File.separator + fName);
								jp.saveAs(f2);
								// When the watermark file is the same file as the thumbnail, it is
								// dropped so it is not attached or deleted twice.
								if (f2.equals(f1))
									f2 = null;
							}
						}
					}
				}
				// With _expand "1", addF is used for all three files, including null ones;
				// otherwise only non-null files are set.
				if("1".equals(app.get(fn + "_expand")))
					persist.addF(fn, f).addF(shortName, f1).addF(syName, f2);
				else{
					persist.setF(fn, f);
					if(f1!=null)
						persist.setF(shortName, f1);
					if(f2!=null)
						persist.setF(syName, f2);
				}						
				// Saving after each file means every attached file is stored before its temp copy
				// and any empty directory are removed.
				dao.save(persist);
				f.delete();
				if (f1 != null) {
					f1.delete();
					Fs.delEmpty(f1.getParentFile());
				}
				if (f2 != null) {
					f2.delete();
					Fs.delEmpty(f2.getParentFile());
				}
			}
		}
		// Removes the entity directories again when they ended up empty.
		Fs.delEmpty(path);
		Fs.delEmpty(path1);
		Fs.delEmpty(vPath);

	}
	
	// 禁止上传的文件扩展名
	protected final static String[] disabledExt = {"asa", "asax", "asp", "aspx", "bat", "bash", "bin", "cgi", "class", "cmd", "com", "cdx", "cer", "dll", "do", "ear", "exe", "hta", "htaccess", "idc", "jar", "jsp", "jd", "jsf", "php", "php4", "php5", "py", "perl", "reg", "sh", "war", "zlt"};
}
