<#import "lib.ftl" as l>
<@l.page title=uiTit body='data-isjdiytable="1" data-isc="1" data-ldallowed="1"'>
<h3>${uiTit?html}</h3>
<p><a href="javascript:JSer.url().set('path', '').go()">根目录</a> &gt;&gt; ${locationLinks}</p>
<#if AddEdt><p><a href="~.jd?~=service@Input&mmId=${mmId}&tb=${tb}&ctrl=${inCtrlId}&rid=${rid}&tid=${tid?html}">添加</a></p></#if>
<table class="grid"><tr>
<#list list as r>
<td><#if r.get("__href__") != ""><a href="${r.get("__href__")}">${r.get("__txt__")}</a><#else>${r.get("__txt__")}</#if>
<#if AddEdt> <a href="~.jd?~=service@Input&mmId=${mmId}&tb=${tb}&ctrl=${inCtrlId}&rid=${rid}&id=${r.get("id")}">修改</a></#if>
<#if Delete> <a href="#" ${r.get("__deleteAttr__")}>删除</a></#if></td>
<#if r?counter % rownum == 0></tr><tr></#if>
</#list>
</tr></table>
<#if BatSort && list?size gt 1>
<@l.sortForm action="" nodes=list label="__txt__"/>
</#if>
</@l.page>
