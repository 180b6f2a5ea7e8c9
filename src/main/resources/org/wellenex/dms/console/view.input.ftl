<#import "lib.ftl" as l>
<@l.page title=uiTit>
<h3>${uiTit?html}</h3>
<form method="post" enctype="multipart/form-data" action="~.jd?~=doSave@Update" onsubmit="return JD_input(this)">
<input type="hidden" name="~" value="doSave@Update">
<input type="hidden" name="__JDiy_Table__" value="${secTable}">
<input type="hidden" name="__JDiy_Pk__" value="${secPk}">
<input type="hidden" name="__JDiy_Id__" value="${secId}">
<input type="hidden" name="__JDiy_Px__" value="${secPx}">
<input type="hidden" name="__JDiy_Jump__" value="${backUrl?html}">
<table class="grid">
<#if isJDiyTable>
<input type="hidden" name="isc" value="${isc}">
<#if tidTree??>
<tr><th>${(PS.get("tid").getName())?html}</th><td><select name="tid">
<#list tidTree as o><option value="${o[1]}"<#if o[1] == DATA.get("tid")> selected</#if>>${o[0]?html}</option></#list>
</select></td></tr>
<#else><input type="hidden" name="tid" value="${DATA.get("tid")}"></#if>
<#-- a new record shows the defaults that doSave gives it, as a posted "" would overwrite them -->
<#assign now = .now?string("yyyy-MM-dd HH:mm:ss")>
<#list {"sort": "100", "dt1": now, "dt2": now, "prm": ""} as f, new>
<#if PS.get(f)?? && PS.get(f).getName() != ""><tr><th>${PS.get(f).getName()?html}</th><td><input name="${f}" value="${DATA.isNull()?then(new, DATA.get(f))?html}"></td></tr></#if>
</#list>
</#if>
<#list columns as p>
<#assign f = p.getField() t = p.getType() v = p.getValue()>
<tr><th>${p.getName()?html}</th><td>
<#if f == "t15" && channel??>
  <input type="hidden" name="t15" data-join="q">
  <#list channel as c><div><label><input type="checkbox" name="_t15" value="${c.get("id")}"<#if v?contains("'" + c.get("id") + "'")> checked</#if>> <b>${c.get("tit")?html}</b></label>
  <#list menuMap[c.get("id")]![] as m><div style="margin-left:2em"><label><input type="checkbox" name="_t15" value="${m.get("id")}"<#if v?contains("'" + m.get("id") + "'")> checked</#if>> ${m.get("tit")?html}</label>
    <#list menuMap[m.get("id")]![] as s> <label><input type="checkbox" name="_t15" value="${s.get("id")}"<#if v?contains("'" + s.get("id") + "'")> checked</#if>> ${s.get("tit")?html}</label></#list></div>
  </#list></div></#list>
<#elseif t == "select" || t == "selectx">
  <#if t == "selectx"><input type="hidden" name="${f}" data-join=""><#list p.getValueList() as o><label><input type="checkbox" name="_${f}" value="${o[1]?html}"<#if (","+v+",")?contains(","+o[1]+",")> checked</#if>> ${o[0]?html}</label> </#list>
  <#else><select name="${f}"><option value=""></option><#list p.getValueList() as o><option value="${o[1]?html}"<#if o[1] == v> selected</#if>>${o[0]?html}</option></#list></select></#if>
<#elseif t == "radio">
  <#list p.getValueList() as o><label><input type="radio" name="${f}" value="${o[1]?html}"<#if o[1] == v> checked</#if>> ${o[0]?html}</label> </#list>
<#elseif t == "checkbox">
  <input type="hidden" name="${f}" data-join=""><#list p.getValueList() as o><label><input type="checkbox" name="_${f}" value="${o[1]?html}"<#if (","+v+",")?contains(","+o[1]+",")> checked</#if>> ${o[0]?html}</label> </#list>
<#elseif t == "password">
  <input type="hidden" name="${f}" value="${v?html}"><input type="password" data-md5="${f}" placeholder="<#if v != "">不修改请留空</#if>">
<#elseif t == "textarea" || t == "editor">
  <textarea name="${f}" id="ed_${f}" rows="8">${v?html}</textarea>
  <#if t == "editor">插入图片 <input type="file" accept="image/*" onchange="JD_editorImage(this, 'ed_${f}')"></#if>
<#elseif t == "file">
  <input type="file" name="${f}">
  <#list ["shortName", "syName", "shortWH", "shortLock", "syImg", "syPosition"] as k><input type="hidden" name="${f}_${k}" value="${p.get(k)?html}"></#list>
  <input type="hidden" name="${f}_expand" value="${p.getExpand()?then("1", "0")}">
  <#if filesMap[f]??><#list filesMap[f] as o><div><a href="../${o.url}" target="_blank">${o.name}</a><#if o.shortUrl??> <a href="../${o.shortUrl}" target="_blank">${o.shortName}</a></#if><#if o.syUrl??> <a href="../${o.syUrl}" target="_blank">水印图</a></#if></div></#list>
  <#elseif DATA.getF(f)??><div><a href="../${DATA.getF(f)}" target="_blank">${DATA.getF(f)}</a></div></#if>
<#else>
  <input name="${f}" value="${v?html}" size="${(t == "text")?then(50, 20)}"<#if t == "date"> placeholder="yyyy-MM-dd"<#elseif t == "datetime"> placeholder="yyyy-MM-dd HH:mm:ss"<#elseif t == "time"> placeholder="HH:mm:ss"</#if>>
</#if>
</td></tr>
</#list>
</table>
<p><button type="submit">保存</button><#if backUrl != ""> <a href="${backUrl?html}">返回</a></#if></p>
</form>
</@l.page>
