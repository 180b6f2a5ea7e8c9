<#import "lib.ftl" as l>
<@l.page title="JDiy"><p>欢迎使用，请从左侧菜单选择。</p></@l.page>
