<#import "lib.ftl" as l>
<@l.page title="列表视图">
<@l.viewForm fType="list" title="列表视图" forms=views
 skeleton="<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj></JD_inObj><JD_outType>input0</JD_outType><JD_outFields></JD_outFields><JD_keyFields></JD_keyFields><JD_bat>-Delete-</JD_bat><JD_sortField>dt2</JD_sortField><JD_sortType>DESC</JD_sortType><JD_pageSize>20</JD_pageSize><JD_dbl></JD_dbl></JD_ITEM></JD_DATASET>"/>
</@l.page>
