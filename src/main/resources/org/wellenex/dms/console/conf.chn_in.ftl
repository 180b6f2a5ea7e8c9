<#import "lib.ftl" as l>
<@l.page title="频道">
<h3><#if isAdd>添加<#else>修改</#if>频道</h3>
<form onsubmit="return JD_save(this)">${saveCode}
<p>名称 <input name="tit" id="tit" value="${rs.get("tit")?html}" required></p>
<p>排序 <input name="sort" value="${rs.get("sort")}"></p>
<p>链接（外部频道） <input name="url" value="${rs.get("url")?html}"></p>
<p><button type="submit">保存</button> <a href="~.jd?~=ls_chn@Conf">返回</a></p>
</form>
<@l.saveScript method="do_save_chn@Conf" next="~.jd?~=ls_chn@Conf"/>
</@l.page>
