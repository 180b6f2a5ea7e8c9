/*
 * Builds the page model for a configurable table view, shown either as a paged list or as an image
 * grid. The menu row, the view's control row and the linked input form's field settings decide
 * which search widgets, filters, columns and batch actions appear. Request values are turned into
 * SQL filter fragments, a page of rows is fetched, and each row's values are rewritten into
 * display text, labels, dates or image scripts. Everything goes into the caller's map, and the
 * returned string names the template. Instance fields cache owner names, short field names, tree
 * options, Oracle column types and JDiy-table status across calls, so an instance carries that
 * state from one call to the next.
 */
package org.wellenex.dms.console;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.wellenex.core.Args;
import org.wellenex.core.Ls;
import org.wellenex.core.Rs;
import org.wellenex.core.ex.JDiyConfigException;
import org.wellenex.core.ex.JDiyException;
import org.wellenex.dms.Pager;
import org.wellenex.dms.beans.Prm;
import org.wellenex.dms.beans.PrmSet;
import org.wellenex.dms.beans.QueryObj;
import org.wellenex.dms.nativesql.Nativesql;
import org.wellenex.util.Fn;
import org.wellenex.util.Txt;

/**
 * ViewOutput 视图输出
 */
public class ViewOutput extends AbstractView {

    /**
     * Fills the model for the list layout; returns the template name "view.list".
     */
    public String list(Map<String, Object> map) throws SQLException, IOException {
        return listAndImage(map, true);
    }

    /**
     * Fills the model for the image-grid layout; returns the template name "view.image".
     */
    public String image(Map<String, Object> map) throws SQLException, IOException {
        return listAndImage(map, false);
    }

    /**
     * Resolves a row's owner id to the t0 name of a matching jdiy_sys row whose frame contains the
     * fixed marker segment. The result is cached per id, and a miss is cached as "--", so each id
     * reaches the database at most once per instance.
     */
    private String getOwnerT0(String id) {
        String oName = cachedOwner.get(id);
        if (oName == null) {
            Rs owner = dao.rs(new Args("jdiy_sys", "id='" + id + "' AND frame like '%.z0000000s0.%'", "t0"));
            oName = owner.isNull() ? "--" : owner.get("t0");
            cachedOwner.put(id, oName);
        }
        return oName;
    }

