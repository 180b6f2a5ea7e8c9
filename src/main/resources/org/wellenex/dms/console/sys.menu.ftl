<#import "lib.ftl" as l>
<@l.page title="菜单">
<p><a href="~.jd?~=menu@Sys&cid=0000000000">频道</a> | <a href="~.jd?~=menu@Sys&cid=JD_CtrlMM">系统配置</a></p>
<#if menus??>
<#list menus as m>
  <#assign kids = children[m.get("id")]![]>
  <#if m.get("url") != "">
    <p><a href="${m.get("url")}" target="main">${m.get("tit1")?html}</a></p>
  <#elseif kids?size == 0>
    <p><a href="~.jd?~=menu@Sys&cid=${m.get("id")}">${m.get("tit1")?html}</a></p>
  <#else>
    <details<#if m.get("prm")?contains("mmOpen")> open</#if>><summary>${m.get("tit1")?html}</summary>
    <ul><#list kids as k>
      <li><#if k.get("href") != ""><a href="${k.get("href")}" target="main">${k.get("tit")?html}</a><#else><span class="txtC">${k.get("tit")?html}</span></#if></li>
    </#list></ul></details>
  </#if>
</#list>
</#if>
<#if SYSTEM_CONFIG??>
<ul>
<li><a href="~.jd?~=ls_chn@Conf" target="main">频道管理</a></li>
<li><a href="~.jd?~=ls_mm@Conf" target="main">菜单管理</a></li>
<li><a href="~.jd?~=ls_view@Conf" target="main">视图管理</a></li>
<li><a href="~.jd?~=ls_tb@Conf" target="main">数据表管理</a></li>
<li><a href="~.jd?~=tree@Conf" target="main">节点管理</a></li>
<li><a href="~.jd?~=about@Sys" target="main">关于</a></li>
</ul>
</#if>
</@l.page>
