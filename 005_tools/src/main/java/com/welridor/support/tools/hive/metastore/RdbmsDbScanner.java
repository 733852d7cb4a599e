/*
 * Reads every row of the metastore's DBS table through the shared connection pool and turns each
 * into a Database, passing the digest on so its constructor can mask the location and name.
 * Identifier quoting in the query comes from the dialect adaptor that RdbmsObjectScanner picks
 * from the database product.
 */
package com.welridor.support.tools.hive.metastore;

import java.io.IOException;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RdbmsDbScanner extends RdbmsObjectScanner {
  private static final Logger LOG = LoggerFactory.getLogger(RdbmsDbScanner.class.getName());
  /**
   *
   * @param connectionPool DataSource to talk to the database.
   * @param dbProduct Type of database being scanned.  This is used by subclasses to handle issues
   *                  around dialect differences.
   */
  public RdbmsDbScanner(DataSource connectionPool, RdbmsScanner.DatabaseProduct dbProduct) {
    super(connectionPool, dbProduct);
  }

  @Override
  public List<? extends VersionedObject> scan(MessageDigest md) throws SQLException, IOException {
    List<Database> dbs = new ArrayList<>();
    // Connection, statement and result set are each closed by try-with-resources, which returns
    // the connection to the pool even when the query fails.
    try (Connection dbConn = connectionPool.getConnection()) {
      try (Statement stmt = dbConn.createStatement()) {
        // With Postgres or Derby the quote is a double quote, giving select "DB_LOCATION_URI",
        // "NAME", ... from "DBS"; MySQL uses backticks, and SQL Server and Oracle use none.
        // Columns are then read back by their bare names.
        String sql = "select " + sa.quote() + "DB_LOCATION_URI" + sa.quote() + ", " +
            sa.quote() + "NAME" + sa.quote() + ", " +
            sa.quote() +"OWNER_NAME" +sa.quote() +  ", " +
            sa.quote() + "OWNER_TYPE" + sa.quote() + " from " + sa.quote() +
            "DBS" + sa.quote();
        LOG.debug("Going to run query <" + sql + ">");
        try (ResultSet rs = stmt.executeQuery(sql)) {
          while (rs.next()) {
            Database db = new Database(rs.getString("DB_LOCATION_URI"),
                rs.getString("NAME"), rs.getString("OWNER_NAME"), rs.getString("OWNER_TYPE"), md);
            dbs.add(db);
          }
        }
      }
    }
    return dbs;
  }
}
