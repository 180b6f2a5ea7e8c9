<#import "lib.ftl" as l>
<@l.page title="频道管理" body='data-isjdiytable="0"'>
<h3>频道管理</h3>
<p><a href="~.jd?~=input_chn@Conf">添加频道</a></p>
<table class="grid"><tr><th>频道</th><th>排序</th><th>链接</th><th>操作</th></tr>
<#list items as r>
<tr><td>${r.get("tit")?html}</td><td>${r.get("sort")}</td><td>${r.get("url")?html}</td>
<td><a href="~.jd?~=input_chn@Conf&id=${r.get("id")}">修改</a>
 <a href="~.jd?~=ls_mm@Conf&cid=${r.get("id")}">菜单</a>
 <a href="#" dataid="${r.get("id")}" datatable="jdiy_mm" dataconfirm="频道下的菜单一并删除">删除</a></td></tr>
</#list>
</table>
</@l.page>
