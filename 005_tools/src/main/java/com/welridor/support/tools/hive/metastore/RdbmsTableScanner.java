/*
 * Reads one summary row per metastore table and turns each into a Table, leaving out rows whose
 * TBL_TYPE is 'VIRTUAL_VIEW'. On one pooled connection and statement, it first builds intermediate
 * tables named partkeycnt, partcnt, colcnt, tblstats and partstats, each keyed by TBL_ID, which
 * hold counts, table statistics and the average, minimum and maximum of partition statistics. A
 * final query left-joins them onto TBLS. The SQL text relies on the inherited sa object for
 * quoting and types, and sa.setup comes before all statements while sa.teardown comes after them.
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

public class RdbmsTableScanner extends RdbmsObjectScanner {
  private static final Logger LOG = LoggerFactory.getLogger(RdbmsTableScanner.class.getName());

  /**
   * Keys of the statistic rows read from TABLE_PARAMS and PARTITION_PARAMS; their lower-cased
   * forms name the columns of tblstats and partstats, and the final select lists those columns by
   * name, so a new key also needs matching reads in scan.
   */
  private static final String[] STATS = {"numRows", "numFiles", "rawDataSize", "totalSize"};

  public RdbmsTableScanner(DataSource connectionPool, RdbmsScanner.DatabaseProduct dbProduct) {
    super(connectionPool, dbProduct);
  }

  @Override
  public List<? extends VersionedObject> scan(MessageDigest md) throws SQLException, IOException {
    List<Table> tables = new ArrayList<>();
    // The connection and the statement are closed in reverse order when these blocks end, also
    // after an exception.
    try (Connection dbConn = connectionPool.getConnection()) {
      try (Statement stmt = dbConn.createStatement()) {
        sa.setup(stmt);
        // The finally block pairs sa.teardown with the sa.setup above, so it runs even when a
        // statement or the final query fails.
        try {
          // Each count table holds one row per TBL_ID because of its group by, so the later left
          // joins add no duplicate rows; a table with no matching rows gets no entry, and getInt
          // reads the resulting null as 0.
          run(stmt, sa.createTempTable("partkeycnt") +
              "select " + q("TBL_ID") + ", count(*) pkcnt from " + q("PARTITION_KEYS") +
              " group by " + q("TBL_ID"));
          run(stmt, sa.createTempTable("partcnt") +
              "select " + q("TBL_ID") + ", count(*) pcnt from " + q("PARTITIONS") +
              " group by " + q("TBL_ID"));
          // Columns are counted through the table's storage descriptor: TBLS joins SDS on SD_ID,
          // and SDS joins COLUMNS_V2 on CD_ID.
          run(stmt, sa.createTempTable("colcnt") +
              "select " + q("TBLS") + "." + q("TBL_ID") + ", count(*) ccnt from " + q("TBLS") +
              " join " + q("SDS") + " on " + q("TBLS") + "." + q("SD_ID") + " = " + q("SDS") + "." + q("SD_ID") +
              " join " + q("COLUMNS_V2") + " on " + q("SDS") + "." + q("CD_ID") + " = " +
              q("COLUMNS_V2") + "." + q("CD_ID") +
              " group by " + q("TBLS") + "." + q("TBL_ID"));

          run(stmt, "create " + sa.temporary() + " table tblstats (" + q("TBL_ID") + " " + sa.bigint() +
              ", numrows " + sa.bigint() + ", numfiles " + sa.bigint() + ", rawdatasize " + sa.bigint() +
              ", totalsize " + sa.bigint() + ")");
          // Pivots the key/value rows into one row per table; for numRows the select holds
          // max(case when PARAM_KEY = 'numRows' then cast(PARAM_VALUE as the bigint type) end)
          // numrows, so a missing key leaves that column null.
          run(stmt, "insert into tblstats select " + q("TBL_ID") + ", " + pivot() + " from " +
              q("TABLE_PARAMS") + " where " + statKeys() + " group by " + q("TBL_ID"));

          // Builds one avg, min and max column per statistic, e.g. numRows gives avgnumrows,
          // minnumrows and maxnumrows, plus the matching aggregates over the pivoted partition
          // rows aliased ps.
          StringBuilder partCols = new StringBuilder();
          StringBuilder partAggs = new StringBuilder();
          for (String stat : STATS) {
            String s = stat.toLowerCase();
            partCols.append(", avg").append(s).append(" ").append(sa.bigint())
                .append(", min").append(s).append(" ").append(sa.bigint())
                .append(", max").append(s).append(" ").append(sa.bigint());
            partAggs.append(", avg(ps.").append(s).append("), min(ps.").append(s)
                .append("), max(ps.").append(s).append(")");
          }
          run(stmt, "create " + sa.temporary() + " table partstats (" + q("TBL_ID") + " " + sa.bigint() +
              partCols + ")");
          // Partition statistics are pivoted per PART_ID in the subquery and then aggregated per
          // TBL_ID; SQL avg, min and max skip nulls, so a partition without a given statistic does
          // not count toward it.
          run(stmt, "insert into partstats select " + q("PARTITIONS") + "." + q("TBL_ID") + partAggs +
              " from " + q("PARTITIONS") + " join (select " + q("PART_ID") + ", " + pivot() + " from " +
              q("PARTITION_PARAMS") + " where " + statKeys() + " group by " + q("PART_ID") + ") ps on " +
              q("PARTITIONS") + "." + q("PART_ID") + " = ps." + q("PART_ID") +
              " group by " + q("PARTITIONS") + "." + q("TBL_ID"));

          // The inner join to DBS keeps only tables that have a database row. SDS, SERDES and the
          // five intermediate tables are left-joined, so tables without them still appear with
          // nulls. Under SQL rules, the <> test also drops rows whose TBL_TYPE is null.
          String sql = "select " + q("DBS") + "." + q("NAME") + " DBNAME, " +
              q("TBLS") + "." + q("TBL_NAME") + ", " + q("TBLS") + "." + q("TBL_TYPE") + ", " +
              q("SDS") + "." + q("INPUT_FORMAT") + ", " + q("SDS") + "." + q("OUTPUT_FORMAT") + ", " +
              q("SDS") + "." + q("IS_COMPRESSED") + ", " + q("SDS") + "." + q("LOCATION") + ", " +
              q("SDS") + "." + q("NUM_BUCKETS") + ", " + q("SERDES") + "." + q("SLIB") + ", " +
              "partkeycnt.pkcnt, partcnt.pcnt, colcnt.ccnt, " +
              "tblstats.numrows, tblstats.numfiles, tblstats.rawdatasize, tblstats.totalsize, " +
              "partstats.avgnumrows, partstats.minnumrows, partstats.maxnumrows, " +
              "partstats.avgnumfiles, partstats.minnumfiles, partstats.maxnumfiles, " +
              "partstats.avgrawdatasize, partstats.minrawdatasize, partstats.maxrawdatasize, " +
              "partstats.avgtotalsize, partstats.mintotalsize, partstats.maxtotalsize " +
              "from " + q("TBLS") +
              " join " + q("DBS") + " on " + q("TBLS") + "." + q("DB_ID") + " = " + q("DBS") + "." + q("DB_ID") +
              " left join " + q("SDS") + " on " + q("TBLS") + "." + q("SD_ID") + " = " + q("SDS") + "." + q("SD_ID") +
              " left join " + q("SERDES") + " on " + q("SDS") + "." + q("SERDE_ID") + " = " +
              q("SERDES") + "." + q("SERDE_ID") +
              joinOn("partkeycnt") + joinOn("partcnt") + joinOn("colcnt") + joinOn("tblstats") +
              joinOn("partstats") +
              " where " + q("TBLS") + "." + q("TBL_TYPE") + " <> 'VIRTUAL_VIEW'";
          LOG.debug("Going to run query <" + sql + ">");
          try (ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
              // On Derby the column is read as text and only "Y" counts as true; other products
              // read it through getBoolean.
              boolean compressed = dbProduct == RdbmsScanner.DatabaseProduct.DERBY ?
                  "Y".equals(rs.getString("IS_COMPRESSED")) : rs.getBoolean("IS_COMPRESSED");
              // For SQL NULL, getInt and getLong return 0, so absent counts and statistics arrive
              // as 0; the same digest md goes to every Table.
              tables.add(new Table(rs.getString("DBNAME"), rs.getString("TBL_NAME"),
                  rs.getString("TBL_TYPE"), rs.getString("INPUT_FORMAT"), rs.getString("OUTPUT_FORMAT"),
                  compressed, rs.getString("LOCATION"), rs.getInt("NUM_BUCKETS"), rs.getString("SLIB"),
                  rs.getInt("pkcnt"), rs.getInt("pcnt"), rs.getInt("ccnt"),
                  rs.getLong("numrows"), rs.getLong("numfiles"), rs.getLong("rawdatasize"),
                  rs.getLong("totalsize"),
                  rs.getLong("avgnumrows"), rs.getLong("minnumrows"), rs.getLong("maxnumrows"),
                  rs.getLong("avgnumfiles"), rs.getLong("minnumfiles"), rs.getLong("maxnumfiles"),
                  rs.getLong("avgrawdatasize"), rs.getLong("minrawdatasize"), rs.getLong("maxrawdatasize"),
                  rs.getLong("avgtotalsize"), rs.getLong("mintotalsize"), rs.getLong("maxtotalsize"),
                  md));
            }
          }
        } finally {
          sa.teardown(stmt);
        }
      }
    }
    return tables;
  }

  /**
   * Logs each statement at debug level before executing it; the boolean that execute returns is
   * ignored.
   */
  private void run(Statement stmt, String sql) throws SQLException {
    LOG.debug("Going to run statement <" + sql + ">");
    stmt.execute(sql);
  }

  /**
   * Puts a name between two sa.quote() values; every identifier in this class's SQL passes through
   * here.
   */
  private String q(String name) {
    return sa.quote() + name + sa.quote();
  }

  /**
   * Returns the left join of an intermediate table on TBL_ID, e.g. joinOn("partcnt") gives " left
   * join partcnt on TBLS.TBL_ID = partcnt.TBL_ID" with the TBLS and TBL_ID parts quoted.
   */
  private String joinOn(String tempTable) {
    return " left join " + tempTable + " on " + q("TBLS") + "." + q("TBL_ID") + " = " +
        tempTable + "." + q("TBL_ID");
  }

  /**
   * Returns PARAM_KEY in ('numRows', 'numFiles', 'rawDataSize', 'totalSize') with PARAM_KEY
   * quoted, so only the four statistic rows reach the pivot.
   */
  private String statKeys() {
    StringBuilder keys = new StringBuilder(q("PARAM_KEY") + " in (");
    for (int i = 0; i < STATS.length; i++) {
      keys.append(i == 0 ? "" : ", ").append("'").append(STATS[i]).append("'");
    }
    return keys.append(")").toString();
  }

  /**
   * Returns one max(case ...) column per STATS entry, with commas between them and none before the
   * first, each aliased by its lower-cased key.
   */
  private String pivot() {
    StringBuilder cols = new StringBuilder();
    for (int i = 0; i < STATS.length; i++) {
      cols.append(i == 0 ? "" : ", ").append("max(case when ").append(q("PARAM_KEY")).append(" = '")
          .append(STATS[i]).append("' then cast(").append(q("PARAM_VALUE")).append(" as ")
          .append(sa.bigint()).append(") end) ").append(STATS[i].toLowerCase());
    }
    return cols.toString();
  }
}