    /**
     * Works in order: load the configuration, build search widgets and addSql, build the ORDER BY
     * query, page it, describe the columns, rewrite each row, then collect the batch actions.
     * isList switches the page-size key, image handling and the template name.
     */
    private String listAndImage(Map<String, Object> map, boolean isList) throws SQLException, IOException {
        String mmId = app.get("mmId");
        // The menu id is escaped and used to load tb, ctrl, rid and tit. A missing menu row stops
        // everything with a configuration exception.
        Rs MENU = dao.rs(new Args("jdiy_mm", "id='" + eSQL(mmId) + "'", "tb,ctrl,rid,tit"));
        if (MENU.isNull()) {
            throw new JDiyConfigException("视图不存在或参数不正确,请检查视图的有效性！");
        }
        this.tb = MENU.get("tb");
        this.rid = MENU.get("rid");
        String ctrl = MENU.get("ctrl");
        String uiTit = MENU.get("tit");
        String tid = app.get("tid");
        // A view row whose tb column is not "0" marks the target as a non-JDiy table. This turns
        // off the tree filtering, the hits, owner and dt1/dt2 handling, and the "sort" default.
        // The field starts true and this is its only assignment, so on an instance it can only
        // change to false.
        Rs CTRL = dao.rs(new Args("jdiy_vi", "id='" + ctrl + "'"));
        if (CTRL.isNull()) {
            throw new JDiyConfigException("视图不存在或参数不正确,请检查视图的有效性！");
        } else {
            if (!CTRL.get("tb").equals("0")) {
                isJDiyTable = false;
            }
        }
        // The "prm" entry of the view settings carries the options read below: inObj, bat,
        // keyFields, outFields, sortField, sortType, page sizes, dbl, url and image sizes.
        PrmSet PS = new PrmSet(CTRL.get("prm"));
        Prm _prm = PS.get("prm");
        // inObj names the input form. Its per-field Prm entries supply titles, widget types and
        // option sources for both searching and display.
        Rs inRs = dao.rs(new Args("jdiy_vi", "id='" + _prm.get("inObj") + "'", "prm,tbpk"));
        if (inRs.isNull()) {
            throw new JDiyConfigException("关联的输入表单不存在,请检查视图的有效性！");
        }
        PrmSet inCtrl = new PrmSet(inRs.get("prm"));

        Prm prm = inCtrl.get("prm");
        // noFirst is true when the form's own "prm" text contains "nofirst", in any case. It is
        // only passed on to the tree option builder in getTidOpts.
        noFirst = (prm != null && prm.getPrm().toLowerCase().contains("nofirst"));

        // An empty tbpk falls back to "id". DATA_PK then serves as the ID column, the tie-break
        // sort and the row key in links.
        String DATA_PK = "".equals(inRs.get("tbpk")) ? "id" : inRs.get("tbpk");
        backUrl(true);
        int ldAllowed = 0;
        int isc = 0;
        String[] batArr = Txt.split(_prm.get("bat").trim(), ",");
        // isc becomes the "isc=" condition of a JDiy-table query. It is 1 only when outType is
        // "input1", and 0 otherwise.
        if (isJDiyTable && _prm.get("outType").equals("input1")) {
            isc = 1;
        }
        // ldAllowed is always 1 for the image view. For the list view it is 1 only when the
        // comma-separated bat option contains "-DelAll-".
        if (!isList || Fn.contains(batArr, "-DelAll-")) {
            ldAllowed = 1;
        }
        // Each search field appends its own condition here, and the whole string is attached after
        // the base condition of the final filter.
        StringBuilder addSql = new StringBuilder("");
        String[] keyFieldsArray = Txt.split(_prm.get("keyFields"), ",");
        // Search widgets are built only when keyFields is set. One QueryObj is added per key in
        // order, even when no branch below gives it a type.
        if (!(_prm.get("keyFields").equals(""))) {
            List<QueryObj> shObjects = new ArrayList<>();
            for (String kd : keyFieldsArray) {
                QueryObj sh;
                String fTit;
                // The title comes from the form field's name if there is one. Otherwise hits,
                // owner and the key column get built-in labels (hits and owner only on JDiy
                // tables), and any other key shows its raw name.
                Prm prm1 = inCtrl.get(kd);
                if (prm1 != null) {
                    fTit = prm1.getName();
                } else if (isJDiyTable) {
                    if ("hits".equals(kd)) {
                        fTit = "点击次数";
                    } else if ("owner".equals(kd)) {
                        fTit = "添加者";
                    } else if (DATA_PK.equals(kd)) {
                        fTit = "ID";
                    } else {
                        fTit = kd;
                    }
                } else {
                    if (DATA_PK.equals(kd)) {
                        fTit = "ID";
                    } else {
                        fTit = kd;
                    }
                }
                sh = new QueryObj(fTit, kd);
                // On JDiy tables tid becomes a tree selector holding the current tid. It adds
                // nothing to addSql; the tid value limits rows later through rootId.
                if (isJDiyTable && kd.equals("tid")) {
                    sh.setItems(getTidOpts());
                    sh.setType("tidTree");
                    sh.setValue(app.get("tid"));
                } else {
                    Prm pm = inCtrl.get(kd);
                    if (pm != null) {
                        String field = pm.getField();
                        String type = pm.getType();
                        // All four choice types show as a select. select and radio filter by exact
                        // match. selectx and checkbox use the database's LIKE filter because their
                        // stored values are comma lists, which are split apart when shown.
                        if ("select".equals(type) || "selectx".equals(type) || "radio".equals(type)
                                || "checkbox".equals(type)) {
                            sh.setType("select");
                            sh.setValue(app.get(field));
                            sh.setItems(getSelect(pm));
                            String v = eSQL(app.get(field));
                            if (!"".equals(v)) {
                                addSql.append(" AND ");
                                if ("select".equals(type) || "radio".equals(type)) {
                                    addSql.append(kd).append("=").append("'").append(v).append("'");
                                } else {
                                    addSql.append(Nativesql.getInstance(dao.getDbType()).getLikeFilter(kd, v));
                                }
                            }
                        } else if ("date".equals(type) || "time".equals(type) || "datetime".equals(type)
                                || (isJDiyTable && ("dt1".equals(kd) || "dt2".equals(kd)))) {
                            // Date ranges read the kd_b and kd_e parameters plus kd_t, a
                            // java.sql.Types code that defaults to TIMESTAMP. The raw bounds are
                            // kept for redisplay and the escaped ones go into the filter. A dt1 or
                            // dt2 column without a date, time or datetime Prm uses the full
                            // datetime format.
                            String dB = app.get(kd + "_b");
                            String dB_ = eSQL(dB);
                            String dE = app.get(kd + "_e");
                            String dE_ = eSQL(dE);
                            int dtT = app.getInt(kd + "_t", java.sql.Types.TIMESTAMP);
                            String fs;
                            if ("date".equals(type)) {
                                fs = "yyyy-MM-dd";
                                if (!"".equals(dB_)) {
                                    // For plain dates the bounds are widened to whole days: the
                                    // begin value gets " 00:00:00" and the end value " 23:59:59",
                                    // so a one-day range matches every time within that day.
                                    dB_ = dB_ + " 00:00:00";
                                }
                                if (!"".equals(dE_)) {
                                    dE_ = dE_ + " 23:59:59";
                                }
                            } else if ("time".equals(type)) {
                                fs = "HH:mm:ss";
                            } else {
                                fs = "yyyy-MM-dd HH:mm:ss";
                            }
                            sh.setType("datetime");
                            sh.setDateFmt(fs);
                            sh.setB(dB);
                            sh.setE(dE);
                            sh.setValue(String.valueOf(dtT));
                            addSql.append(Nativesql.getInstance(dao.getDbType()).getDTFilter(dB_, dE_, kd, dtT));
                        } else if ("number".equals(type) || (isJDiyTable && ("sort".equals(kd) || "hits".equals(kd)))) {
                            // Number bounds enter the SQL only if they pass isNum. For example, _b
                            // "5" with _e "abc" adds only " AND kd>=5", and both raw strings are
                            // still shown in the widget.
                            String numB = eSQL(app.get(kd + "_b"));
                            String numE = eSQL(app.get(kd + "_e"));
                            sh.setType("number");
                            sh.setB(numB);
                            sh.setE(numE);
                            if (isNum(numB)) {
                                addSql.append(" AND ").append(kd).append(">=").append(numB);
                            }
                            if (isNum(numE)) {
                                addSql.append(" AND ").append(kd).append("<=").append(numE);
                            }
                        } else {
                            // Any other input type becomes a free-text search that uses the
                            // database's LIKE filter.
                            sh.setType("text");
                            sh.setValue(app.get(kd));
                            String v = eSQL(app.get(kd));
                            if (!"".equals(v)) {
                                addSql.append(" AND ").append(Nativesql.getInstance(dao.getDbType()).getLikeFilter(kd, v));
                            }
                        }
                    } else if (isJDiyTable || DATA_PK.equals(kd)) {
                        if ("hits".equals(kd)) {
                            String numB = eSQL(app.get(kd + "_b"));
                            String numE = eSQL(app.get(kd + "_e"));
                            sh.setType("number");
                            sh.setB(numB);
                            sh.setE(numE);
                            if (isNum(numB)) {
                                addSql.append(" AND ").append(kd).append(">=").append(numB);
                            }
                            if (isNum(numE)) {
                                addSql.append(" AND ").append(kd).append("<=").append(numE);
                            }
                        } else if ("owner".equals(kd)) {
                            // The users are jdiy_sys rows marked with the frame segment and isc=0,
                            // joined to their role row through tid and ordered by name. Each
                            // option label reads "name  (role)" and its value is the user id.
                            Ls users = dao.ls(new Args("jdiy_sys a, jdiy_sys b",
                                    "a.tid=b.id AND a.frame LIKE '%.z0000000s0.%' AND a.isc=0 ORDER BY a.t0",
                                    "a.id,a.t0, b.t0 as roleName"));
                            String owner = app.get("owner");
                            List<String[]> ls = new ArrayList<>();
                            for (Rs user : users.getItems()) {
                                ls.add(new String[]{user.get("t0") + "  (" + user.get("roleName") + ")",
                                        user.get("id")});
                            }
                            sh.setType("select");
                            sh.setValue(owner);
                            sh.setItems(ls);
                            if (!"".equals(owner)) {
                                addSql.append(" AND owner='").append(eSQL(owner)).append("'");
                            }
                        } else if ((DATA_PK).equals(kd)) {
                            sh.setValue(app.get(kd));
                            sh.setType("text");
                            String v = eSQL(app.get(kd));
                            if (!"".equals(v)) {
                                addSql.append(" AND ").append(kd).append("=").append("'").append(v).append("'");
                            }
                        }
                    }
                }
                shObjects.add(sh);
            }
            map.put("shObjects", shObjects);
            // cleanSearch tells the template that a filter is active: some key produced SQL, or a
            // tid parameter was given.
            if (!("".equals(addSql.toString())) || !"".equals(app.get("tid"))) {
                map.put("cleanSearch", 1);
            }
        }
        // A requested sort field overrides the configured one, but it must match [\w.]+. An empty
        // or non-matching value falls back to "sort" on JDiy tables and to the key column
        // otherwise.
        String sortField = app.get("sortField", _prm.get("sortField"));
        if ("".equals(sortField) || !sortField.matches("[\\w.]+")) {
            sortField = isJDiyTable ? "sort" : DATA_PK;
        }
        String sortType = app.get("sortType", _prm.get("sortType"));

        // Any sort direction other than ASC or DESC, in any case, becomes ASC.
        if (!"ASC".equalsIgnoreCase(sortType) && !"DESC".equalsIgnoreCase(sortType)) {
            sortType = "ASC";
        }
        // The two layouts read their page size from differently spelled keys, with 12 as the parse
        // fallback. The page number comes from the request and defaults to 1.
        String ps = isList ? "pageSize" : "pagesize";
        Args args = new Args(tb, null, Txt.parseInt(_prm.get(ps), 12), app.getInt("page", 1));
        StringBuilder sb = new StringBuilder("");
        // The extra configured filter is wrapped in parentheses, so an OR inside it stays grouped
        // under the preceding AND chain.
        String addFilter = _prm.getAddFilter();
        if (!"".equals(addFilter)) {
            addFilter = " AND (" + addFilter + ")";
        }
        if (isJDiyTable) {
            // rootId is the requested tid, or the menu's rid when no tid is given. Unless rootId
            // is empty or the fixed root constant, only rows whose frame path contains ".rootId."
            // are kept, and the root row itself is excluded.
            String rootId = eSQL(tid.equals("") ? rid : tid);
            if (!"0000000000".equals(rootId) && !"".equals(rootId)) {
                sb.append("frame LIKE '%.").append(rootId).append(".%' AND id<>'").append(rootId).append("' AND ");
            }
            // dt2 DESC breaks ties unless dt2 is already the sort field. For example, sorting by
            // hits DESC gives "ORDER BY hits DESC, dt2 DESC".
            sb.append("isc=").append(isc).append(addSql).append(addFilter).append(" ORDER BY ").append(sortField)
                    .append(" ").append(sortType).append(sortField.equals("dt2") ? "" : ", dt2 DESC");
        } else {
            // "1=1" gives the AND fragments a base to attach to. The key column DESC breaks ties
            // unless it is already the sort field.
            sb.append("1=1").append(addSql).append(addFilter).append(" ORDER BY ").append(sortField).append(" ")
                    .append(sortType).append(sortField.equals(DATA_PK) ? "" : (", " + DATA_PK + " DESC"));
        }
        args.setFilter(sb.toString());
        Pager<Rs> pager = Pager.create(dao.ls(args));

        // On Oracle, the column types are taken from the first row of the page. fieldTypes is an
        // instance field, so entries stay from earlier calls; on other databases nothing is added
        // here.
        if (dao.getDbType().equalsIgnoreCase("Oracle") && pager.getItems().length > 0) {
            Rs one = pager.getItems()[0];
            for (String field : one.getCols()) {
                fieldTypes.put(field, one.getType(field));
            }
        }
        map.put("fieldTypes", fieldTypes.entrySet());
        map.put("uiTit", uiTit);
        map.put("mmId", mmId);
        map.put("sortField", sortField);
        map.put("sortType", sortType);
        map.put("pager", pager);
        map.put("DATA_PK", DATA_PK);
        map.put("ldAllowed", ldAllowed);
        map.put("isc", isc);
        map.put("isJDiyTable", isJDiyTable);
        map.put("table", tb);
        String[] outFieldsArray = Txt.split(_prm.get("outFields"), ",");
        List<Map<String, Object>> colMetaData = new ArrayList<>();
        // Columns are kept only when they are known: they have a form field, are the key column,
        // or are hits or owner on a JDiy table. Other names in outFields are dropped.
        for (String field : outFieldsArray) {
            Prm pm = inCtrl.get(field);
            boolean hasField =
                    (pm != null) || DATA_PK.equals(field) || (isJDiyTable && ("hits".equals(field) || "owner".equals(field)));
            if (hasField) {
                String fTit = pm == null ? null : pm.getName();
                if (fTit == null) {
                    if ("hits".equals(field)) {
                        fTit = "点击次数";
                    } else if ("owner".equals(field)) {
                        fTit = "添加者";
                    } else if (DATA_PK.equals(field)) {
                        fTit = "ID";
                    }
                }
                // Label caches for choice fields are filled from their static value lists before
                // the rows are mapped.
                if (pm != null && Fn.contains(typeCache, pm.getType())) {
                    cacheNameValues(pm);
                }
                // A column is sortable when it has no form field or its txf flag is 't'. isSort
                // marks the JDiy "sort" column only when the "-Sort-" batch action is enabled.
                boolean canSort = pm == null || pm.getTxf() == 't';
                Map<String, Object> md = new HashMap<>();
                md.put("canSort", canSort);
                md.put("field", field);
                md.put("name", fTit);
                md.put("isSort", isJDiyTable && field.equals("sort") && Fn.contains(batArr, "-Sort-"));
                colMetaData.add(md);
            }
        }
        map.put("colMetaData", colMetaData);
        for (Rs r : pager.getItems()) {
            // __attr__ holds the row's extra HTML attributes. dbl "none" adds only a title. "url"
            // calls listGo and "pop" calls listOp with urlW/urlH, both passing the expanded url
            // and the row key. Any other value links to the Input service with the menu, table,
            // form, rid and row key.
            String dbl = _prm.get("dbl");
            if (dbl.equals("none")) {
                r.set("__attr__", " title=\"单击选中\"");
            } else if (dbl.equals("url")) {
                r.set("__attr__", " title=\"单击选中/双击显示明细信息\" ondblclick=\"listGo('"+replaceUrl(r, _prm.get("url"))+"','"+r.get(DATA_PK)+"')\"");
            } else if (dbl.equals("pop")) {
                r.set("__attr__", " title=\"单击选中/双击查看\" ondblclick=\"listOp('"+replaceUrl(r, _prm.get("url"))+"','"+r.get(DATA_PK)+"',"+_prm.get("urlW")+","+_prm.get("urlH")+")\"");
            } else {
                r.set("__attr__", " title=\"单击选中/双击查看或编辑\" href=\"~.jd?~=service@Input&mmId=" + mmId + "&tb=" + tb
                        + "&ctrl=" + _prm.get("inObj") + "&rid=" + rid + "&id=" + r.get(DATA_PK) + "\"");
            }
            // For the image grid, __img__ comes from the field named before "=" in img0, read
            // through its short field if one is configured.
            if (!isList) {
                String field1 = Txt.split(_prm.get("img0"), "=")[0];
                String showField = getImgShortField(field1, inCtrl.get(field1));
                r.set("__img__", r.getF(showField));
            }
            for (Map<String, Object> col : colMetaData) {
                String field = (String) col.get("field");
                Prm pm = inCtrl.get(field);
                // Choice-type and tid values are read from the column, or through getX when the
                // column is absent, and then turned into labels. A null value becomes "". checkbox
                // and selectx values are split on commas and each part is mapped, so "1,3" becomes
                // "label1, label3".
                if (pm != null && Fn.contains(typeCache, pm.getType())
                        || (isJDiyTable && field.equals("tid"))) {
                    String val = Fn.containsIgnoreCase(r.getCols(), field) ? r.getString(field) : r.getX(field);
                    if (val == null) {
                        r.set(field, "");
                    } else if ("checkbox".equals(pm.getType()) || "selectx".equals(pm.getType())) {
                        int sub = 0;
                        String[] vals = Txt.split(val, ",");
                        StringBuilder sb1 = new StringBuilder("");
                        for (String k : vals) {
                            sub++;
                            if (sub > 1) {
                                sb1.append(", ");
                            }
                            sb1.append(getKVMapping(pm, k));
                        }
                        r.set(field, sb1.toString());
                    } else {
                        r.set(field, getKVMapping(pm, val));
                    }
                } else if (isJDiyTable && "owner".equals(field)) {
                    r.set(field, getOwnerT0(r.get(field)));
                } else if ((isJDiyTable && ("dt1".equals(field) || "dt2".equals(field))) || (pm != null && (pm.getType().equals("date") || pm.getType().equals("datetime") || pm.getType().equals("time")))) {
                    String fs;
                    if ("date".equals(pm.getType())) {
                        fs = "yyyy-MM-dd";
                    } else if ("time".equals(pm.getType())) {
                        fs = "HH:mm:ss";
                    } else {
                        fs = "yyyy-MM-dd HH:mm:ss";
                    }
                    try {
                        r.set(field, r.getDate(field, fs));
                    } catch (Exception ex) {
                        r.set(field, r.get(field));
                    }
                } else if (Fn.containsIgnoreCase(r.getCols(), field)) {
                    try {
                        r.set(field, r.get(field, _prm.getCut()));
                    } catch (JDiyException e) {
                        // the value is left unchanged
                    }
                } else if (!isList || (r.getF(field)) == null || "".equals(r.getF(field))) {
                    r.set(field, r.getX(field, _prm.getCut()));
                } else {
                    // imgWH must have exactly two parts to apply; otherwise both sizes stay "0".
                    // For example, "80,0" renders with width:80 and height:0. The short field's
                    // path is preferred, with the field's own path as fallback.
                    String[] imgWH = Txt.split(_prm.get("imgWH"), ",");
                    String imgW = "0";
                    String imgH = "0";
                    if (imgWH.length == 2) {
                        if (!imgWH[0].equals("0")) {
                            imgW = imgWH[0];
                        }
                        if (!imgWH[1].equals("0")) {
                            imgH = imgWH[1];
                        }
                    }
                    String showField = getImgShortField(field, pm);
                    String path = r.getF(showField);
                    if (path == null) {
                        path = r.getF(field);
                    }
                    if (path != null) {
                        r.set(field, "<script type=\"text/javascript\">JDiyShowFile({src:'../" + path + "', width:" + imgW
                                + ", height:" + imgH + "});</script>");
                    }
                }
            }
        }
        List<QueryObj> batObjects = new ArrayList<>();
        // Empty entries are skipped. "-Sort-" is kept only when outFields contains the text
        // "sort", and "-Delete-" is always kept. A form field qualifies when outFields contains
        // its name as a substring, or when the view is the image grid.
        for (String bats : batArr) {
            if ("".equals(bats)) {
                continue;
            } else if ("-Sort-".equals(bats) && _prm.get("outFields").contains("sort")) {
                batObjects.add(new QueryObj("", "-Sort-"));
            } else if ("-Delete-".equals(bats)) {
                batObjects.add(new QueryObj("", "-Delete-"));
            } else if (inCtrl.get(bats) != null && (_prm.get("outFields").contains(bats) || !isList)) {
                Prm pm = inCtrl.get(bats);
                String FD = pm.getField();
                QueryObj sh = new QueryObj(pm.getName(), bats);
                // A tid batch field reuses the cached tree options. A field that is also a search
                // key gets no items here.
                if (isJDiyTable && ("tid").equals(FD)) {
                    sh.setItems(getTidOpts());
                } else if (!Fn.contains(keyFieldsArray, FD)) {
                    sh.setItems(getSelect(pm));
                }
                batObjects.add(sh);
            }
        }
        if (!isList) {
            // The image grid defaults to 4 per row. An image width or height of "0" produces no
            // HTML attribute, so imgWHAttr may be empty.
            int rownum = Txt.parseInt(_prm.get("rownum"), 4);
            String imgW = _prm.get("imgW").equals("0") ? "" : " width=\"" + _prm.get("imgW") + "\"";
            String imgH = _prm.get("imgH").equals("0") ? "" : " height=\"" + _prm.get("imgH") + "\"";
            map.put("imgWHAttr", imgW + imgH);
            map.put("rownum", rownum);
        }
        map.put("batObjects", batObjects);
        return isList ? "view.list" : "view.image";
    }

