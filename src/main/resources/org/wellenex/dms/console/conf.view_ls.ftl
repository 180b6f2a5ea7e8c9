<#import "lib.ftl" as l>
<@l.page title="视图管理" body='data-isjdiytable="0"'>
<h3>视图管理</h3>
<form><input type="hidden" name="~" value="ls_view@Conf">
名称 <input name="key"> 类型 <select name="ctrlType"><option value="">全部</option>
<#list ["input0", "input1", "list", "image", "tree", "folder"] as t><option>${t}</option></#list></select>
<button type="submit">查询</button></form>
<p>添加：<a href="#" onclick="window.open('~.jd?~=input_popup@Conf', 'pop', 'width=500,height=400'); return false;">输入表单</a>
 | <a href="~.jd?~=input_list@Conf">列表视图</a> | <a href="~.jd?~=input_image@Conf">图片视图</a>
 | <a href="~.jd?~=input_tree@Conf">树形视图</a> | <a href="~.jd?~=input_folder@Conf">文件夹视图</a></p>
<table class="grid"><tr><th>ID</th><th>名称</th><th>类型</th><th>使用次数</th><th>操作</th></tr>
<#list items as r>
<#assign t = r.get("type")><#assign page = t?starts_with("input")?then("input", t)>
<tr><td>${r.get("id")}</td><td>${r.get("tit")?html}</td><td>${t}</td><td>${r.get("useCount")}</td>
<td><a href="~.jd?~=input_${page}@Conf&id=${r.get("id")}">修改</a>
 <a href="~.jd?~=input_${page}@Conf&id=${r.get("id")}&clone=true">复制</a>
 <#if r.get("useCount") == "0"><a href="#" dataid="${r.get("id")}" datatable="jdiy_vi">删除</a></#if></td></tr>
</#list>
</table>
</@l.page>
