-- The console's tables and seed data. The build loads this script into the SQLite database
-- WEB-INF/classes/jdiy.db; the same script loads into MariaDB, PostgreSQL and H2.
DROP TABLE IF EXISTS jdiy_sys;
DROP TABLE IF EXISTS jdiy_mm;
DROP TABLE IF EXISTS jdiy_vi;
DROP TABLE IF EXISTS jdiy_tb;

CREATE TABLE jdiy_sys (
  id CHAR(10) NOT NULL PRIMARY KEY,
  tid CHAR(10) NOT NULL,
  frame VARCHAR(255) NOT NULL,
  isc INTEGER NOT NULL,
  sort INTEGER NOT NULL DEFAULT 100,
  dt1 TIMESTAMP NOT NULL,
  dt2 TIMESTAMP NOT NULL,
  hits INTEGER NOT NULL DEFAULT 0,
  owner CHAR(10) NOT NULL DEFAULT '0',
  t0 VARCHAR(128) NOT NULL,
  t1 VARCHAR(128), t2 VARCHAR(128), t3 VARCHAR(128), t4 VARCHAR(128), t5 VARCHAR(128),
  t6 VARCHAR(128), t7 VARCHAR(128), t8 VARCHAR(128), t9 VARCHAR(128), t10 VARCHAR(128),
  t11 VARCHAR(128), t12 VARCHAR(128), t13 VARCHAR(128), t14 VARCHAR(128),
  t15 TEXT
);

CREATE TABLE jdiy_mm (
  id CHAR(10) NOT NULL PRIMARY KEY,
  tid CHAR(10) NOT NULL,
  cid CHAR(10) NOT NULL,
  tb VARCHAR(64),
  rid CHAR(10),
  ctrl CHAR(10),
  tit VARCHAR(128) NOT NULL,
  sName VARCHAR(128),
  url VARCHAR(255),
  sort INTEGER NOT NULL DEFAULT 100,
  prm VARCHAR(255)
);

CREATE TABLE jdiy_vi (
  id CHAR(10) NOT NULL PRIMARY KEY,
  tit VARCHAR(128) NOT NULL,
  type VARCHAR(16) NOT NULL,
  prm TEXT,
  tb VARCHAR(64) NOT NULL,
  tbpk VARCHAR(64),
  dmpk INTEGER NOT NULL DEFAULT 0
);

CREATE TABLE jdiy_tb (
  id CHAR(10) NOT NULL PRIMARY KEY,
  tb VARCHAR(64) NOT NULL,
  tit VARCHAR(128) NOT NULL,
  flag INTEGER NOT NULL DEFAULT 0
);

-- roles and users (jdiy_sys): the role root, one role granting the system menus (t15), one user
INSERT INTO jdiy_sys (id, tid, frame, isc, sort, dt1, dt2, hits, owner, t0, t15) VALUES
  ('z0000000s0', '0000000000', '.', 1, 100, '2026-01-01 00:00:00', '2026-01-01 00:00:00', 0, '0', '角色', NULL);
INSERT INTO jdiy_sys (id, tid, frame, isc, sort, dt1, dt2, hits, owner, t0, t15) VALUES
  ('R000000001', 'z0000000s0', '.z0000000s0.', 1, 100, '2026-01-01 00:00:00', '2026-01-01 00:00:00', 0, '0', '管理员', '''C000000001'',''M000000001'',''M000000002'',''M000000003'',''M000000004'',''C000000002'',''M000000010'',''M000000011'',''M000000012'',''M000000013'',''M000000014'',''M000000015'',''M000000020'',''M000000021'',''M000000022''');
-- the user admin, password admin123 stored as Sec.MD5Encrypt(password, 32)
INSERT INTO jdiy_sys (id, tid, frame, isc, sort, dt1, dt2, hits, owner, t0, t1) VALUES
  ('U000000001', 'R000000001', '.z0000000s0.R000000001.', 0, 100, '2026-01-01 00:00:00', '2026-01-01 00:00:00', 0, '0', 'admin', '0192023a7bbd73250516f069df18b500');