    // true only for a plain (optionally negative, optionally decimal) number
    private boolean isNum(String s) {
        // For example, "-3.5" and "12" match, while "", "+3", "1e3" and ".5" do not.
        return s.matches("-?\\d+(\\.\\d+)?");
    }

    /**
     * Picks the column to read an image path from: the Prm short name when it is non-empty and
     * differs from the field, otherwise the field itself. The answer is cached by field name
     * alone, so a different pm on a later call has no effect.
     */
    private String getImgShortField(String field, Prm pm) {
        String showField = shortFieldCache.get(field);
        if (showField == null) {
            String t = null;
            if (pm != null) {
                String shortName = pm.getShortName();
                if (!shortName.equals("") && !shortName.equals(field)) {
                    t = shortName;
                }
            }
            showField = t == null ? field : t;
            shortFieldCache.put(field, showField);
        }
        return showField;
    }

    /**
     * Replaces each ${name} with the row's value for that name, URL-encoded as UTF-8. URLEncoder
     * escapes $ and {, so substituted text cannot form a new placeholder. A ${ with no later }
     * ends the loop and leaves the rest as it is. For example, "show.jd?id=${id}" with id 7 gives
     * "show.jd?id=7".
     */
    private String replaceUrl(Rs rs, String url) throws UnsupportedEncodingException {
        int b;
        while ((b = url.indexOf("${")) != -1) {
            int e = url.indexOf("}", b + 2);
            if (e < b + 2) {
                break;
            }
            url = url.substring(0, b) + URLEncoder.encode(rs.get(url.substring(b + 2, e)), "utf-8") + url.substring(e + 1);
        }
        return url;
    }

