<#import "lib.ftl" as l>
<@l.page title="关于"><h3>${jdiy_version}</h3><p>JDiy 管理平台</p></@l.page>
