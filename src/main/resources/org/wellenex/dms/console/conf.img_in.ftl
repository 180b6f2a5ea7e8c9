<#import "lib.ftl" as l>
<@l.page title="图片视图">
<@l.viewForm fType="image" title="图片视图" forms=inputs
 skeleton="<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj></JD_inObj><JD_img0></JD_img0><JD_outFields></JD_outFields><JD_keyFields></JD_keyFields><JD_bat>-Delete-</JD_bat><JD_sortField>dt2</JD_sortField><JD_sortType>DESC</JD_sortType><JD_pagesize>12</JD_pagesize><JD_rownum>4</JD_rownum><JD_imgW>120</JD_imgW><JD_imgH>90</JD_imgH></JD_ITEM></JD_DATASET>"/>
</@l.page>
