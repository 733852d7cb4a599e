/*
 * Lists every Hive view recorded in a relational metastore. scan borrows a pooled connection and
 * runs one query joining TBLS to DBS on DB_ID, keeping rows whose TBL_TYPE is VIRTUAL_VIEW. Each
 * row becomes a View whose database name, view name and original text are hashed by the given
 * digest, or kept as read when the digest is null.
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

public class RdbmsViewScanner extends RdbmsObjectScanner {
  private static final Logger LOG = LoggerFactory.getLogger(RdbmsViewScanner.class.getName());

  public RdbmsViewScanner(DataSource connectionPool, RdbmsScanner.DatabaseProduct dbProduct) {
    super(connectionPool, dbProduct);
  }

  @Override
  public List<? extends VersionedObject> scan(MessageDigest md) throws SQLException, IOException {
    List<View> views = new ArrayList<>();
    try (Connection dbConn = connectionPool.getConnection()) {
      try (Statement stmt = dbConn.createStatement()) {
        // The database NAME column is aliased to DBNAME so the row reader below can fetch it apart
        // from the table columns.
        String sql = "select " + sa.quote() + "DBS" + sa.quote() + "." + sa.quote() + "NAME" + sa.quote() + " DBNAME, " +
            sa.quote() + "TBL_NAME" + sa.quote() + ", " +
            sa.quote() + "VIEW_ORIGINAL_TEXT" + sa.quote() + " " +
            "from " + sa.quote() + "TBLS" + sa.quote() + " " +
            "join " + sa.quote() + "DBS" + sa.quote() + " using (" + sa.quote() + "DB_ID" + sa.quote() + ") " +
            "where " + sa.quote() + "TBL_TYPE" + sa.quote() + " = 'VIRTUAL_VIEW'";
        LOG.debug("Going to run query <" + sql + ">");
        try (ResultSet rs = stmt.executeQuery(sql)) {
          while (rs.next()) {
            views.add(new View(rs.getString("DBNAME"), rs.getString("TBL_NAME"),
                rs.getString("VIEW_ORIGINAL_TEXT"), md));
          }
        }
      }
    }
    // The connection, statement and result set are all closed by this point; when there are no
    // views the list is empty.
    return views;
  }
}
