<#import "lib.ftl" as l>
<@l.page title=webTitle>
<h2>${webTitle?html}</h2>
<form id="login" onsubmit="JSer.post('~.jd?~=managementLogin@Public', this, function (r) { eval(r); }); return false;">
<p>账号 <input id="uid" name="uid"></p>
<p>密码 <input id="pwd" name="pwd" type="password"></p>
<p>验证码 <input id="yzm" name="yzm" size="4"> <img id="yzmImg" src="~.jd?~=yzm@Public" onclick="changeYzm()" title="换一张"></p>
<p><button type="submit">登录</button></p>
<div id="err"></div>
</form>
<#if errStr != ""><script>showErr('${errStr?js_string}');</script></#if>
</@l.page>
