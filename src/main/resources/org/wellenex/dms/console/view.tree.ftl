<#import "lib.ftl" as l>
<@l.page title=uiTit body='data-isjdiytable="1" data-isc="1" data-ldallowed="${(ldAbortMsg == "")?then(1, 0)}" data-abort="${ldAbortMsg?html}"'>
<h3>${uiTit?html}</h3>
<#if showSort??>
<@l.sortForm action="~.jd?~=service@Tree&mmId=${mmId}" nodes=nodes label="t0"/>
<#else>
<#if allowAddRootNode><p><a href="~.jd?~=service@Input&mmId=${mmId}&tb=${tb}&ctrl=${inCtrl}&rid=${rid}&tid=${rid}">添加1级${nodeName?html}</a></p></#if>
${treeHtml}
</#if>
</@l.page>
