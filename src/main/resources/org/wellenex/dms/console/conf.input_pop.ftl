<#import "lib.ftl" as l>
<@l.page title="选择数据表">
<h3>选择数据表</h3>
<ul>
<li><a href="#" onclick="return JD_pick('0')">JDiy 树表（通用）</a></li>
<#list tableList as t><#if t.get("flag") != "0"><li><a href="#" onclick="return JD_pick('${t.get("tb")}')">${t.get("tb")} ${t.get("tit")?html}</a></li></#if></#list>
</ul>
<script>
function JD_pick(tb) {
    opener.location.href = '~.jd?~=input_input@Conf&tb=' + encodeURIComponent(tb);
    window.close();
    return false;
}
</script>
</@l.page>