    /**
     * Trims the value, doubles each backslash and doubles each single quote, so " a'b " becomes
     * "a''b". A null value throws NullPointerException at trim.
     */
    private String eSQL(String v) {
        return v.trim().replace("\\", "\\\\").replace("'", "''");
    }

    /**
     * Labels are cached under "field_value". A JDiy tid value is looked up as the t0 of the
     * same-id row in tb and stored under the bare value. A linked list table is queried only when
     * its value and text columns differ. In every other case, and on a lookup miss, the raw value
     * is the label.
     */
    private String getKVMapping(Prm pm, String val) {
        String k = pm.getField() + "_" + val;
        String v = bufferClassName.get(k);
        if (v == null) {
            if (isJDiyTable && "tid".equals(pm.getField())) {
                Rs rs = dao.rs(new Args(tb, "id='" + val + "'", "t0"));
                bufferClassName.put(val, v = rs.isNull() ? val : rs.get("t0"));
            } else if (pm.getListTable() != null && !pm.getListVal().equals(pm.getListTxt())) {
                Rs rs = dao.rs(new Args(pm.getListTable(), pm.getListVal() + "='" + val + "'", pm.getListTxt()));
                bufferClassName.put(k, v = rs.isNull() ? val : rs.get(pm.getListTxt()));
            } else {
                bufferClassName.put(k, v = val);
            }
        }
        return v;
    }

