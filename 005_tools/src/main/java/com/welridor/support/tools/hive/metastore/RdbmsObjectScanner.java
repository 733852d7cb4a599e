package com.welridor.support.tools.hive.metastore;

import java.sql.SQLException;
import java.sql.Statement;

import javax.sql.DataSource;

/**
 * Base for the per-object scanners. It holds the shared pool and the SQLAdaptor for dbProduct,
 * which is chosen once in the constructor.
 */
abstract class RdbmsObjectScanner implements ObjectScanner {
  protected final DataSource connectionPool;
  protected final SQLAdaptor sa;
  protected final RdbmsScanner.DatabaseProduct dbProduct;

  /**
   *
   * @param connectionPool DataSource to talk to the database.
   * @param dbProduct Type of database being scanned.  This is used by subclasses to handle issues
   *                  around dialect differences.
   */
  RdbmsObjectScanner(DataSource connectionPool, RdbmsScanner.DatabaseProduct dbProduct) {
    this.connectionPool = connectionPool;
    this.dbProduct = dbProduct;
    // Every current DatabaseProduct value has a case, so the default throws only for a value added
    // without one. A null dbProduct fails in the switch with NullPointerException.
    sa = getSqlAdaptor(dbProduct);
  }

  /**
   * Postgres uses double-quoted identifiers and CREATE TEMPORARY TABLE ... AS, so setup and
   * teardown do nothing.
   */
  private static SQLAdaptor
      postgresSqlAdaptor = new SQLAdaptor() {
    @Override
    public void setup(Statement stmt) throws SQLException {
    }

    @Override
    public void teardown(Statement stmt) throws SQLException {
    }

    @Override
    public String quote() {
      return "\"";
    }

    @Override
    public String bigint() {
      return "bigint";
    }

    @Override
    public String integer() {
      return "integer";
    }

    @Override
    public String temporary() {
      return "temporary";
    }

    @Override
    public String createTempTable(String tableName) {
      return "create temporary table " + tableName +  " as ";
    }
  };

  /**
   * SQL Server uses an empty quote, so identifiers are emitted unquoted.
   */
  private static SQLAdaptor
      sqlSvrAdaptor = new SQLAdaptor() {
    @Override
    public void setup(Statement stmt) throws SQLException {
    }

    @Override
    public void teardown(Statement stmt) throws SQLException {
    }

    @Override
    public String quote() {
      return "";
    }

    @Override
    public String bigint() {
      return "bigint";
    }

    @Override
    public String integer() {
      return "int";
    }

    @Override
    public String temporary() {
      return "temporary";
    }

    @Override
    public String createTempTable(String tableName) {
      return "create temporary table " + tableName +  " as ";
    }
  };

  /**
   * MySQL quotes identifiers with backticks.
   */
  private static SQLAdaptor
      mysqlAdaptor = new SQLAdaptor() {
    @Override
    public void setup(Statement stmt) throws SQLException {
    }

    @Override
    public void teardown(Statement stmt) throws SQLException {
    }

    @Override
    public String quote() {
      return "`";
    }

    @Override
    public String bigint() {
      return "bigint";
    }

    @Override
    public String integer() {
      return "int";
    }

    @Override
    public String temporary() {
      return "temporary";
    }

    @Override
    public String createTempTable(String tableName) {
      return "create temporary table " + tableName +  " as ";
    }
  };

  /**
   * Oracle maps both bigint and integer to number, and uses an empty quote.
   */
  private static SQLAdaptor
      oracleAdaptor = new SQLAdaptor() {
    @Override
    public void setup(Statement stmt) throws SQLException {
    }

    @Override
    public void teardown(Statement stmt) throws SQLException {
    }

    @Override
    public String quote() {
      return "";
    }

    @Override
    public String bigint() {
      return "number";
    }

    @Override
    public String integer() {
      return "number";
    }

    @Override
    public String temporary() {
      return "temporary";
    }

    @Override
    public String createTempTable(String tableName) {
      return "create temporary table " + tableName +  " as ";
    }
  };

  /**
   * For Derby, setup creates ordinary tables, temporary() is empty, and createTempTable returns an
   * INSERT prefix. The same "<prefix> select ..." text then fills a pre-made table. Example:
   * createTempTable("partcnt") + "select ..." gives "insert into partcnt select ...".
   */
  private static SQLAdaptor
      derbyAdaptor = new SQLAdaptor() {
    @Override
    public void setup(Statement stmt) throws SQLException {
      stmt.execute("create table partkeycnt (\"TBL_ID\" bigint, pkcnt integer)");
      stmt.execute("create table partcnt (\"TBL_ID\" bigint, pcnt integer)");
      stmt.execute("create table colcnt (\"TBL_ID\" bigint, ccnt integer)");
    }

    // These are ordinary tables, so teardown has to run before setup can create them again. Each
    // drop throws if its table does not exist, including tblstats and partstats, which setup does
    // not create.
    @Override
    public void teardown(Statement stmt) throws SQLException {
      stmt.execute("drop table partkeycnt");
      stmt.execute("drop table partcnt");
      stmt.execute("drop table colcnt");
      stmt.execute("drop table tblstats");
      stmt.execute("drop table partstats");
    }

    @Override
    public String quote() {
      return "\"";
    }

    @Override
    public String bigint() {
      return "bigint";
    }

    @Override
    public String integer() {
      return "integer";
    }

    @Override
    public String temporary() {
      return "";
    }

    @Override
    public String createTempTable(String tableName) {
      return "insert into " + tableName + " ";
    }
  };


  private SQLAdaptor getSqlAdaptor(RdbmsScanner.DatabaseProduct dbProduct) {
    switch (dbProduct) {
      case POSTGRES: return postgresSqlAdaptor;

      case DERBY:
        return derbyAdaptor;

      case SQLSERVER:
        return sqlSvrAdaptor;

      case MYSQL:
        return mysqlAdaptor;

      case ORACLE:
        return oracleAdaptor;

      default:
        throw new RuntimeException("Fail, unknown dbtype " + dbProduct.toString());
    }
  }

  /**
   * Per-dialect pieces that the scanners use when building SQL text.
   */
  static interface SQLAdaptor {
    /**
     * Perform any special setup needed to run this database
     * @param stmt  Statement to use for operations
     * @throws SQLException
     */
    void setup(Statement stmt) throws SQLException;

    /**
     * Perform any special teardown needed to run this database
     * @param stmt  Statement to use for operations
     * @throws SQLException
     */
    void teardown(Statement stmt) throws  SQLException;

    /**
     * Get the quote character
     * @return quote
     */
    String quote();

    /**
     * Get the dialect appropriate string for bigint columns
     * @return bigint type
     */
    String bigint();

    /**
     * Get the dialect appropriate string for integer columns
     * @return integer type
     */
    String integer();

    /**
     * Get the dialect appropriate string for temporary tables
     * @return temporary
     */
    String temporary();

    /**
     * Create a statement to create a temporary table with the given name
     * @param tableName table name
     * @return complete SQL
     */
    String createTempTable(String tableName);
  }
}
