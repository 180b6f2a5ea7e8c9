<#import "lib.ftl" as l>
<@l.page title="树形视图">
<@l.viewForm fType="tree" title="树形视图" forms=forms
 skeleton="<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj></JD_inObj><JD_fd0>t0=名称</JD_fd0><JD_fd1></JD_fd1><JD_depth>3</JD_depth><JD_depthAdd>0</JD_depthAdd><JD_depthEdt>0</JD_depthEdt><JD_depthDel>1</JD_depthDel><JD_usrTit>栏目</JD_usrTit><JD_bat></JD_bat></JD_ITEM></JD_DATASET>"/>
</@l.page>
