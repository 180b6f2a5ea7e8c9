/*
 * Runs SQL over JDBC for one database pool: counting, paged listing into Ls and Rs objects,
 * deleting records by primary key, insert-or-update saving of Rs records, and transactions. Every
 * operation uses the open transaction connection if there is one; otherwise it borrows a
 * connection from the pool and gives it back in a finally block. Table column and primary-key
 * metadata is read through DatabaseMetaData and kept in tbPkCache. A SQLException rolls back any
 * open transaction and is rethrown as JDiySqlException. save and del also keep per-record
 * directories under the data path, bucketed by the last character of a single primary key value.
 */
package org.wellenex.core;

import java.io.File;
import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.wellenex.core.convert.Converter;
import org.wellenex.core.db.ConnPool;
import org.wellenex.core.ex.JDiyException;
import org.wellenex.core.ex.JDiyFieldException;
import org.wellenex.core.ex.JDiySqlException;
import org.wellenex.core.ex.JDiyTransException;
import org.wellenex.core.field.DbField;
import org.wellenex.core.field.FileField;
import org.wellenex.core.field.XmlField;
import org.wellenex.core.res.Locale;
import org.wellenex.util.Fs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation class of Dao interface
 * 
 */
class DaoImpl implements Dao {

    /**
     * Supplies the data path for record files and the show-sql flag that turns on SQL logging
     * throughout this class.
     */
    private Context context;

    /**
     * The pool's engine later supplies the database type and the dialect-specific SQL, such as
     * paging, table names and last-id queries.
     */
    DaoImpl(Context context, ConnPool connPool) {
        super();
        this.context = context;
        this.connPool = connPool;
    }

    /**
     * This getter and the ones below read their values straight from the pool's engine and keep no
     * state of their own.
     */
    @Override
    public String getDbType() {
        return connPool.getEngine().getDbType();
    }

    @Override
    public String getDbUrl() {
        return connPool.getEngine().getDbUrl();
    }

    @Override
    public String getDbDriver() {
        return connPool.getEngine().getDbDriver();
    }

    @Override
    public String getDbUid() {
        return connPool.getEngine().getDbUid();
    }

    @Override
    public String getDbPwd() {
        return connPool.getEngine().getDbPwd();
    }

    @Override
    public String getDbHost() {
        return connPool.getEngine().getDbHost();
    }

    @Override
    public int getDbPort() {
        return connPool.getEngine().getDbPort();
    }

