/*
 * Connects to the relational database behind the Hive metastore and writes the requested objects
 * as one JSON document. The constructor reads the connection URL, user, password and pooling type
 * from the Configuration, builds a BoneCP or DBCP pool, then opens one connection to identify the
 * database product. scan reuses that pool and product for each per-kind scanner and serializes the
 * collected lists with Jackson. Both the pool and dbProduct are set only in the constructor, which
 * must succeed before scan can run.
 */
package com.welridor.support.tools.hive.metastore;

import com.jolbox.bonecp.BoneCPConfig;
import com.jolbox.bonecp.BoneCPDataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.commons.dbcp.ConnectionFactory;
import org.apache.commons.dbcp.DriverManagerConnectionFactory;
import org.apache.commons.dbcp.PoolableConnectionFactory;
import org.apache.commons.dbcp.PoolingDataSource;
import org.apache.commons.pool.ObjectPool;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.apache.hadoop.conf.Configuration;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class RdbmsScanner implements Scanner {
  /**
   * Configuration keys, each paired with the default used when hive-site.xml leaves it unset; the
   * default URL names an embedded Derby database that Derby creates if absent.
   */
  private static String metastoreConnectUrlKey = "javax.jdo.option.ConnectionURL";
  private static String metastoreConnectUrlKeyDefault =
      "jdbc:derby:;databaseName=metastore_db;create=true";
  private static String metastoreConnectionUserName = "javax.jdo.option.ConnectionUserName";
  private static String metastoreConnectionUserNameDefault = "APP";
  private static String metastorePwd = "javax.jdo.option.ConnectionPassword";
  private static String metastorePwdDefault = "mine";
  private static String metastoreConnectionPoolingType = "datanucleus.connectionPoolingType";
  private static String metastoreConnectionPoolingTypeDefault = "BONECP";

  private static final Logger LOG = LoggerFactory.getLogger(RdbmsScanner.class.getName());

  // used by tests to drop temp tables
  static final String DROP_TEMP_TABLES_FOR_TEST = "smartsense.test.drop.temp.tables";

  /**
   * The type of database we're talking to.
   */
  final DatabaseProduct dbProduct;

  private DataSource connectionPool;


  enum DatabaseProduct {
    DERBY, MYSQL, POSTGRES, ORACLE, SQLSERVER
  }

  /**
   *
   * @param conf configuration containing the ConnectionURL to talk to the RDBMS backing the
   *             metastore.
   * @throws SQLException
   */
  RdbmsScanner(Configuration conf) throws IOException, SQLException {
    String driverUrl = conf.get(metastoreConnectUrlKey, metastoreConnectUrlKeyDefault);
    LOG.info("Driver URL is " + driverUrl);
    String user = conf.get(metastoreConnectionUserName, metastoreConnectionUserNameDefault);
    // getPassword returns null when no password is configured, and then the default is used.
    char[] passwordChars = conf.getPassword(metastorePwd);
    String passwd = passwordChars == null ? metastorePwdDefault : new String(passwordChars);
    // Lowercasing makes the match case-insensitive, so BONECP, BoneCP and bonecp all choose
    // BoneCP; any value other than bonecp or dbcp is rejected.
    String connectionPooler = conf.get(metastoreConnectionPoolingType,
        metastoreConnectionPoolingTypeDefault).toLowerCase();

    if ("bonecp".equals(connectionPooler)) {
      LOG.info("Choosing bonecp pooling");
      BoneCPConfig config = new BoneCPConfig();
      config.setJdbcUrl(driverUrl);
      // TODO use the hive conf to set this
      config.setMaxConnectionsPerPartition(10);
      // One partition of at most 10 connections caps the BoneCP pool at 10 connections.
      config.setPartitionCount(1);
      config.setUser(user);
      config.setPassword(passwd);
      connectionPool = new BoneCPDataSource(config);
    } else if ("dbcp".equals(connectionPooler)) {
      LOG.info("Choosing dbcp pooling");
      // The DBCP path uses a GenericObjectPool with default settings, and connections come from
      // DriverManager with the same URL, user and password; the factory arguments set no statement
      // pool and no validation query, with read-only off and auto-commit on.
      ObjectPool objectPool = new GenericObjectPool();
      ConnectionFactory connFactory = new DriverManagerConnectionFactory(driverUrl, user, passwd);
      // the factory registers itself with the pool
      new PoolableConnectionFactory(connFactory, objectPool, null, null, false, true);
      connectionPool = new PoolingDataSource(objectPool);
    } else {
      throw new RuntimeException("Unknown JDBC connection pooling " + connectionPooler);
    }

    // The product is decided once from the name the driver reports, and only these five exact
    // strings are accepted; for example, "PostgreSQL" sets POSTGRES, which later selects the
    // double-quote dialect adaptor.
    try (Connection dbConn = connectionPool.getConnection()) {
      String productName = dbConn.getMetaData().getDatabaseProductName();
      if (productName == null) {
        String msg = "getDatabaseProductName returns null, can't determine database product";
        LOG.error(msg);
        throw new RuntimeException(msg);
      } else if (productName.equals("Apache Derby")) {
        LOG.info("Got driver for Derby");
        dbProduct = DatabaseProduct.DERBY;
      } else if (productName.equals("Microsoft SQL Server")) {
        LOG.info("Got driver for SQLServer");
        dbProduct = DatabaseProduct.SQLSERVER;
      } else if (productName.equals("MySQL")) {
        LOG.info("Got driver for MySQL");
        dbProduct = DatabaseProduct.MYSQL;
      } else if (productName.equals("Oracle")) {
        LOG.info("Got driver for Oracle");
        dbProduct = DatabaseProduct.ORACLE;
      } else if (productName.equals("PostgreSQL")) {
        LOG.info("Got driver for Postgres");
        dbProduct = DatabaseProduct.POSTGRES;
      } else {
        String msg = "Unrecognized database product name <" + productName + ">";
        LOG.error(msg);
        throw new RuntimeException(msg);
      }
    } catch (SQLException e) {
      LOG.error("Got exception determining database product", e);
      throw new RuntimeException(e);
    }

  }

  /**
   * Scan the metastore and write out the JSON to the given stream
   * @param out  output stream to write to.  This stream will not be closed by this object.
   */
  @Override
  public void scan(OutputStream out, Set<Collector.Collectibles> toCollect, MessageDigest md,
                   boolean prettyPrint) throws SQLException, IOException {
    // A kind's scanner runs only if that kind was requested, in the fixed order databases, tables,
    // views, and each new scanner shares this pool and product; lists for kinds not requested are
    // never assigned here.
    OutputContainer output = new OutputContainer();
    if (toCollect.contains(Collector.Collectibles.DB)) {
      RdbmsDbScanner dbScanner = new RdbmsDbScanner(connectionPool, dbProduct);
      LOG.info("Starting dbScanner");
      output.dbs = dbScanner.scan(md);
    }
    if (toCollect.contains(Collector.Collectibles.TABLE)) {
      RdbmsTableScanner tableScanner = new RdbmsTableScanner(connectionPool, dbProduct);
      LOG.info("Starting tableScanner");
      output.tables = tableScanner.scan(md);
    }
    if (toCollect.contains(Collector.Collectibles.VIEW)) {
      RdbmsViewScanner viewScanner = new RdbmsViewScanner(connectionPool, dbProduct);
      LOG.info("Starting viewScanner");
      output.views = viewScanner.scan(md);
    }

    // The -p flag switches on Jackson's default pretty printer, and a newline is written after the
    // JSON document.
    ObjectMapper jacksonMapper = new ObjectMapper();
    JsonFactory factory = new JsonFactory();
    JsonGenerator generator = factory.createJsonGenerator(out);
    if (prettyPrint) generator.useDefaultPrettyPrinter();
    jacksonMapper.writeValue(generator, output);
    out.write('\n');
  }
}