    /**
     * Each value-list pair is [label, value] and is stored as "field_value" → label, so
     * getKVMapping can resolve static options without a query.
     */
    private void cacheNameValues(Prm pm) throws IOException, SQLException {
        List<String[]> valueList = pm.getValueList();
        for (String[] it : valueList) {
            bufferClassName.put(pm.getField() + "_" + it[1], it[0]);
        }
    }

    /**
     * Fields without a list table use their static value list. select fields on a list table get
     * indented, tree-aware options, using tree mode when jdiy_tb has a flag=0 row for that table.
     * Other types get a flat query.
     */
    private List<String[]> getSelect(Prm pm) throws SQLException, IOException {
        List<String[]> valueList = pm.getValueList();
        if (!pm.getListTable().equals("")) {
            if ("select".equals(pm.getType())) {
                boolean isTreeTable =
                        !dao.rs(new Args("jdiy_tb", "tb='" + pm.getListTable() + "' AND flag=0")).isNull();
                valueList = printSelect_Tree(pm, isTreeTable, pm.getListTid(), "\u3000 ");
            } else {
                valueList = printSelectNode(pm, "\u3000 ");
            }
        }
        return valueList;
    }

    /**
     * With a listTid, only that parent's children are selected, and listIsc 2 disables the isc
     * condition; without one, the whole table filtered by listFilter is read. Every option label
     * is prefixed with the indent. Labels are cached only when the value and text columns differ.
     */
    private List<String[]> printSelectNode(Prm pm, String space) throws SQLException, IOException {
        Args args = new Args(pm.getListTable());
        String FT = pm.getListFilter(), tid = pm.getListTid();
        String val = pm.getListVal(), txt = pm.getListTxt();

        String addFilter =
                (FT != null) && !("".equals(FT.trim()))
                        ? " AND (" + FT + ")"
                        : "";
        StringBuilder sb;
        if (!tid.equals("")) {
            args.setCols("id, t0, isc");
            sb = new StringBuilder("tid='").append(tid).append("'").append(addFilter);
        } else {
            args.setCols(txt + ", " + val);
            sb = new StringBuilder("1=1").append(addFilter);
        }
        if (!tid.equals("") && 2 != pm.getListIsc()) {
            sb.append(" AND isc=").append(pm.getListIsc());
        }
        args.setFilter(sb.toString());
        Rs[] Ld = dao.ls(args).getItems();
        List<String[]> valueList = new ArrayList<>();
        for (Rs aLd : Ld) {
            String V = aLd.get(val);
            valueList.add(new String[]{space + aLd.get(txt), V});
            if (!val.equals(txt)) {
                bufferClassName.put(pm.getField() + "_" + V, aLd.get(txt));
            }
        }
        return valueList;
    }

