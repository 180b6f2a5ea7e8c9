<#import "lib.ftl" as l>
<@l.page title=uiTit body='data-table="${table}" data-pk="${DATA_PK}" data-isjdiytable="${isJDiyTable?then(1, 0)}" data-isc="${isc}" data-ldallowed="${ldAllowed}"'>
<h3>${uiTit?html}</h3>
<@l.search/>
<table class="grid">
<tr><th></th><#list colMetaData as c><th><#if c.canSort><a href="javascript:JSer.url().set('sortField', '${c.field}').set('sortType', '${(c.field == sortField && sortType == "ASC")?then("DESC", "ASC")}').go()">${(c.name!c.field)?html}</a><#else>${(c.name!c.field)?html}</#if></th></#list></tr>
<#list pager.getItems() as r>
<tr${r.get("__attr__")}><td><input type="checkbox" name="JD_id" value="${r.get(DATA_PK)}"></td>
<#list colMetaData as c><td><#if c.isSort><input name="sort_${r.get(DATA_PK)}" value="${r.get("sort")}" size="4"><#else>${r.get(c.field)}</#if></td></#list></tr>
</#list>
</table>
<@l.operations/>
<@l.pages/>
</@l.page>
