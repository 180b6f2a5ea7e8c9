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