    @Override
    public String getDbName() {
        return connPool.getEngine().getDbName();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#len(Args)
     */
    @Override
    public int len(Args args) {
        // Counts the rows that match the table and filter in args with SELECT COUNT(0). The filter
        // is appended after WHERE, unless it begins with "group ", in which case it is appended as
        // it stands. If the count query fails, the method falls back to listing every matching row
        // and counting them.
        int count = 0;
        StringBuilder s = new StringBuilder("SELECT COUNT(0) AS cnt FROM ").append(args.getTable());
        String where = args.getFilter();
        if (where != null) {
            where = where.trim();
            if (!where.equals("")) {
                String wherel = where.toLowerCase();
                // The position is found in the lowercased copy and then used to cut the original
                // filter, so "a=1 ORDER BY id" becomes "a=1 ". An ordering has no effect on a
                // count.
                int odb = wherel.lastIndexOf("order by");
                if (odb != -1) {
                    where = where.substring(0, odb);
                }
                // A filter that was only an "order by" clause is now empty and adds nothing. The
                // "group " test runs on the lowercased filter before the cut.
                if ("".equals(where) || wherel.startsWith("group ")) {
                    s.append(where);
                } else {
                    s.append(" WHERE ").append(where);
                }
            }
        }
        boolean hasErr = false;
        // When a transaction is open, the count runs on the transaction's connection and so sees
        // its uncommitted rows.
        Connection cn = (transConn == null) ? connPool.getConnection() : transConn;
        ResultSet rs = null;
        PreparedStatement smt = null;
        try {
            String sqlQuery = s.toString();
            if (context.isShowSql()) {
                log.info(sqlQuery);
            }
            smt = cn.prepareStatement(sqlQuery);
            setParams(smt, args.getParams());
            rs = smt.executeQuery();

            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (SQLException e) {
            // The error is not rethrown. The flag defers the fallback until the connection has
            // been released in the finally block.
            hasErr = true;
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException ex) {
            }
            try {
                if (smt != null)
                    smt.close();
            } catch (SQLException ex) {
            }
            if (transConn == null)
                connPool.releaseConnection(cn);
        }
        // With page size 0, ls returns every matching row and skips its own call to len, so this
        // fallback cannot recurse. The caller's page size is restored afterwards.
        if (hasErr) {
            int savedSize = args.getPageSize();
            args.setPageSize(0);
            count = ls(args).getItems().length;
            args.setPageSize(savedSize);
        }
        return count;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#rs(Args)
     */
    @Override
    public Rs rs(Args args) {
        // Fetches the first matching record by forcing page size 1 and page 1 on the caller's
        // args, then restores both values. Passing isGetOne makes ls set the row count to 1
        // instead of running len. getOne is read from the list that initLs builds, which holds the
        // first row or, when there are no rows, a record built from column metadata alone.
        int pageSize = args.getPageSize();
        int absPage = args.getAbsPage();
        args.setPageSize(1);
        args.setAbsPage(1);
        Rs d = ((LsImpl) ls(args, true)).getOne();
        args.setPageSize(pageSize);
        args.setAbsPage(absPage);
        return d;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#rs(String)
     */
    @Override
    public Rs rs(String sql) {
        // Runs raw SQL with page size 1 on page 1 and returns the first row, or a record built
        // only from metadata when the query returns nothing.
        return ((LsImpl) ls(sql, 1, 1)).getOne();
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#del(org.wellenex.core.Rs)
     */
    @Override
    public int del(Rs d) {
        // A record already marked null has no row to delete. It logs a warning and reports 0 rows.
        if (d.isNull()) {
            log.warn(Locale.DBG.getString("WN0003"));
            return 0;
        }
        if (d.getTable() == null) {
            throw new JDiySqlException(Locale.DBG.getString("EE0052"));
        }
        // The key columns come from the record, or from table metadata when the record has none. A
        // failed metadata lookup is treated the same as having no key.
        String[] pks = d.getPK();
        if (pks == null) {
            Connection cn = (transConn == null) ? connPool.getConnection() : transConn;
            try {
                pks = this.getTableInfo(cn, d.getTable()).getPK();
            } catch (SQLException ex) {
                pks = null;
            } finally {
                if (transConn == null)
                    connPool.releaseConnection(cn);
            }
        }
        if (pks == null)
            throw new JDiySqlException(Locale.DBG.getString("EE0026"));
        // Builds one "=?" condition per key column, for example "DELETE FROM t WHERE a=? AND b=?",
        // and binds the values from d.get in the same order.
        StringBuilder sql = new StringBuilder("DELETE FROM ").append(d.getTable()).append(" WHERE ");

        String dataRoot = context.getDataPath();
        boolean notOne = false;
        List<String> pkValues = new ArrayList<String>();
        for (String pk : pks) {
            if (notOne)
                sql.append(" AND ");

            sql.append(pk).append("=?");
            pkValues.add(d.get(pk));
            notOne = true;
        }
        // exec throws on an SQL error, so the files below are removed only after the row delete
        // has succeeded.
        int rtn = exec(sql.toString(), pkValues.toArray());
        // del files, once the row is gone
        if (pks.length == 1) {
            // only supports a single PK
            String pk = pks[0];
            String pkv = d.get(pk);
            // Delete 'files' directory
            String entityDir = dataRoot + File.separator + "entity";
            // With a key value of "1234", the directory dataRoot/entity/4/1234 is removed. After
            // that, the bucket directory and the entity directory are removed only if they are now
            // empty.
            final String bucketDir = entityDir + File.separator + pkv.substring(pkv.length() - 1);
            final String idDir = bucketDir + File.separator + pkv;
            Fs.delAll(idDir);
            Fs.delEmpty(bucketDir);
            Fs.delEmpty(entityDir);
        }

        // The record is reset to a null state and loses its file and XML maps. Every writable data
        // field is flagged as changed, so a later save writes all of them again. Because the row
        // is gone, that save inserts it.
        d.isNull = true;
        d.fdFmap = null;
        d.fdXmap = null;
        for (DbField dbf : d.fdDmap.values()) {
            if (!dbf.isReadOnly())
                dbf.setChanged(true);
        }
        return rtn;
    }

    @Override
    public int exec(String sql, Object... params) {
        // Runs a parameterised update and returns the affected row count. On an SQL error it rolls
        // back any open transaction before throwing JDiySqlException.
        Connection cn = (transConn == null) ? connPool.getConnection() : transConn;
        PreparedStatement ps = null;
        try {
            ps = cn.prepareStatement(sql);
            setParams(ps, params);
            if (context.isShowSql()) {
                log.info(sql);
            }
            int rtn = ps.executeUpdate();
            if (context.isShowSql()) {
                log.info(Locale.DBG.getString("II0015"), rtn);
            }
            return rtn;
        } catch (SQLException e) {
            transRollBack();
            throw new JDiySqlException(e.getMessage(), e.getCause());
        } finally {
            try {
                if (ps != null)
                    ps.close();
            } catch (SQLException ex) {
            }
            if (transConn == null)
                connPool.releaseConnection(cn);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#del(Args)
     */
    @Override
    public int del(Args args) {
        // Deletes the records that ls(args) returns one by one, so each one also has its files
        // removed, and adds up their row counts. When page size is above 0, only the records on
        // the selected page are deleted.
        int cnt = 0;
        for (Rs d : ls(args).getItems())
            cnt += del(d);
        return cnt;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#exec(String)
     */
    @Override
    public int exec(String sql) {
        // Runs an update as a plain Statement with no parameters. Error handling and connection
        // release are the same as in the parameterised exec.
        Connection cn = (transConn == null) ? connPool.getConnection() : transConn;
        Statement smt = null;
        try {
            smt = cn.createStatement();
            if (context.isShowSql()) {
                log.info(sql);
            }
            int rtn = smt.executeUpdate(sql);
            if (context.isShowSql()) {
                log.info(Locale.DBG.getString("II0015"), rtn);
            }
            return rtn;
        } catch (SQLException e) {
            transRollBack();
            throw new JDiySqlException(e.getMessage(), e.getCause());
        } finally {
            try {
                if (smt != null)
                    smt.close();
            } catch (SQLException ex) {
            }
            if (transConn == null)
                connPool.releaseConnection(cn);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#ls(String, int, int)
     */
    @Override
    public Ls ls(String sql, int pageSize, int absPage) {
        // Delegates to the raw-SQL listing with an empty parameter array.
        return ls(sql, pageSize, absPage, new Object[0]);
    }

    /**
     * Lists the rows of raw SQL and does the paging on the client side. It positions the result
     * cursor just before the first row of the requested page, and initLs then reads up to pageSize
     * rows from there.
     */
    private Ls ls(String sql, int pageSize, int absPage, Object[] params) {
        Connection cn = (transConn == null) ? connPool.getConnection() : transConn;
        PreparedStatement smt = null;
        ResultSet rs = null;
        try {
            int rowCount = 0;
            // For SQLite the query runs twice. The first run steps through every row to count
            // them. The second run skips the rows of earlier pages: with page size 10 and page 3,
            // it skips 20 rows.
            if ("sqlite".equalsIgnoreCase(getDbType())) {
                smt = cn.prepareStatement(sql);
                setParams(smt, params);
                rs = smt.executeQuery();
                while (rs.next()) {
                    rowCount++;
                }
                rs.close();
                smt.close();
                smt = cn.prepareStatement(sql);
                setParams(smt, params);
                rs = smt.executeQuery();
                if (context.isShowSql()) {
                    log.info(sql);
                }
                int begin = (pageSize * (absPage - 1));
                for (int i = 0; i < begin && rs.next(); i++) {
                }
            } else {
                // A scroll-insensitive cursor allows last() to give the row count and absolute()
                // to jump. With 25 rows, page size 10 and page 3, there are (25+9)/10 = 3 pages,
                // so absolute(20) places the cursor on row 20 and the next call to next() returns
                // row 21.
                smt = cn.prepareStatement(sql, ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
                setParams(smt, params);
                if (context.isShowSql()) {
                    log.info(sql);
                }
                rs = smt.executeQuery();
                rs.last();
                rowCount = rs.getRow();
                if (pageSize > 0 && absPage > 1) {
                    // A page beyond the last one leaves the cursor on the last row, where last()
                    // put it, so initLs reads nothing and the page is empty.
                    if (absPage <= ((rowCount + pageSize - 1) / pageSize))
                        rs.absolute((absPage - 1) * pageSize);
                } else {
                    // Page size 0 or page 1 reads from the start. With page size 0, all rows are
                    // read.
                    rs.beforeFirst();
                }
            }
            // If the engine cannot name the table, the word after the first " FROM " is used. For
            // "SELECT * FROM users WHERE id=1" this gives "users".
            String tbName = connPool.getEngine().getTableName(rs.getMetaData());
            if ("".equals(tbName)) {
                int b = sql.toUpperCase().indexOf(" FROM ");
                if ((b != -1) && (sql.length() > 6)) {
                    tbName = sql.substring(b + 6);
                    b = tbName.indexOf(" ");
                    if (b != -1)
                        tbName = tbName.substring(0, b);
                }
            }
            String[] tbpk;
            // Any failure here, including the exception thrown for an unknown table and the null
            // returned for an empty name, still returns the rows. The list then has no table name
            // and no primary key.
            try {
                tbpk = this.getTableInfo(cn, tbName).getPK();
            } catch (Exception ex) {
                tbpk = null;
                tbName = null;
            }
            return initLs(tbName, rs, rowCount, pageSize, absPage, tbpk);
        } catch (SQLException e) {
            transRollBack();
            throw new JDiySqlException(e.getMessage(), e.getCause());
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException ex) {
            }
            try {
                if (smt != null)
                    smt.close();
            } catch (SQLException ex) {
            }
            if (transConn == null)
                connPool.releaseConnection(cn);
        }
    }

    /**
     * Closes any AutoCloseable quietly. A null argument is ignored and any exception is swallowed.
     * save uses it when it changes table or field list.
     */
    private static void close(AutoCloseable c) {
        try {
            if (c != null)
                c.close();
        } catch (Exception ex) {
        }
    }

    /**
     * Binds the parameters to 1-based positions in array order. The array must not be null; an
     * empty array binds nothing.
     */
    private static void setParams(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, params[i]);
        }
    }

    /**
     * Returns an Rs that carries the table name, as the catalog spells it, and its primary-key
     * column names. An empty name returns null and is not cached. A table with no columns under
     * any spelling throws JDiySqlException.
     */
    private Rs getTableInfo(Connection cn, String tableName) throws SQLException {

        Rs rs = null;
        if ("".equals(tableName) || ((rs = tbPkCache.get(tableName)) != null)) {
            return rs;
        } else {
            // get meta data
            DatabaseMetaData dbMeta = cn.getMetaData();
            ResultSet colRet = null;
            ResultSetMetaData rsmd = null;
            ResultSet pkRs = null;
            // Tries the name as given, then in upper case, then in lower case. The first spelling
            // that has columns becomes the table name and the cache key. If "Users" is requested
            // but the catalog stores "USERS", the entry is cached under "USERS". A later lookup of
            // "Users" misses the first cache check and then hits in this loop.
            for (String tn : new String[] { tableName, tableName.toUpperCase(), tableName.toLowerCase() }) {
                if ((rs = tbPkCache.get(tn)) != null) {
                    return rs;
                }
                colRet = dbMeta.getColumns(null, "%", tn, "%");
                if (colRet.next()) {
                    rs = new Rs(tn);
                    rsmd = colRet.getMetaData();
                    pkRs = cn.getMetaData().getPrimaryKeys(null, null, tn);
                    break;
                }
                // The result set for a spelling that had no columns is closed before the next
                // spelling is tried.
                colRet.close();
            }

            if (rsmd == null) {
                throw new JDiySqlException(Locale.DBG.getString("EE0029"), tableName);
            }

            // Each column row writes over the same keys, so the Rs keeps the metadata values of
            // the last column row. The callers here only read its table name and primary key.
            do {
                for (int i = 0; i < rsmd.getColumnCount(); i++) {
                    rs.set(rsmd.getColumnName(i + 1), colRet.getString(rsmd.getColumnName(i + 1)));
                }
            } while (colRet.next());
            colRet.close();

            // get primary key(s)
            List<String> pks = new ArrayList<String>();
            while (pkRs.next()) {
                // Column 4 of the primary-key result set is the key's column name. A table with no
                // primary key gets an empty array, not null.
                pks.add(pkRs.getString(4));
            }
            pkRs.close();

            rs.setPK(pks.toArray(new String[pks.size()]));
            // The entry is cached for the life of this instance. No method here removes entries.
            tbPkCache.put(rs.getTable(), rs);
            return rs;
        }
    }

    /**
     * Lists rows by table and filter, using SQL that the engine pages. The total row count comes
     * from len on a clone of args, so len cannot change the caller's args. With page size 0 no
     * count is taken, and initLs later uses the number of rows read as the count.
     */
    private Ls ls(Args args, boolean isGetOne) {
        int rowCount = 0;
        if (args.getPageSize() > 0)
            rowCount = isGetOne ? 1 : len(args.clone());

        // A blank filter becomes null, so the engine builds no condition from it.
        final String where = (args.getFilter() != null && !args.getFilter().trim().equals("")) ? args.getFilter() : null;

        // The zero-based offset of the page's first row. Page 3 with size 10 gives 20; page 0
        // would give -10 and is clamped to 0.
        int pageStart = Math.max((args.getAbsPage() - 1) * args.getPageSize(), 0);
        // For MSSQL past page 1, the engine's SQL is requested with start 0 and paged on the
        // client side by the raw-SQL listing. The row count then comes from its cursor instead of
        // len.
        if ((args.getAbsPage() > 1) && "mssql".equalsIgnoreCase(getDbType())) {
            Args newArgs = new Args(args.getTable(), where, args.getCols());
            return this.ls(connPool.getEngine().getPageBreakSql(newArgs, where, 0), args.getPageSize(), args.getAbsPage(), args.getParams());
        }

        String sql = connPool.getEngine().getPageBreakSql(args, where, pageStart);
        Connection cn = (transConn == null) ? connPool.getConnection() : transConn;
        PreparedStatement smt = null;
        ResultSet rs = null;
        if (context.isShowSql()) {
            log.info(sql);
        }
        try {

            smt = cn.prepareStatement(sql);
            setParams(smt, args.getParams());
            rs = smt.executeQuery();

            // If the engine cannot name the table, the first entry of the table list is used
            // without any alias. "orders o, items" gives "orders". On Oracle the name is
            // upper-cased, so it gives "ORDERS".
            String tbName = connPool.getEngine().getTableName(rs.getMetaData());
            if ("".equals(tbName)) {
                tbName = args.getTable().trim();
                int pos = tbName.indexOf(",");
                if (pos != -1) {
                    tbName = tbName.substring(0, pos);
                }
                pos = tbName.indexOf(" ");
                if (pos != -1) {
                    tbName = tbName.substring(0, pos);
                }
                if ("oracle".equalsIgnoreCase(getDbType())) {
                    tbName = tbName.toUpperCase();
                }
            }

            // Unlike the raw-SQL listing, errors from this lookup are not swallowed here.
            String[] tbpk = this.getTableInfo(cn, tbName).getPK();

            return initLs(tbName, rs, rowCount, args.getPageSize(), args.getAbsPage(), tbpk);
        } catch (SQLException e) {
            transRollBack();
            throw new JDiySqlException(e.getMessage(), e.getCause());
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException ex) {
            }
            try {
                if (smt != null)
                    smt.close();
            } catch (SQLException ex) {
            }
            if (transConn == null)
                connPool.releaseConnection(cn);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#ls(Args)
     */
    @Override
    public Ls ls(Args args) {
        return ls(args, false);
    }

    /**
     * Converts rows from the current cursor position into Rs objects, stopping after pageSize
     * rows, or reading to the end when pageSize is 0. The engine does the conversion using the
     * table name, the key columns and the data path.
     */
    private Ls initLs(String tbName, ResultSet rs, int rowCount, int pageSize, int absPage, String[] primaryKeys) throws SQLException {
        ArrayList<Rs> al = new ArrayList<Rs>();
        ResultSetMetaData rsmd = rs.getMetaData();
        Rs d;
        int c = 0;
        // next() is called before the count check, so the cursor can advance one row past the
        // page. The caller closes the result right afterwards.
        while (rs.next() && ((c++ < pageSize) || (pageSize == 0))) {
            d = connPool.getEngine().convertRs(rsmd, rs, tbName, primaryKeys, context.getDataPath());
            al.add(d);
        }
        Rs[] datas = new Rs[al.size()];
        al.toArray(datas);

        if (pageSize == 0) {
            rowCount = datas.length;
        }
        // When there are no rows, the single record is built from column metadata alone, with no
        // result row and no data path.
        Rs one = (datas.length > 0) ? datas[0] : connPool.getEngine().convertRs(rsmd, null, tbName, primaryKeys, null);
        return new LsImpl(rowCount, pageSize, absPage, datas, one);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#save(org.wellenex.core.Rs[])
     */
    @Override
    public void save(Rs[] dats) {
        // Saves each record as an INSERT or an UPDATE, chosen by selecting its row by primary key.
        // When consecutive records share the table and the same list of changed fields in the same
        // order, they reuse the prepared statements. After the database work, file and XML fields
        // are written into each record's directory.
        String[] lastNeedPersist = null;
        String lastTable = null;

        String[] pk = null;
        String fds = null;
        String where = null;
        ResultSet rs = null;
        String lastIdQuery = null;
        PreparedStatement psSelect = null, psInsert = null, psUpdate = null;
        int upCount = 0;// update rows counter

        String connName = connPool.getEngine().getName();
        Connection cn = (transConn == null) ? connPool.getConnection() : transConn;
        try {
            for (Rs d : dats) {
                // find out persistent fields
                List<String> toPersistList = new ArrayList<String>();
                Map<String, DbField> field = new HashMap<String, DbField>();
                for (DbField fd : d.fdDmap.values()) {
                    // A record loaded through a connection pool with a different name has all of
                    // its fields written, so it is copied whole. Otherwise only the changed fields
                    // are written.
                    if (fd.isChanged() || !connName.equals(d.connName)) {
                        toPersistList.add(fd.getRealName());
                        field.put(fd.getRealName(), fd);
                    }
                }
                int needPersistSize = toPersistList.size();
                if (needPersistSize > 0) {
                    String[] needPersist = new String[needPersistSize];
                    toPersistList.toArray(needPersist);
                    boolean notSameLast = !Arrays.equals(needPersist, lastNeedPersist);
                    if (d.getTable() == null) {
                        throw new JDiySqlException(Locale.DBG.getString("EE0052"));
                    }
                    if (notSameLast || !d.getTable().equals(lastTable)) {
                        // When the record does not know its key, the key columns come from
                        // metadata. Its table name is also replaced by the catalog's spelling.
                        if (d.getPK() == null) {
                            Rs tableInfo = this.getTableInfo(cn, d.getTable());
                            d.PK = tableInfo.getPK();
                            d.table = tableInfo.getTable();
                        }

                        if (d.getPK() == null)
                            throw new JDiySqlException(Locale.DBG.getString("EE0026"));
                        pk = d.getPK();
                        lastNeedPersist = needPersist;
                        lastTable = d.getTable();

                        lastIdQuery = connPool.getEngine().getLastIdQuery(lastTable);

                        // Arrays.toString gives "[a, b]". Removing the brackets leaves "a, b",
                        // which serves as both the SELECT list and the INSERT column list.
                        fds = Arrays.toString(needPersist);
                        fds = fds.substring(1, fds.length() - 1);
                        StringBuilder sb = new StringBuilder("SELECT ").append(fds).append(" FROM ").append(lastTable);
                        StringBuilder swhere = new StringBuilder(" WHERE ");
                        // Key {id} gives " WHERE id=?", and key {a, b} gives " WHERE a=? AND b=?".
                        // This string is reused by the UPDATE statement.
                        for (int j = 0; j < pk.length; j++) {
                            if (j > 0)
                                swhere.append(" AND ");
                            swhere.append(pk[j]).append("=?");
                        }
                        where = swhere.toString();
                        // the statements of the previous table or fields are closed; INSERT and UPDATE are prepared anew when needed
                        close(psSelect);
                        close(psInsert);
                        close(psUpdate);
                        psInsert = psUpdate = null;
                        psSelect = cn.prepareStatement(sb.append(where).toString());
                        // log sql
                        if (context.isShowSql()) {
                            log.info(sb.toString());
                        }
                    }
                    // set primary key value(s)
                    for (int j = 0; j < pk.length; j++) {
                        DbField key = d.getDataField(pk[j]); // a record without its key finds no row and is inserted
                        // A temporary record binds the current key value, and any other record
                        // binds the initial one. A record whose key was edited after loading is
                        // therefore still found by the key it was loaded with.
                        psSelect.setObject(j + 1, key == null ? null : d.isTemporary ? key.getObject() : key.getInitObject());
                    }

                    // The result of the previous record is closed before the SELECT runs again.
                    close(rs);
                    rs = psSelect.executeQuery();
                    ResultSetMetaData rsmd = rs.getMetaData();
                    // The SELECT lists the columns in needPersist order, so colTypes[i] is the SQL
                    // type that saveField uses for field i.
                    int[] colTypes = new int[rsmd.getColumnCount()];
                    for (int j = 0; j < rsmd.getColumnCount(); j++) {
                        colTypes[j] = rsmd.getColumnType(j + 1);
                    }
                    // judge the status of this row, insert/update
                    boolean isAdd = true;
                    // No matching row means insert, and one means update. Two or more rows mean
                    // the key does not identify a single row, and JDiyFieldException is thrown.
                    if (rs.next()) {
                        isAdd = false;
                        if (rs.next())
                            throw new JDiyFieldException(Locale.DBG.getString("EE0016"));
                    }

                    if (isAdd) {
                        if (psInsert == null) {
                            // The count is logged and reset only when a new INSERT or UPDATE
                            // statement is prepared, and once more at the end. Each logged figure
                            // covers the rows written since the last reset.
                            if (upCount > 0 && context.isShowSql()) {
                                log.info(Locale.DBG.getString("II0012"), upCount);
                            }
                            // Three fields give "?, ?, ?" after the brackets are removed, matching
                            // the column list in fds.
                            char[] marks = new char[needPersistSize];
                            Arrays.fill(marks, '?');
                            String placeholders = Arrays.toString(marks);
                            placeholders = placeholders.substring(1, placeholders.length() - 1);
                            String sql = String.format("INSERT INTO %s (%s) VALUES (%s)", lastTable, fds, placeholders);
                            if (context.isShowSql()) {
                                log.info(sql);
                            }
                            upCount = 0;
                            // When the engine has no last-id query, the driver is asked to return
                            // the key columns as generated keys.
                            if (lastIdQuery != null)
                                psInsert = cn.prepareStatement(sql);
                            else
                                psInsert = cn.prepareStatement(sql, pk);
                        }
                        saveField(colTypes, psInsert, field, needPersist);
                        upCount += psInsert.executeUpdate();
                        // The engine's last-id query runs after each insert. Its value fills only
                        // the first key column, and only when the record gave no value for it. The
                        // value is stored under the lower-cased name.
                        if (lastIdQuery != null) {
                            log.info(lastIdQuery);
                            try (PreparedStatement prep = cn.prepareStatement(lastIdQuery); ResultSet keys = prep.executeQuery()) {
                                if (keys.next()) {
                                    Object ident = keys.getObject(1);
                                    DbField given = d.getDataField(pk[0]);
                                    // the engine's last id is the key only when the record gave none
                                    if (ident != null && (given == null || given.getObject() == null)) {
                                        DbField fd = new DbField(pk[0], pk[0], keys.getMetaData().getColumnType(1), ident, ident, false, false);
                                        String lowerName = pk[0].toLowerCase();
                                        d.fdDmap.put(lowerName, fd);
                                    }
                                }
                            }
                        } else {
                            try (ResultSet keys = psInsert.getGeneratedKeys()) {
                                if (keys != null && keys.next()) {
                                    // Generated key column j+1 is paired with key column j and
                                    // stored under its lower-cased name.
                                    for (int j = 0; j < pk.length; j++) {
                                        DbField fd = new DbField(pk[j], pk[j], keys.getMetaData().getColumnType(j + 1), keys.getObject(j + 1), keys.getObject(j + 1), false, false);
                                        d.fdDmap.put(pk[j].toLowerCase(), fd);
                                    }
                                }
                            }
                        }
                        // Each field that was written is told it is now persisted.
                        for (int j = 0; j < needPersistSize; j++)
                            field.get(needPersist[j]).toPersist();
                    } else {
                        // UPDATE
                        if (psUpdate == null) {
                            if (upCount > 0 && context.isShowSql()) {
                                log.info(Locale.DBG.getString("II0012"), upCount);
                            }
                            // For example: "UPDATE t SET a=?, b=? WHERE id=?". The fields come
                            // first and the key parameters follow them.
                            StringBuilder sb = new StringBuilder("UPDATE ").append(d.getTable()).append(" SET ");
                            for (int j = 0; j < needPersistSize; j++) {
                                if (j > 0)
                                    sb.append(", ");
                                sb.append(needPersist[j]).append("=?");
                            }
                            String sql = sb.append(where).toString();
                            if (context.isShowSql()) {
                                log.info(sql);
                            }
                            upCount = 0;
                            psUpdate = cn.prepareStatement(sql);
                        }
                        saveField(colTypes, psUpdate, field, needPersist);

                        for (int j = 0; j < pk.length; j++) {
                            // The key values follow the field parameters and use the same
                            // temporary-or-initial rule as the SELECT. A null key finds no row
                            // under "=?", so reaching this branch means each key field exists.
                            psUpdate.setObject(needPersistSize + j + 1, d.isTemporary ? d.getDataField(pk[j]).getObject() : d.getDataField(pk[j]).getInitObject());
                        }
                        upCount += psUpdate.executeUpdate();
                        for (int j = 0; j < needPersistSize; j++)
                            field.get(needPersist[j]).toPersist();

                    }
                    // The record now matches a database row: it is neither temporary nor null, and
                    // it takes the current data path.
                    d.isTemporary = false;// sync to Database
                    d.isNull = false;// not null
                    d.dataPath = context.getDataPath();
                }
            }
            if (upCount > 0 && context.isShowSql()) {
                log.info(Locale.DBG.getString("II0012"), upCount);
            }
        } catch (SQLException e) {
            // The open transaction is rolled back before the exception is rethrown as
            // JDiySqlException.
            transRollBack();
            e.printStackTrace();
            throw new JDiySqlException(e.getMessage(), e.getCause());
        } finally {
            try {
                if (rs != null)
                    rs.close();
            } catch (SQLException ex) {
            }
            try {
                if (psSelect != null)
                    psSelect.close();
            } catch (SQLException ex) {
            }
            try {
                if (psInsert != null)
                    psInsert.close();
            } catch (SQLException ex) {
            }
            try {
                if (psUpdate != null)
                    psUpdate.close();
            } catch (SQLException ex) {
            }
            if (transConn == null)
                connPool.releaseConnection(cn);
        }

        // The file phase runs after the connection has been released and covers only records with
        // exactly one key column. A record whose key value is missing or empty is skipped.
        for (Rs d : dats) {
            if (d.getPK() == null || d.getPK().length != 1)
                continue;

            StringBuilder sb = new StringBuilder(context.getDataPath());
            sb.append(File.separator).append("entity");
            String entityDir = sb.toString();

            String id;
            try {
                id = d.get(d.getPK()[0]);
            } catch (JDiyException ex) {
                continue;
            }
            if (id == null || "".equals(id))
                continue;

            // An id of "1007" gives entity/7/1007/ under the data path, the same layout that del
            // removes.
            sb.append(File.separator).append(id.substring(id.length() - 1));
            String bucketDir = sb.toString();
            sb.append(File.separator).append(id).append(File.separator);
            final String idDir = sb.toString();

            // Save XML file fields
            if (d.isChangedXml) {
                // XML fields are written only when they have changed, and the flag is then
                // cleared.
                XmlField.toPersist(d, context.getDataPath(), d.fdXmap);
                d.isChangedXml = false;
            }
            // Save Large file fields
            if (d.fdFmap != null) {
                // Each file field receives the record id and the data path before it persists. The
                // map is then dropped, so the same files are not written again on a later save.
                for (FileField f : d.fdFmap.values()) {
                    f.setId(id);
                    f.setDataPath(context.getDataPath());
                    f.toPersist();
                }
                d.fdFmap = null;
            }
            // remove empty Data directories
            Fs.delEmpty(idDir);
            Fs.delEmpty(bucketDir);
            Fs.delEmpty(entityDir);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#save(org.wellenex.core.Rs)
     */
    @Override
    public void save(Rs d) {
        // Saves a single record through the batch path.
        this.save(new Rs[] { d });
    }

    /**
     * Binds each field's current value to parameters 1..n in needPersist order. The setter is
     * chosen by the column's SQL type, and the value is converted with Converter. A value that
     * converts to null is bound with setNull and the column type.
     */
    private void saveField(int[] colTypes, PreparedStatement ps, Map<String, DbField> field, String[] needPersist) {
        try {
            for (int i = 0, s = needPersist.length; i < s; i++) {
                DbField df = field.get(needPersist[i]);
                Converter c = Converter.newInstance(df.getObject());
                int colType = colTypes[i];
                // sqlite only support String and method setString()
                if ("sqlite".equalsIgnoreCase(getDbType())) {
                    // On SQLite every value is bound as a string, whatever the column type.
                    ps.setString(i + 1, c.convertToString());
                } else {
                    switch (colType) {
                    case Types.DOUBLE:
                        Double doubleVal = c.convertToDouble();
                        if (doubleVal == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            ps.setDouble(i + 1, doubleVal);
                        }
                        break;
                    case Types.TIME:
                        Date tDate = c.convertToDate();
                        if (tDate == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            // Date values reach TIME, TIMESTAMP and DATE columns through their
                            // millisecond value, wrapped in the matching java.sql type.
                            ps.setTime(i + 1, new Time(tDate.getTime()));
                        }
                        break;
                    case Types.TIMESTAMP:
                        Date dtDate = c.convertToDate();
                        if (dtDate == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            ps.setTimestamp(i + 1, new Timestamp(dtDate.getTime()));
                        }
                        break;
                    case Types.DATE:
                        Date dDate = c.convertToDate();
                        if (dDate == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            ps.setDate(i + 1, new java.sql.Date(dDate.getTime()));
                        }
                        break;
                    case Types.DECIMAL:
                    case Types.NUMERIC:
                        BigDecimal decimal = c.convertToDecimal();
                        if (decimal == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            ps.setBigDecimal(i + 1, decimal);
                        }
                        break;
                    case Types.FLOAT:
                    case Types.REAL:
                        Float floatVal = c.convertToFloat();
                        if (floatVal == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            ps.setFloat(i + 1, floatVal);
                        }
                        break;
                    case Types.INTEGER:
                        Integer intVal = c.convertToInt();
                        if (intVal == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            ps.setInt(i + 1, intVal);
                        }
                        break;
                    case Types.SMALLINT:
                        Short shortVal = c.convertToShort();
                        if (shortVal == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            ps.setShort(i + 1, shortVal);
                        }
                        break;
                    case Types.BIGINT:
                        Long longVal = c.convertToLong();
                        if (longVal == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            ps.setLong(i + 1, longVal);
                        }
                        break;
                    case Types.CLOB:
                        String strVal3 = c.convertToString();
                        if (strVal3 == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            // CLOB text is sent as a character stream whose length is the string's
                            // length.
                            ps.setCharacterStream(i + 1, new StringReader(strVal3), strVal3.length());
                        }
                        break;
                    case Types.LONGNVARCHAR:
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                        String strVal = c.convertToString();
                        if (strVal == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            ps.setString(i + 1, strVal);
                        }
                        break;
                    case Types.BIT:
                    case Types.BOOLEAN:
                        // MySQL: values other than 0/1 are written as a byte instead of a boolean
                        boolean asByte = false;
                        // On MySQL, a BIT or BOOLEAN value that converts to an integer other than
                        // 0 or 1 falls through to the TINYINT branch. A value of 5 is sent with
                        // setByte(5), while 1 is sent with setBoolean.
                        if ("mysql".equalsIgnoreCase(getDbType()) && (df.getObject() != null)) {
                            Integer num = c.convertToInt();
                            asByte = num != null && num != 0 && num != 1;
                        }
                        if (!asByte) {
                            if (df.getObject() == null) {
                                ps.setNull(i + 1, colType);
                            } else {
                                ps.setBoolean(i + 1, c.convertToBoolean());
                            }
                            break;
                        }
                        // fall through
                    case Types.TINYINT:
                        Byte byteVal = c.convertToByte();
                        if (byteVal == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            ps.setByte(i + 1, byteVal);
                        }
                        break;
                    default:
                        // For any other column type, the raw object is passed to setObject without
                        // conversion.
                        Object obj = df.getObject();
                        if (obj == null) {
                            ps.setNull(i + 1, colType);
                        } else {
                            ps.setObject(i + 1, obj);
                        }
                    }
                }
            }
        } catch (SQLException e) {
            // saveField throws JDiySqlException, not SQLException, so the rollback in save's catch
            // block is not triggered by it.
            throw new JDiySqlException(e.getMessage(), e.getCause());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#transBegin()
     */
    @Override
    public void transBegin() {
        // Starts a transaction at READ_COMMITTED isolation.
        transBegin(Connection.TRANSACTION_READ_COMMITTED);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#transBegin(int)
     */
    @Override
    public void transBegin(int level) {
        // Only one transaction can be open per instance. Calling begin again rolls back the open
        // transaction and throws JDiyTransException.
        if (transExists()) {
            transRollBack();
            throw new JDiyTransException(Locale.DBG.getString("EE0017"));
        } else {
            transConn = connPool.getConnection();
            try {
                // If setting the isolation level or auto-commit fails, the connection goes back to
                // the pool and the field is cleared, so no half-open transaction is left behind.
                transConn.setTransactionIsolation(level);
                transConn.setAutoCommit(false);
            } catch (SQLException e) {
                connPool.releaseConnection(transConn);
                transConn = null;
                throw new JDiySqlException(e.getMessage(), e.getCause());
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#transCommit()
     */
    @Override
    public void transCommit() {
        // Commits, then restores auto-commit and READ_COMMITTED before returning the connection to
        // the pool, so the next borrower gets it in its default state. Without an open transaction
        // this does nothing. If any step throws, the connection is not released and stays as the
        // transaction connection.
        if (transExists()) {
            try {
                transConn.commit();
                transConn.setAutoCommit(true);
                transConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            } catch (SQLException e) {
                throw new JDiyTransException(e.getMessage(), e.getCause());
            }
            connPool.releaseConnection(transConn);
            transConn = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#transExists()
     */
    @Override
    public boolean transExists() {
        // A transaction is open exactly when transConn is non-null.
        if (transConn != null) {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#transRollBack()
     */
    @Override
    public void transRollBack() {
        // Every SQL error path in this class calls this method, so an error inside a transaction
        // ends it. The connection is reset to auto-commit and READ_COMMITTED and released, as in
        // commit.
        if (transExists()) {

            try {
                transConn.rollback();
                transConn.setAutoCommit(true);
                transConn.setTransactionIsolation(Connection.TRANSACTION_READ_COMMITTED);
            } catch (SQLException e) {
                throw new JDiyTransException(e.getMessage(), e.getCause());
            }
            connPool.releaseConnection(transConn);
            transConn = null;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#transRollBack(java.sql.Savepoint)
     */
    @Override
    public void transRollBack(Savepoint sp) {
        // A null savepoint rolls back and ends the whole transaction. A real savepoint rolls back
        // to that point and leaves the transaction open. Without a transaction, nothing happens.
        try {
            if (sp == null) {
                transRollBack();
            } else {
                if (transExists()) {
                    transConn.rollback(sp);
                }
            }
        } catch (SQLException e) {
            throw new JDiyTransException(e.getMessage(), e.getCause());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#transSave()
     */
    @Override
    public Savepoint transSave() {
        // Must be called while a transaction is open, because the savepoint is set on transConn.
        try {
            return transConn.setSavepoint();
        } catch (SQLException e) {
            throw new JDiyTransException(e.getMessage(), e.getCause());
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.wellenex.core.Dao#getConn()
     */
    @Override
    public Connection getConn() {
        // Returns the transaction connection when one is open. Otherwise it borrows a connection
        // once and returns that same connection on every later call, until release gives it back.
        if (transConn != null) {
            return transConn;
        } else {
            if (userConn != null) {
                return userConn;
            } else {
                return userConn = connPool.getConnection();
            }
        }
    }

    /**
     * Returns the borrowed user connection to the pool and rolls back any transaction that is
     * still open.
     */
    void release() {
        if (userConn != null) {
            connPool.releaseConnection(userConn);
            userConn = null;
        }
        transRollBack();
    }

    /**
     * Non-null only between transBegin and commit or rollback. While it is set, every operation
     * runs on it and leaves it unreleased.
     */
    private Connection transConn = null;

    /**
     * Connection handed out by getConn outside a transaction. It is kept until release.
     */
    private Connection userConn = null;

    private ConnPool connPool;

    /**
     * Logs under the Dao interface's name. SQL text and row counts are logged only when show-sql
     * is on.
     */
    static final Logger log = LoggerFactory.getLogger(Dao.class);

    /**
     * Maps a table name, as the catalog spells it, to its metadata and primary-key record, filled
     * by getTableInfo.
     */
    private Map<String, Rs> tbPkCache = new HashMap<String, Rs>();

}
