<#-- The page frame shared by the console's templates. -->
<#macro page title="JDiy" body="">
<!DOCTYPE html>
<html><head><meta charset="utf-8"><title>${title?html}</title>
<link rel="stylesheet" href="../JDiy_bin/jdiy.css"><script src="../JDiy_bin/jdiy.js"></script></head>
<body ${body}><div id="JD_Status"></div>
<#nested>
</body></html>
</#macro>
<#-- A hidden-form save: posts the form to a do_save_* method and goes to the next page on success. -->
<#macro saveScript method next>
<script>
function JD_save(f) {
    JSer.post('~.jd?~=${method}', f, function (r) {
        if (r.indexOf('success') === 0) location.href = '${next}'; else alert(r);
    });
    return false;
}
</script>
</#macro>
<#--
  The form of a view's configuration (jdiy_vi): name, table, key and the prm XML, saved by do_save_view after the
  name-repeat check. forms: the input forms that the view may use (its JD_inObj); skeleton: the prm of a new view.
-->
<#macro viewForm fType title skeleton forms=[]>
<h3><#if isAdd>添加<#elseif isClone>复制<#else>修改</#if>${title}</h3>
<form onsubmit="return JD_saveView(this)">${saveCode}
<#if fType == "input">
<p>类型 <select name="fType"><option value="input0">内容表单（input0）</option><option value="input1"<#if rs.get("type") == "input1"> selected</#if>>节点表单（input1）</option></select></p>
<#else><input type="hidden" name="fType" value="${fType}"></#if>
<p>名称 <input name="tit" id="tit" value="${rs.get("tit")?html}" required></p>
<#if forms?size != 0>
<p>输入表单 <select id="inObj" onchange="JD_inObj(this)"><option value="">==选择==</option>
<#list forms as v><option value="${v.get("id")}" data-tb="${v.get("tb")}">${v.get("tit")?html}</option></#list>
</select> <span id="inFields" class="txtC"></span></p>
</#if>
<p>数据表 <input name="tb" id="tb" value="${(rs.get("tb") == "")?then("0", rs.get("tb"))}">（0 为 JDiy 树表）
主键 <input name="tbpk" value="${rs.get("tbpk")}"> 自动编号 <select name="dmpk"><option value="0">是</option><option value="1"<#if rs.get("dmpk") == "1"> selected</#if>>否</option></select></p>
<#nested>
<p>参数（prm）<br><textarea name="prm" id="prm" rows="12">${((rs.get("prm") == "")?then(skeleton, rs.get("prm")))?html}</textarea></p>
<p><button type="submit">保存</button> <a href="${backUrl}">返回</a></p>
</form>
<script>
var isNoRepeat = false;
function JD_saveView(f) {
    JSer.post('~.jd?~=chkRepeatCtrl@Conf', {tit: f.tit.value, tit_old: '${(isAdd || isClone)?then("", rs.get("tit"))?js_string}', fType: f.fType.value}, function (r) {
        eval(r);
        if (isNoRepeat) JSer.post('~.jd?~=do_save_view@Conf', f, function (s) {
            if (s.indexOf('success') === 0) location.href = '${backUrl?js_string}'; else alert(s);
        });
    });
    return false;
}
function JD_inObj(s) {
    var p = JSer('#prm')[0], o = s.options[s.selectedIndex];
    p.value = p.value.replace(/<JD_inObj>[^<]*<\/JD_inObj>/, '<JD_inObj>' + s.value + '</JD_inObj>');
    if (o.dataset.tb) JSer('#tb').val(o.dataset.tb);
    JSer.post('~.jd?~=ctrlPrm@Conf', {id: s.value}, function (r) {
        var f = [], m, re = /<JD_field>([^<]*)<\/JD_field>\s*(?:<JD_sort>[^<]*<\/JD_sort>\s*)?(?:<JD_name>([^<]*)<\/JD_name>)?/g;
        while ((m = re.exec(r))) f.push(m[1] + (m[2] ? '=' + m[2] : ''));
        JSer('#inFields')[0].textContent = f.join(', ');
    });
}
</script>
</#macro>
<#-- The list and image pages: search form, operations on picked rows, page links. -->
<#macro search>
<#if shObjects??>
<form><input type="hidden" name="~" value="${.main_template_name?keep_before_last(".")?keep_after(".")}@Output"><input type="hidden" name="mmId" value="${mmId}">
<#list shObjects as s><#if s.type??>
${s.title?html}
<#if s.type == "tidTree" || s.type == "select">
  <select name="${s.field}"><option value=""></option><#list s.items![] as o><option value="${o[1]?html}"<#if o[1] == s.value!""> selected</#if>>${o[0]?html}</option></#list></select>
<#elseif s.type == "datetime">
  <input name="${s.field}_b" value="${s.b!}" size="10" placeholder="${s.dateFmt}"> - <input name="${s.field}_e" value="${s.e!}" size="10" placeholder="${s.dateFmt}"><input type="hidden" name="${s.field}_t" value="${s.value}">
<#elseif s.type == "number">
  <input name="${s.field}_b" value="${s.b!}" size="5"> - <input name="${s.field}_e" value="${s.e!}" size="5">
<#else>
  <input name="${s.field}" value="${(s.value!"")?html}" size="10">
</#if>
</#if></#list>
<button type="submit">查询</button><#if cleanSearch??> <a href="?~=${.main_template_name?keep_before_last(".")?keep_after(".")}@Output&mmId=${mmId}">清除条件</a></#if>
</form>
</#if>
</#macro>
<#macro operations>
<p><#list batObjects as b>
<#if b.field == "-Delete-"><button type="button" onclick="JD_listDelete()">删除选中</button>
<#elseif b.field == "-Sort-"><button type="button" onclick="JD_listSort()">保存排序</button>
<#else>${b.title?html} <select onchange="JD_batChange('${b.field}', this.value)"><option value="">批量修改为…</option>
<#list (b.items!(shObjects?filter(s -> s.field == b.field)?first.items))![] as o><option value="${o[1]?html}">${o[0]?html}</option></#list></select>
</#if></#list></p>
</#macro>
<#macro pages>
<#assign n = pager.getPageCount() p = pager.getPage()>
<p>共 ${pager.getRowCount()} 条，第 ${p}/${n} 页
<#if p gt 1><a href="javascript:JSer.url().set('page', ${p - 1}).go()">上一页</a></#if>
<#if p lt n><a href="javascript:JSer.url().set('page', ${p + 1}).go()">下一页</a></#if></p>
</#macro>
<#-- The sort form of the tree and folder pages: posts sortIds in the order of the position inputs. -->
<#macro sortForm action nodes label>
<form method="post"<#if action != ""> action="${action}"</#if> onsubmit="return JD_sortIds(this)"><input type="hidden" name="sortIds">
<table class="grid"><tr><th>顺序</th><th>名称</th></tr>
<#list nodes as n><tr><td><input data-id="${n.get("id")}" value="${n?counter}" size="3"></td><td>${n.get(label)}</td></tr></#list>
</table><p><button type="submit">保存排序</button> <a href="javascript:history.back()">返回</a></p></form>
</#macro>