-- the system views: role form, user form, role tree, user list
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('SYSROLESIN', '角色表单', 'input1', '<JD_DATASET><JD_ITEM><JD_field>t0</JD_field><JD_sort>1</JD_sort><JD_name>角色名称</JD_name><JD_type>text</JD_type></JD_ITEM><JD_ITEM><JD_field>t15</JD_field><JD_sort>2</JD_sort><JD_name>菜单权限</JD_name><JD_type>checkbox</JD_type></JD_ITEM></JD_DATASET>', '0', 'id', 0);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('SYSUSERIN', '用户表单', 'input0', '<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_prm>noFirst</JD_prm></JD_ITEM><JD_ITEM><JD_field>tid</JD_field><JD_sort>1</JD_sort><JD_name>所属角色</JD_name><JD_type>select</JD_type><JD_depth>1</JD_depth></JD_ITEM><JD_ITEM><JD_field>t0</JD_field><JD_sort>2</JD_sort><JD_name>账号</JD_name><JD_type>text</JD_type></JD_ITEM><JD_ITEM><JD_field>t1</JD_field><JD_sort>3</JD_sort><JD_name>密码</JD_name><JD_type>password</JD_type></JD_ITEM></JD_DATASET>', '0', 'id', 0);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('SYSROLETR', '角色树', 'tree', '<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj>SYSROLESIN</JD_inObj><JD_fd0>t0=角色名称</JD_fd0><JD_depth>1</JD_depth><JD_depthAdd>1</JD_depthAdd><JD_depthEdt>1</JD_depthEdt><JD_depthDel>1</JD_depthDel><JD_usrTit>角色</JD_usrTit></JD_ITEM></JD_DATASET>', '0', 'id', 0);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('SYSUSERLS', '用户列表', 'list', '<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj>SYSUSERIN</JD_inObj><JD_outType>input0</JD_outType><JD_outFields>t0,tid</JD_outFields><JD_keyFields>t0,tid</JD_keyFields><JD_bat>-Delete-</JD_bat><JD_sortField>t0</JD_sortField><JD_pageSize>20</JD_pageSize></JD_ITEM></JD_DATASET>', '0', 'id', 0);

-- the system channel, its top menu and the menus of the system views
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('C000000001', '0000000000', '0000000000', '', '', '', '系统管理', '', '', 100, '');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000001', '0000000000', 'C000000001', '', '', '', '用户与角色', '', '', 100, 'mmOpen');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000002', 'M000000001', 'C000000001', 'jdiy_sys', 'z0000000s0', 'SYSROLETR', '角色管理', '', '', 10, '');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000003', 'M000000001', 'C000000001', 'jdiy_sys', 'z0000000s0', 'SYSUSERLS', '用户列表', '', '', 20, '');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000004', 'M000000001', 'C000000001', 'jdiy_sys', 'z0000000s0', 'SYSUSERIN', '添加用户', '修改用户', '', 30, '');

-- sample content: the tree table jd_article (JDiy layout, registered with flag 0), its views and menus
DROP TABLE IF EXISTS jd_article;
DROP TABLE IF EXISTS jd_book;
CREATE TABLE jd_article (
  id CHAR(10) NOT NULL PRIMARY KEY,
  tid CHAR(10) NOT NULL,
  frame VARCHAR(255) NOT NULL,
  isc INTEGER NOT NULL,
  sort INTEGER NOT NULL DEFAULT 100,
  dt1 TIMESTAMP NOT NULL,
  dt2 TIMESTAMP NOT NULL,
  hits INTEGER NOT NULL DEFAULT 0,
  owner CHAR(10) NOT NULL DEFAULT '0',
  t0 VARCHAR(128) NOT NULL,
  t1 VARCHAR(128),
  t2 DATE,
  t3 DOUBLE PRECISION,
  t4 VARCHAR(128),
  t5 VARCHAR(128),
  t6 VARCHAR(128),
  t7 VARCHAR(128),
  t8 VARCHAR(128),
  t9 VARCHAR(128),
  t10 VARCHAR(128),
  t11 VARCHAR(128),
  t12 VARCHAR(128),
  t13 VARCHAR(128),
  t14 VARCHAR(128),
  t15 TEXT
);
INSERT INTO jd_article (id, tid, frame, isc, sort, dt1, dt2, hits, owner, t0) VALUES
  ('A000000001', '0000000000', '.', 1, 100, '2026-01-01 00:00:00', '2026-01-01 00:00:00', 0, '0', '文章');
