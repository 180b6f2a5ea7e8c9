<#import "lib.ftl" as l>
<@l.page title="输入表单">
<p>数据表 <select onchange="JSer.url().set('tb', this.value).go()"><option value="0">JDiy 树表（通用）</option>
<#list customTables as t><option value="${t.get("tb")}"<#if t.get("tb") == rs.get("tb")> selected</#if>>${t.get("tb")} ${t.get("tit")?html}</option></#list>
</select>
<#if tableNotExists??><span class="txtA">数据表不存在</span></#if>
<span id="cols"></span><#if jdiyPK?? && jdiyPK> · 自动编号主键</#if></p>
<script>
JSer.post('~.jd?~=tbStruts@Conf', {tb: '${rs.get("tb")?js_string}'}, function (r) {
    JSer('#cols')[0].textContent = eval('(' + r + ')').map(function (c) { return c.field + '（' + c.type + '）'; }).join(', ');
});
</script>
<@l.viewForm fType="input" title="输入表单"
 skeleton="<JD_DATASET><JD_ITEM><JD_field>t0</JD_field><JD_sort>1</JD_sort><JD_name>名称</JD_name><JD_type>text</JD_type><JD_cols>1</JD_cols></JD_ITEM></JD_DATASET>">
<p>水印图片（网站内的路径） <input id="syImg" size="40"> <button type="button" onclick="JSer.post('~.jd?~=checkWatermarkExists@Conf', {fn: JSer('#syImg').val()}, function (r) { JSer('#syOk')[0].textContent = r === 'success' ? '存在' : '不存在'; })">检查</button> <span id="syOk"></span></p>
</@l.viewForm>
</@l.page>
