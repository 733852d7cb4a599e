package com.welridor.support.tools.hive.metastore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.codehaus.jackson.map.ObjectMapper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CollectorTest {
  // the metastore that src/test/resources/hive-site.xml names, in Hive's Derby schema shape
  private static final String[] METASTORE = {
      "create table \"DBS\" (\"DB_ID\" bigint primary key, \"DESC\" varchar(4000), " +
          "\"DB_LOCATION_URI\" varchar(4000) not null, \"NAME\" varchar(128), \"OWNER_NAME\" varchar(128), " +
          "\"OWNER_TYPE\" varchar(10))",
      "create table \"SERDES\" (\"SERDE_ID\" bigint primary key, \"NAME\" varchar(128), \"SLIB\" varchar(4000))",
      "create table \"SDS\" (\"SD_ID\" bigint primary key, \"CD_ID\" bigint, \"INPUT_FORMAT\" varchar(4000), " +
          "\"IS_COMPRESSED\" char(1) not null, \"IS_STOREDASSUBDIRECTORIES\" char(1) not null, " +
          "\"LOCATION\" varchar(4000), \"NUM_BUCKETS\" integer not null, \"OUTPUT_FORMAT\" varchar(4000), " +
          "\"SERDE_ID\" bigint)",
      "create table \"TBLS\" (\"TBL_ID\" bigint primary key, \"CREATE_TIME\" integer not null, \"DB_ID\" bigint, " +
          "\"LAST_ACCESS_TIME\" integer not null, \"OWNER\" varchar(767), \"RETENTION\" integer not null, " +
          "\"SD_ID\" bigint, \"TBL_NAME\" varchar(128), \"TBL_TYPE\" varchar(128), " +
          "\"VIEW_EXPANDED_TEXT\" long varchar, \"VIEW_ORIGINAL_TEXT\" long varchar)",
      "create table \"PARTITION_KEYS\" (\"TBL_ID\" bigint not null, \"PKEY_COMMENT\" varchar(4000), " +
          "\"PKEY_NAME\" varchar(128) not null, \"PKEY_TYPE\" varchar(767) not null, \"INTEGER_IDX\" integer not null)",
      "create table \"PARTITIONS\" (\"PART_ID\" bigint primary key, \"CREATE_TIME\" integer not null, " +
          "\"LAST_ACCESS_TIME\" integer not null, \"PART_NAME\" varchar(767), \"SD_ID\" bigint, \"TBL_ID\" bigint)",
      "create table \"COLUMNS_V2\" (\"CD_ID\" bigint not null, \"COMMENT\" varchar(4000), " +
          "\"COLUMN_NAME\" varchar(767) not null, \"TYPE_NAME\" varchar(4000), \"INTEGER_IDX\" integer not null)",
      "create table \"TABLE_PARAMS\" (\"TBL_ID\" bigint not null, \"PARAM_KEY\" varchar(256) not null, " +
          "\"PARAM_VALUE\" varchar(4000))",
      "create table \"PARTITION_PARAMS\" (\"PART_ID\" bigint not null, \"PARAM_KEY\" varchar(256) not null, " +
          "\"PARAM_VALUE\" varchar(4000))",

      "insert into \"DBS\" values (1, null, 'hdfs://nn:8020/warehouse/sales.db', 'sales', 'hive', 'USER'), " +
          "(2, null, 'hdfs://nn:8020/warehouse/hr.db', 'hr', 'hive', 'USER')",
      "insert into \"SERDES\" values (1, null, 'org.apache.hadoop.hive.ql.io.orc.OrcSerde'), " +
          "(2, null, 'org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe'), (3, null, null), (4, null, null)",
      "insert into \"SDS\" values " +
          "(1, 1, 'OrcInputFormat', 'N', 'N', 'hdfs://nn:8020/warehouse/sales.db/orders', 4, 'OrcOutputFormat', 1), " +
          "(2, 2, 'TextInputFormat', 'Y', 'N', 'hdfs://nn:8020/data/staff', -1, 'TextOutputFormat', 2), " +
          "(3, 3, 'SequenceFileInputFormat', 'N', 'N', null, -1, 'SequenceFileOutputFormat', 3), " +
          "(4, 4, 'SequenceFileInputFormat', 'N', 'N', null, -1, 'SequenceFileOutputFormat', 4), " +
          "(5, 1, 'OrcInputFormat', 'N', 'N', 'hdfs://nn:8020/warehouse/sales.db/orders/day=1', 4, " +
          "'OrcOutputFormat', 1), " +
          "(6, 1, 'OrcInputFormat', 'N', 'N', 'hdfs://nn:8020/warehouse/sales.db/orders/day=2', 4, " +
          "'OrcOutputFormat', 1)",
      "insert into \"TBLS\" values " +
          "(1, 0, 1, 0, 'hive', 0, 1, 'orders', 'MANAGED_TABLE', null, null), " +
          "(2, 0, 2, 0, 'hive', 0, 2, 'staff', 'EXTERNAL_TABLE', null, null), " +
          "(3, 0, 1, 0, 'hive', 0, 3, 'big_orders', 'VIRTUAL_VIEW', " +
          "'select `id` from `sales`.`orders` where `amount` > 100', 'select id from orders where amount > 100'), " +
          "(4, 0, 2, 0, 'hive', 0, 4, 'managers', 'VIRTUAL_VIEW', " +
          "'select `name` from `hr`.`staff`', 'select name from staff')",
      "insert into \"COLUMNS_V2\" values (1, null, 'id', 'bigint', 0), (1, null, 'amount', 'double', 1), " +
          "(1, null, 'customer', 'string', 2), (2, null, 'name', 'string', 0), (2, null, 'role', 'string', 1), " +
          "(3, null, 'id', 'bigint', 0), (4, null, 'name', 'string', 0)",
      "insert into \"PARTITION_KEYS\" values (1, null, 'day', 'int', 0)",
      "insert into \"PARTITIONS\" values (1, 0, 0, 'day=1', 5, 1), (2, 0, 0, 'day=2', 6, 1)",
      "insert into \"TABLE_PARAMS\" values (1, 'transient_lastDdlTime', '1483228800'), " +
          "(2, 'EXTERNAL', 'TRUE'), (2, 'COLUMN_STATS_ACCURATE', '{\"BASIC_STATS\":\"true\"}'), " +
          "(2, 'numFiles', '3'), (2, 'numRows', '1200'), (2, 'rawDataSize', '48000'), (2, 'totalSize', '51200')",
      "insert into \"PARTITION_PARAMS\" values " +
          "(1, 'numFiles', '2'), (1, 'numRows', '100'), (1, 'rawDataSize', '4000'), (1, 'totalSize', '2000'), " +
          "(2, 'numFiles', '4'), (2, 'numRows', '300'), (2, 'rawDataSize', '12000'), (2, 'totalSize', '6000'), " +
          "(2, 'transient_lastDdlTime', '1483315200')"
  };

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @BeforeClass
  public static void createMetastore() throws Exception {
    Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
    try (Connection conn = DriverManager.getConnection("jdbc:derby:memory:hivemetastore;create=true", "APP", "mine");
         Statement stmt = conn.createStatement()) {
      for (String sql : METASTORE) {
        stmt.execute(sql);
      }
    }
  }

  @AfterClass
  public static void shutdownDerby() {
    try {
      DriverManager.getConnection("jdbc:derby:;shutdown=true;deregister=false");
    } catch (SQLException expected) {
    }
  }

  @Test
  public void collectsDatabasesTablesAndViews() throws Exception {
    Map<String, Object> plain = collect("-c", "all", "-p");
    assertEquals(2, list(plain, "dbs").size());
    Map<String, Object> sales = find(plain, "dbs", "name", "sales");
    assertEquals("hdfs://nn:8020/warehouse/sales.db", sales.get("locationUri"));
    assertEquals("hive", sales.get("ownerName"));
    assertEquals("hdfs://nn:8020/warehouse/hr.db", find(plain, "dbs", "name", "hr").get("locationUri"));

    assertEquals(2, list(plain, "tables").size());
    Map<String, Object> orders = find(plain, "tables", "tableName", "orders");
    assertEquals("sales", orders.get("dbName"));
    assertEquals("hdfs://nn:8020/warehouse/sales.db/orders", orders.get("location"));
    assertEquals("hr", find(plain, "tables", "tableName", "staff").get("dbName"));

    assertEquals(2, list(plain, "views").size());
    Map<String, Object> bigOrders = find(plain, "views", "tableName", "big_orders");
    assertEquals("sales", bigOrders.get("dbName"));
    assertEquals("select id from orders where amount > 100", bigOrders.get("viewOriginalText"));
    assertEquals("hr", find(plain, "views", "tableName", "managers").get("dbName"));

    Map<String, Object> masked = collect("-c", "all", "-m");
    Map<String, Object> maskedDb = find(masked, "dbs", "name", digest("sales"));
    assertEquals(digest("hdfs://nn:8020/warehouse/sales.db"), maskedDb.get("locationUri"));
    assertEquals("hive", maskedDb.get("ownerName"));
    Map<String, Object> maskedTable = find(masked, "tables", "tableName", digest("orders"));
    assertEquals(digest("sales"), maskedTable.get("dbName"));
    assertEquals(digest("hdfs://nn:8020/warehouse/sales.db/orders"), maskedTable.get("location"));
    assertEquals("MANAGED_TABLE", maskedTable.get("type"));
    assertEquals(400, maskedTable.get("numRows"));
    Map<String, Object> maskedView = find(masked, "views", "tableName", digest("managers"));
    assertEquals(digest("hr"), maskedView.get("dbName"));
    assertEquals(digest("select name from staff"), maskedView.get("viewOriginalText"));
  }

  @Test
  public void tableStatisticsFromPartitionsAndTableParams() throws Exception {
    Map<String, Object> out = collect("-c", "table");
    assertNull(out.get("dbs"));
    assertNull(out.get("views"));
    assertEquals(2, list(out, "tables").size());

    Map<String, Object> orders = find(out, "tables", "tableName", "orders");
    assertEquals(1, orders.get("numPartitionKeys"));
    assertEquals(2, orders.get("numPartitions"));
    assertEquals(3, orders.get("numColumns"));
    assertEquals(4, orders.get("numBuckets"));
    assertEquals("org.apache.hadoop.hive.ql.io.orc.OrcSerde", orders.get("serdeLib"));
    assertEquals("OrcInputFormat", orders.get("inputFormat"));
    assertFalse((Boolean) orders.get("compressed"));
    assertEquals(200, orders.get("avgPartNumRows"));
    assertEquals(100, orders.get("minPartNumRows"));
    assertEquals(300, orders.get("maxPartNumRows"));
    assertEquals(3, orders.get("avgPartNumFiles"));
    assertEquals(2, orders.get("minPartNumFiles"));
    assertEquals(4, orders.get("maxPartNumFiles"));
    assertEquals(8000, orders.get("avgPartRawDataSize"));
    assertEquals(12000, orders.get("maxPartRawDataSize"));
    assertEquals(2000, orders.get("minPartTotalSize"));
    assertEquals(4000, orders.get("avgPartTotalSize"));
    // no table-level statistics: the totals come from the partitions
    assertEquals(400, orders.get("numRows"));
    assertEquals(6, orders.get("numFiles"));
    assertEquals(16000, orders.get("rawDataSize"));
    assertEquals(8000, orders.get("totalSize"));

    Map<String, Object> staff = find(out, "tables", "tableName", "staff");
    assertEquals("EXTERNAL_TABLE", staff.get("type"));
    assertTrue((Boolean) staff.get("compressed"));
    assertEquals(0, staff.get("numPartitionKeys"));
    assertEquals(0, staff.get("numPartitions"));
    assertEquals(2, staff.get("numColumns"));
    assertEquals(1200, staff.get("numRows"));
    assertEquals(3, staff.get("numFiles"));
    assertEquals(48000, staff.get("rawDataSize"));
    assertEquals(51200, staff.get("totalSize"));
    assertEquals(0, staff.get("maxPartNumRows"));
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> collect(String... options) throws Exception {
    File out = new File(tmp.getRoot(), "metastore-" + System.nanoTime() + ".json");
    String[] args = new String[options.length + 2];
    System.arraycopy(options, 0, args, 0, options.length);
    args[options.length] = "-o";
    args[options.length + 1] = out.getPath();
    Collector.main(args);
    return new ObjectMapper().readValue(out, Map.class);
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> list(Map<String, Object> output, String key) {
    return (List<Map<String, Object>>) output.get(key);
  }

  private static Map<String, Object> find(Map<String, Object> output, String key, String field, String value) {
    for (Map<String, Object> object : list(output, key)) {
      if (value.equals(object.get(field))) {
        return object;
      }
    }
    throw new AssertionError("no " + key + " with " + field + " " + value + " in " + output);
  }

  private static String digest(String value) throws Exception {
    return Base64.encodeBase64URLSafeString(MessageDigest.getInstance("SHA-256").digest(value.getBytes()));
  }
}