INSERT INTO jd_article (id, tid, frame, isc, sort, dt1, dt2, hits, owner, t0) VALUES
  ('A000000002', 'A000000001', '.A000000001.', 1, 10, '2026-01-01 00:00:00', '2026-01-01 00:00:00', 0, '0', '新闻');
INSERT INTO jdiy_tb (id, tb, tit, flag) VALUES ('T000000001', 'jd_article', '文章', 0);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('ARTICLEIN', '文章表单', 'input0', '<JD_DATASET><JD_ITEM><JD_field>tid</JD_field><JD_sort>1</JD_sort><JD_name>栏目</JD_name><JD_type>select</JD_type><JD_depth>0</JD_depth></JD_ITEM><JD_ITEM><JD_field>t0</JD_field><JD_sort>2</JD_sort><JD_name>标题</JD_name><JD_type>text</JD_type></JD_ITEM><JD_ITEM><JD_field>t1</JD_field><JD_sort>3</JD_sort><JD_name>分类</JD_name><JD_type>select</JD_type><JD_value>新闻=news,公告=notice</JD_value></JD_ITEM><JD_ITEM><JD_field>t2</JD_field><JD_sort>4</JD_sort><JD_name>发布日期</JD_name><JD_type>date</JD_type></JD_ITEM><JD_ITEM><JD_field>t3</JD_field><JD_sort>5</JD_sort><JD_name>价格</JD_name><JD_type>number</JD_type></JD_ITEM><JD_ITEM><JD_field>pic</JD_field><JD_sort>6</JD_sort><JD_name>图片</JD_name><JD_type>file</JD_type><JD_txf>f</JD_txf><JD_expand>1</JD_expand><JD_shortName>small</JD_shortName><JD_shortWH>60,40</JD_shortWH><JD_shortLock>1</JD_shortLock><JD_syName>mark</JD_syName><JD_syImg>/JDiy_bin/img/add.gif</JD_syImg><JD_syPosition>9</JD_syPosition></JD_ITEM><JD_ITEM><JD_field>body</JD_field><JD_sort>7</JD_sort><JD_name>正文</JD_name><JD_type>editor</JD_type><JD_txf>x</JD_txf></JD_ITEM><JD_ITEM><JD_field>dt2</JD_field><JD_sort>8</JD_sort><JD_name>发布时间</JD_name><JD_type>datetime</JD_type></JD_ITEM><JD_ITEM><JD_field>prm</JD_field><JD_prm>noFirst</JD_prm></JD_ITEM></JD_DATASET>', '0', 'id', 0);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('ARTNODEIN', '栏目表单', 'input1', '<JD_DATASET><JD_ITEM><JD_field>t0</JD_field><JD_sort>1</JD_sort><JD_name>栏目名称</JD_name><JD_type>text</JD_type></JD_ITEM></JD_DATASET>', '0', 'id', 0);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('ARTICLELS', '文章列表', 'list', '<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj>ARTICLEIN</JD_inObj><JD_outType>input0</JD_outType><JD_outFields>t0,t1,t2,t3,pic,tid,dt2</JD_outFields><JD_keyFields>t0,t1,t2,t3</JD_keyFields><JD_bat>-Delete-,t1</JD_bat><JD_sortField>dt2</JD_sortField><JD_sortType>DESC</JD_sortType><JD_pageSize>10</JD_pageSize><JD_imgWH>60,40</JD_imgWH></JD_ITEM></JD_DATASET>', '0', 'id', 0);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('ARTICLEIM', '文章图片', 'image', '<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj>ARTICLEIN</JD_inObj><JD_img0>pic=图片</JD_img0><JD_outFields>t0</JD_outFields><JD_bat>-Delete-</JD_bat><JD_sortField>dt2</JD_sortField><JD_pagesize>12</JD_pagesize><JD_rownum>4</JD_rownum><JD_imgW>120</JD_imgW><JD_imgH>0</JD_imgH></JD_ITEM></JD_DATASET>', '0', 'id', 0);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('ARTICLETR', '文章栏目树', 'tree', '<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj>ARTNODEIN</JD_inObj><JD_fd0>t0=栏目名称</JD_fd0><JD_depth>3</JD_depth><JD_depthAdd>0</JD_depthAdd><JD_depthEdt>0</JD_depthEdt><JD_depthDel>1</JD_depthDel><JD_usrTit>栏目</JD_usrTit></JD_ITEM></JD_DATASET>', '0', 'id', 0);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('ARTICLEDR', '文章文件夹', 'folder', '<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj>ARTNODEIN</JD_inObj><JD_fd0>t0=栏目名称</JD_fd0><JD_rownum>4</JD_rownum><JD_depth>0</JD_depth><JD_usrTit>文件夹</JD_usrTit><JD_mge>AddEdt,Delete,BatSort</JD_mge></JD_ITEM></JD_DATASET>', '0', 'id', 0);
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('C000000002', '0000000000', '0000000000', '', '', '', '内容管理', '', '', 200, '');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000010', '0000000000', 'C000000002', '', '', '', '文章', '', '', 100, 'mmOpen');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000011', 'M000000010', 'C000000002', 'jd_article', 'A000000001', 'ARTICLEIN', '添加文章', '修改文章', '', 10, '');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000012', 'M000000010', 'C000000002', 'jd_article', 'A000000001', 'ARTICLELS', '文章列表', '', '', 20, '');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000013', 'M000000010', 'C000000002', 'jd_article', 'A000000001', 'ARTICLEIM', '文章图片', '', '', 30, '');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000014', 'M000000010', 'C000000002', 'jd_article', 'A000000001', 'ARTICLETR', '栏目管理', '', '', 40, '');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000015', 'M000000010', 'C000000002', 'jd_article', 'A000000001', 'ARTICLEDR', '栏目浏览', '', '', 50, '');

