/*
 * Declares the entry point that writes scan results to a stream, given a set of collectibles to
 * gather, a digest and a pretty-print flag; OutputContainer holds the three result lists together.
 */
package com.welridor.support.tools.hive.metastore;

import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.List;
import java.util.Set;

interface Scanner {

  /**
   * Carries the database, table and view lists as one versioned object; each list is stored as
   * given, so a list never set stays null.
   */
  class OutputContainer extends VersionedObject {
    List<? extends VersionedObject> dbs;
    List<? extends VersionedObject> tables;
    List<? extends VersionedObject> views;

    public List<? extends VersionedObject> getDbs() {
      return dbs;
    }

    public void setDbs(List<? extends VersionedObject> dbs) {
      this.dbs = dbs;
    }

    public List<? extends VersionedObject> getTables() {
      return tables;
    }

    public void setTables(List<? extends VersionedObject> tables) {
      this.tables = tables;
    }

    public List<? extends VersionedObject> getViews() {
      return views;
    }

    public void setViews(List<? extends VersionedObject> views) {
      this.views = views;
    }
  }

  /**
   * Main method called to run the scanner
   */
  void scan(OutputStream out, Set<Collector.Collectibles> toCollect, MessageDigest md, boolean prettyPrint) throws SQLException, IOException;
}
