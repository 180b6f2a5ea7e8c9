<#import "lib.ftl" as l>
<@l.page title=uiTit body='data-table="${table}" data-pk="${DATA_PK}" data-isjdiytable="${isJDiyTable?then(1, 0)}" data-isc="${isc}" data-ldallowed="${ldAllowed}"'>
<h3>${uiTit?html}</h3>
<@l.search/>
<table class="grid"><tr>
<#list pager.getItems() as r>
<td${r.get("__attr__")} align="center"><#if r.get("__img__") != ""><img src="../${r.get("__img__")}"${imgWHAttr}><#else>（无图片）</#if><br>
<label><input type="checkbox" name="JD_id" value="${r.get(DATA_PK)}"> <#list colMetaData as c>${r.get(c.field)} </#list></label></td>
<#if r?counter % rownum == 0></tr><tr></#if>
</#list>
</tr></table>
<@l.operations/>
<@l.pages/>
</@l.page>
