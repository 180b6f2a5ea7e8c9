<#import "lib.ftl" as l>
<@l.page title="数据表管理" body='data-isjdiytable="0"'>
<h3>数据表管理</h3>
<table class="grid"><tr><th>数据表</th><th>名称</th><th>类型</th><th>记录数</th><th>操作</th></tr>
<#list items as r>
<tr><td>${r.get("tb")}</td><td>${r.get("tit")?html}</td><td><#if r.get("flag") == "0">树表<#else>自定义表</#if></td>
<td><#if r.get("cnt") == "-1"><span class="txtA">数据表不存在</span><#else>${r.get("cnt")}</#if></td>
<td><#if r.get("flag") == "0"><a href="~.jd?~=tree@Conf&tb=${r.get("tb")}">节点管理</a></#if>
 <#if r.get("delLink") != ""><a href="#" ${r.get("delLink")}>删除</a></#if></td></tr>
</#list>
</table>
</@l.page>
