<#import "lib.ftl" as l>
<@l.page title="菜单管理" body='data-isjdiytable="0"'>
<h3>菜单管理</h3>
<p>频道 <select onchange="JSer.url().set('cid', this.value).go()"><option value="">==选择频道==</option>
<#list chn as c><option value="${c.get("id")}"<#if c.get("id") == chnId> selected</#if>>${c.get("tit")?html}</option></#list>
</select>
<#if chnId != ""> <a href="~.jd?~=input_mm@Conf&cid=${chnId}&tid=0000000000">添加顶级菜单</a></#if></p>
<table class="grid"><tr><th>菜单</th><th>类型</th><th>视图</th><th>数据表</th><th>根节点</th><th>排序</th><th>操作</th></tr>
<#list items as m>
<tr><td><b>${m.get("tit")?html}</b></td><td colspan="4">${m.get("url")?html}</td><td>${m.get("sort")}</td>
<td><a href="~.jd?~=input_mm@Conf&cid=${chnId}&tid=${m.get("id")}">添加子菜单</a>
 <a href="~.jd?~=input_mm@Conf&id=${m.get("id")}">修改</a>
 <a href="#" dataid="${m.get("id")}" datatable="jdiy_mm" dataconfirm="子菜单一并删除">删除</a></td></tr>
<#list children[m.get("id")]![] as s>
<tr><td>　${s.get("tit")?html}</td><td>${s.get("mType")}</td><td>${s.get("ctrlName")?html}</td>
<td>${s.get("tableName")}</td><td>${s.get("nodeName")}</td><td>${s.get("sort")}</td>
<td><a href="~.jd?~=input_mm@Conf&id=${s.get("id")}">修改</a>
 <a href="#" dataid="${s.get("id")}" datatable="jdiy_mm">删除</a></td></tr>
</#list>
</#list>
</table>
</@l.page>
