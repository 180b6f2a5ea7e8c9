<#import "lib.ftl" as l>
<@l.page title="菜单">
<h3><#if isAdd>添加<#else>修改</#if>菜单</h3>
<form onsubmit="return JD_save(this)">${saveCode}
<p>名称 <input name="tit" id="tit" value="${rs.get("tit")?html}" required> 修改时标题 <input name="sName" value="${rs.get("sName")?html}"></p>
<p>频道 <select name="cid" id="cid" onchange="JD_menus()">
<#list chns as c><#if c.get("tid") == "0000000000"><option value="${c.get("id")}"<#if c.get("id") == rs.get("cid")> selected</#if>>${c.get("tit")?html}</option></#if></#list>
</select>
上级菜单 <select name="tid" id="tid"><option value="0000000000">（顶级菜单）</option>
<#list mms as m><#if m.get("cid") != "0000000000" && m.get("id") != rs.get("id")><option value="${m.get("id")}" data-cid="${m.get("cid")}"<#if m.get("id") == rs.get("tid")> selected</#if>>${m.get("tit")?html}</option></#if></#list>
</select></p>
<p>视图 <select name="ctrl"><option value="">（无）</option>
<#list views as v><option value="${v.get("id")}"<#if v.get("id") == rs.get("ctrl")> selected</#if>>${v.get("tit")?html}（${v.get("type")}）</option></#list>
</select></p>
<p>数据表 <select name="tb" id="tb" onchange="JD_nodes()"><option value="">（无）</option><option value="jdiy_sys"<#if rs.get("tb") == "jdiy_sys"> selected</#if>>jdiy_sys 系统表</option>
<#list tableList as t><option value="${t.get("tb")}" data-flag="${t.get("flag")}"<#if t.get("tb") == rs.get("tb")> selected</#if>>${t.get("tb")} ${t.get("tit")?html}</option></#list>
</select>
根节点 <input name="rid" id="rid" value="${rs.get("rid")}" size="12"> <span id="ridOpt"></span></p>
<p>链接（自定义地址） <input name="url" value="${rs.get("url")?html}" size="50"></p>
<p>排序 <input name="sort" value="${rs.get("sort")}"> 选项 <input name="prm" value="${rs.get("prm")?html}">（editOnly, mmOpen）</p>
<p><button type="submit">保存</button> <a href="${backUrl}">返回</a></p>
</form>
<@l.saveScript method="do_save_menu@Conf" next=backUrl/>
<script>
function JD_menus() {
    var c = JSer('#cid').val();
    JSer('#tid option[data-cid]').forEach(function (o) { o.hidden = o.dataset.cid !== c; });
}
function JD_nodes() {
    var tb = JSer('#tb').val();
    // only a tree table (flag 0) has nodes
    if (tb === '' || JSer('#tb option:checked')[0].dataset.flag === '1') { JSer('#ridOpt')[0].innerHTML = ''; return; }
    JSer.post('~.jd?~=tidOpt@Conf', {tb: tb, zlt: JSer('#rid').val(), width: '200px'}, function (r) { JSer('#ridOpt')[0].innerHTML = r; });
}
JD_menus();
JD_nodes();
</script>
</@l.page>