    /**
     * Walks the tree depth-first, adding one indent unit per level. listIsc 1 keeps only category
     * rows and listIsc 2 shows them bold and selectable. listIsc 0 turns a category into a "__^__"
     * group opener, lists its children, then closes the group with "__$__". Recursion happens only
     * for categories, and isc is always false outside tree mode.
     */
    private List<String[]> printSelect_Tree(Prm pm, boolean isTreeTable, String tid, String space) throws SQLException, IOException {
        Args args = new Args(pm.getListTable());
        String FT = pm.getListFilter(), txt = pm.getListTxt();
        int pmIsc = pm.getListIsc();
        String addFilter =
                (FT != null) && !("".equals(FT.trim()))
                        ? " AND (" + FT + ")"
                        : "";
        if (isTreeTable && !tid.equals("")) {
            args.setCols("id, t0, isc");
            args.setFilter("tid='" + tid + "'" + addFilter + " ORDER BY isc, sort");
        } else {
            args.setCols(txt + ", " + pm.getListVal());
            args.setFilter("1=1" + addFilter);
        }
        Rs[] Ld = dao.ls(args).getItems();
        List<String[]> valueList = new ArrayList<>();
        for (Rs aLd : Ld) {
            boolean isc = isTreeTable && aLd.getBoolean("isc");
            if (1 == pmIsc && !isc) {
                continue;
            }
            boolean noSel = pmIsc == 0 && isc;
            String V = aLd.get(pm.getListVal());
            bufferClassName.put(pm.getField() + "_" + V, aLd.get(txt));
            if (noSel) {
                valueList.add(new String[]{space + aLd.get(txt), "__^__"});
            } else if (isc && 2 == pmIsc) {
                valueList.add(new String[]{space + aLd.get(txt), V, "font-weight:bold;"});
            } else {
                valueList.add(new String[]{space + aLd.get(txt), V});
            }
            if (isc) {
                valueList.addAll(printSelect_Tree(pm, isTreeTable, aLd.get("id"), space + "\u3000 "));
            }
            if (noSel) {
                valueList.add(new String[]{"", "__$__"});
            }
        }
        return valueList;
    }

    /**
     * Built on the first call and then reused for the life of the instance, even if a later call
     * switches tb or rid.
     */
    private List<String[]> getTidOpts() throws SQLException {
        return tidOpts == null ? (tidOpts = getTreeOption(tb, rid, "0000000000", noFirst, 100, rid, "", 1)) : tidOpts;
    }

    /**
     * Maps a field name to the column its image path is read from; filled by getImgShortField.
     */
    private HashMap<String, String> shortFieldCache = new HashMap<>();

    private List<String[]> tidOpts;
    /**
     * isJDiyTable starts true; noFirst is set from the input form on each listAndImage call.
     */
    private boolean isJDiyTable = true, noFirst;
    private String tb, rid;
    /**
     * Column types by name, gathered from Oracle result rows and put in the model as an entry set.
     */
    private Map<String, Integer> fieldTypes = new HashMap<>();
    /**
     * Input types whose stored values are shown through label mapping rather than raw.
     */
    private static String[] typeCache = {"radio", "checkbox", "select", "selectx", "linkage"};
    /**
     * Owner id to display name, with "--" for owners not found.
     */
    private Map<String, String> cachedOwner = new HashMap<>();
}
