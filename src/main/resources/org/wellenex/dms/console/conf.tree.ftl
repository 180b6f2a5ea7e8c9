<#import "lib.ftl" as l>
<@l.page title="节点管理" body='data-isjdiytable="1" data-isc="1" data-ldallowed="0" data-abort="此节点下面还有子节点或内容，请先删除或移走它们。"'>
<h3>节点管理</h3>
<p>数据表 <select onchange="JSer.url().set('tb', this.value).go()"><option value="">==选择数据表==</option>
<#list tables as t><option value="${t.get("tb")}"<#if t.get("tb") == tb> selected</#if>>${t.get("tb")} ${t.get("tit")?html}</option></#list>
</select>
<#if tb != ""> <a href="~.jd?~=service@Input&mmId=${mmId?html}&tb=${tb}&ctrl=_NODE_MANAGE_&rid=0000000000&tid=0000000000">添加顶级节点</a></#if></p>
<#if showSort??>
<@l.sortForm action="~.jd?~=tree@Conf&tb=${tb}&mmId=${mmId?html}" nodes=nodes label="t0"/>
<#else>
${treeHtml}
</#if>
</@l.page>
