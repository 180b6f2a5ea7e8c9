<#import "lib.ftl" as l>
<@l.page title=webTitle>
<div class="head">${webTitle?html} · ${userInfo} · ${DBEngine!"?"}</div>
<div class="frames">
<iframe name="menu" src="~.jd?~=menu@Sys&cid=0000000000" style="width:220px"></iframe>
<iframe name="main" src="~.jd?~=loading@Sys" style="flex:1"></iframe>
</div>
</@l.page>
