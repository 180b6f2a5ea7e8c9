<#import "lib.ftl" as l>
<@l.page title="文件夹视图">
<@l.viewForm fType="folder" title="文件夹视图" forms=inObj
 skeleton="<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj></JD_inObj><JD_fd0>t0=名称</JD_fd0><JD_fd1></JD_fd1><JD_rownum>6</JD_rownum><JD_depth>3</JD_depth><JD_usrTit>文件夹</JD_usrTit><JD_mge>AddEdt,Delete,BatSort</JD_mge></JD_ITEM></JD_DATASET>"/>
</@l.page>