-- a custom table (flag 1) with its input form and list view
CREATE TABLE jd_book (
  bid CHAR(10) NOT NULL PRIMARY KEY,
  title VARCHAR(128) NOT NULL,
  author VARCHAR(64),
  price DOUBLE PRECISION,
  pubdate DATE,
  kind VARCHAR(16),
  tags VARCHAR(64)
);
INSERT INTO jdiy_tb (id, tb, tit, flag) VALUES ('T000000002', 'jd_book', '图书', 1);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('BOOKIN0000', '图书表单', 'input0', '<JD_DATASET><JD_ITEM><JD_field>title</JD_field><JD_sort>1</JD_sort><JD_name>书名</JD_name><JD_type>text</JD_type></JD_ITEM><JD_ITEM><JD_field>author</JD_field><JD_sort>2</JD_sort><JD_name>作者</JD_name><JD_type>text</JD_type></JD_ITEM><JD_ITEM><JD_field>price</JD_field><JD_sort>3</JD_sort><JD_name>价格</JD_name><JD_type>number</JD_type></JD_ITEM><JD_ITEM><JD_field>pubdate</JD_field><JD_sort>4</JD_sort><JD_name>出版日期</JD_name><JD_type>date</JD_type></JD_ITEM><JD_ITEM><JD_field>kind</JD_field><JD_sort>5</JD_sort><JD_name>类别</JD_name><JD_type>radio</JD_type><JD_value>小说=novel,历史=history</JD_value></JD_ITEM><JD_ITEM><JD_field>tags</JD_field><JD_sort>6</JD_sort><JD_name>标签</JD_name><JD_type>checkbox</JD_type><JD_value>新书=new,推荐=hot</JD_value></JD_ITEM></JD_DATASET>', 'jd_book', 'bid', 0);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('BOOKLS0000', '图书列表', 'list', '<JD_DATASET><JD_ITEM><JD_field>prm</JD_field><JD_inObj>BOOKIN0000</JD_inObj><JD_outFields>bid,title,author,price,pubdate,kind,tags</JD_outFields><JD_keyFields>title,price,pubdate,kind</JD_keyFields><JD_bat>-Delete-,kind</JD_bat><JD_sortField>title</JD_sortField><JD_sortType>ASC</JD_sortType><JD_pageSize>10</JD_pageSize></JD_ITEM></JD_DATASET>', 'jd_book', 'bid', 0);
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000020', '0000000000', 'C000000002', '', '', '', '图书', '', '', 200, 'mmOpen');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000021', 'M000000020', 'C000000002', 'jd_book', '', 'BOOKIN0000', '添加图书', '修改图书', '', 10, '');
INSERT INTO jdiy_mm (id, tid, cid, tb, rid, ctrl, tit, sName, url, sort, prm) VALUES
  ('M000000022', 'M000000020', 'C000000002', 'jd_book', '', 'BOOKLS0000', '图书列表', '', '', 20, '');
