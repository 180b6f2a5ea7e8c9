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
  ('R000000001', 'z0000000s0', '.z0000000s0.', 1, 100, '2026-01-01 00:00:00', '2026-01-01 00:00:00', 0, '0', '管理员', '''C000000001'',''M000000001'',''M000000002'',''M000000003'',''M000000004''');
-- the user admin, password admin123 stored as Sec.MD5Encrypt(password, 32)
INSERT INTO jdiy_sys (id, tid, frame, isc, sort, dt1, dt2, hits, owner, t0, t1) VALUES
  ('U000000001', 'R000000001', '.z0000000s0.R000000001.', 0, 100, '2026-01-01 00:00:00', '2026-01-01 00:00:00', 0, '0', 'admin', '0192023a7bbd73250516f069df18b500');

-- the system views: role form, user form, role tree, user list
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('SYSROLESIN', '角色表单', 'input1', '<JD_DATASET><JD_ITEM><JD_field>t0</JD_field><JD_sort>1</JD_sort><JD_name>角色名称</JD_name><JD_type>text</JD_type></JD_ITEM><JD_ITEM><JD_field>t15</JD_field><JD_sort>2</JD_sort><JD_name>菜单权限</JD_name><JD_type>checkbox</JD_type></JD_ITEM></JD_DATASET>', '0', 'id', 0);
INSERT INTO jdiy_vi (id, tit, type, prm, tb, tbpk, dmpk) VALUES
  ('SYSUSERIN', '用户表单', 'input0', '<JD_DATASET><JD_ITEM><JD_field>tid</JD_field><JD_sort>1</JD_sort><JD_name>所属角色</JD_name><JD_type>select</JD_type><JD_depth>1</JD_depth></JD_ITEM><JD_ITEM><JD_field>t0</JD_field><JD_sort>2</JD_sort><JD_name>账号</JD_name><JD_type>text</JD_type></JD_ITEM><JD_ITEM><JD_field>t1</JD_field><JD_sort>3</JD_sort><JD_name>密码</JD_name><JD_type>password</JD_type></JD_ITEM></JD_DATASET>', '0', 'id', 0);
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
