/*
 * Holds one table's metastore description and its size statistics, with the database name, table
 * name and location masked through the inherited digest hashing at construction. The full
 * constructor copies every value, hashing only those three strings. When the table reports no row
 * count, it then fills in the table-level totals from per-partition averages. The no-argument
 * constructor and the setters store values as given, with no masking or estimating. equals
 * compares only the descriptive fields, so two tables with different statistics can still be
 * equal.
 */
package com.welridor.support.tools.hive.metastore;

import java.security.MessageDigest;

public class Table extends VersionedObject {
  /**
   * dbName, tableName and location hold digest hashes when built through the full constructor with
   * a non-null digest, but plain text when passed to their setters.
   */
  private String dbName;
  private String tableName;
  /**
   * type, the formats and the serde library stay readable on every path.
   */
  private String type;
  private String inputFormat;
  private String outputFormat;
  private boolean isCompressed;
  private String location;
  private int numBuckets;
  private String serdeLib;
  private int numPartitionKeys;
  private int numPartitions;
  private int numColumns;
  /**
   * The four table-level totals below may be estimates rather than stored values; see the
   * constructor.
   */
  private long numRows;
  private long numFiles;
  private long rawDataSize;
  private long totalSize;
  /**
   * Each avg/min/max triple is stored as passed in; nothing checks that min, avg and max are in
   * order.
   */
  private long avgPartNumRows;
  private long minPartNumRows;
  private long maxPartNumRows;
  private long avgPartNumFiles;
  private long minPartNumFiles;
  private long maxPartNumFiles;
  private long avgPartRawDataSize;
  private long minPartRawDataSize;
  private long maxPartRawDataSize;
  private long avgPartTotalSize;
  private long minPartTotalSize;
  private long maxPartTotalSize;

  /**
   * Parameter order must match the fields exactly; since the statistics are all ints and longs,
   * swapped arguments would compile without error.
   */
  public Table(String dbName, String tableName, String type, String inputFormat,
               String outputFormat, boolean isCompressed, String location, int numBuckets,
               String serdeLib, int numPartitionKeys, int numPartitions, int numColumns,
               long numRows, long numFiles, long rawDataSize, long totalSize,
               long avgPartNumRows, long minPartNumRows, long maxPartNumRows,
               long avgPartNumFiles, long minPartNumFiles, long maxPartNumFiles,
               long avgPartRawDataSize, long minPartRawDataSize, long maxPartRawDataSize,
               long avgPartTotalSize, long minPartTotalSize, long maxPartTotalSize, MessageDigest md) {
    // Masking each string through the same digest means equal names yield equal hashes, so tables
    // of one database still share a dbName value.
    this.dbName = mask(md, dbName);
    this.tableName = mask(md, tableName);
    this.type = type;
    this.inputFormat = inputFormat;
    this.outputFormat = outputFormat;
    this.isCompressed = isCompressed;
    this.location = mask(md, location);
    this.numBuckets = numBuckets;
    this.serdeLib = serdeLib;
    this.numPartitionKeys = numPartitionKeys;
    this.numPartitions = numPartitions;
    this.numColumns = numColumns;
    this.numRows = numRows;
    this.numFiles = numFiles;
    this.rawDataSize = rawDataSize;
    this.totalSize = totalSize;
    this.avgPartNumRows = avgPartNumRows;
    this.minPartNumRows = minPartNumRows;
    this.maxPartNumRows = maxPartNumRows;
    this.avgPartNumFiles = avgPartNumFiles;
    this.minPartNumFiles = minPartNumFiles;
    this.maxPartNumFiles = maxPartNumFiles;
    this.avgPartRawDataSize = avgPartRawDataSize;
    this.minPartRawDataSize = minPartRawDataSize;
    this.maxPartRawDataSize = maxPartRawDataSize;
    this.avgPartTotalSize = avgPartTotalSize;
    this.minPartTotalSize = minPartTotalSize;
    this.maxPartTotalSize = maxPartTotalSize;
    // Without table-level stats, estimate the totals from the per-partition averages
    if (numRows == 0 && avgPartNumRows != 0 && numPartitions != 0) {
      // numPartitions is an int widened to long before multiplying, so each product is computed in
      // long range.
      this.numRows = avgPartNumRows * numPartitions;
      this.numFiles = avgPartNumFiles * numPartitions;
      this.rawDataSize = avgPartRawDataSize * numPartitions;
      this.totalSize = avgPartTotalSize * numPartitions;
    }
  }

  /**
   * Leaves every field at its zero or null default and the version at CURRENT_VERSION.
   */
  public Table() {
  }

  public String getDbName() {
    return dbName;
  }

  /**
   * Setters store the value as given, so a plain name set here will not equal a hashed one
   * produced by the full constructor.
   */
  public void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  public String getInputFormat() {
    return inputFormat;
  }

  public void setInputFormat(String inputFormat) {
    this.inputFormat = inputFormat;
  }

  public String getOutputFormat() {
    return outputFormat;
  }

  public void setOutputFormat(String outputFormat) {
    this.outputFormat = outputFormat;
  }

  public boolean isCompressed() {
    return isCompressed;
  }

  public void setCompressed(boolean compressed) {
    isCompressed = compressed;
  }

  public String getLocation() {
    return location;
  }

  public void setLocation(String location) {
    this.location = location;
  }

  public int getNumBuckets() {
    return numBuckets;
  }

  public void setNumBuckets(int numBuckets) {
    this.numBuckets = numBuckets;
  }

  public String getSerdeLib() {
    return serdeLib;
  }

  public void setSerdeLib(String serdeLib) {
    this.serdeLib = serdeLib;
  }

  public int getNumPartitionKeys() {
    return numPartitionKeys;
  }

  public void setNumPartitionKeys(int numPartitionKeys) {
    this.numPartitionKeys = numPartitionKeys;
  }

  public int getNumPartitions() {
    return numPartitions;
  }

  public void setNumPartitions(int numPartitions) {
    this.numPartitions = numPartitions;
  }

  public int getNumColumns() {
    return numColumns;
  }

  public void setNumColumns(int numColumns) {
    this.numColumns = numColumns;
  }

  public long getNumRows() {
    return numRows;
  }

  public void setNumRows(long numRows) {
    this.numRows = numRows;
  }

  public long getNumFiles() {
    return numFiles;
  }

  public void setNumFiles(long numFiles) {
    this.numFiles = numFiles;
  }

  public long getRawDataSize() {
    return rawDataSize;
  }

  public void setRawDataSize(long rawDataSize) {
    this.rawDataSize = rawDataSize;
  }

  public long getTotalSize() {
    return totalSize;
  }

  public void setTotalSize(long totalSize) {
    this.totalSize = totalSize;
  }

  public long getAvgPartNumRows() {
    return avgPartNumRows;
  }

  public void setAvgPartNumRows(long avgPartNumRows) {
    this.avgPartNumRows = avgPartNumRows;
  }

  public long getMinPartNumRows() {
    return minPartNumRows;
  }

  public void setMinPartNumRows(long minPartNumRows) {
    this.minPartNumRows = minPartNumRows;
  }

  public long getMaxPartNumRows() {
    return maxPartNumRows;
  }

  public void setMaxPartNumRows(long maxPartNumRows) {
    this.maxPartNumRows = maxPartNumRows;
  }

  public long getAvgPartNumFiles() {
    return avgPartNumFiles;
  }

  public void setAvgPartNumFiles(long avgPartNumFiles) {
    this.avgPartNumFiles = avgPartNumFiles;
  }

  public long getMinPartNumFiles() {
    return minPartNumFiles;
  }

  public void setMinPartNumFiles(long minPartNumFiles) {
    this.minPartNumFiles = minPartNumFiles;
  }

  public long getMaxPartNumFiles() {
    return maxPartNumFiles;
  }

  public void setMaxPartNumFiles(long maxPartNumFiles) {
    this.maxPartNumFiles = maxPartNumFiles;
  }

  public long getAvgPartRawDataSize() {
    return avgPartRawDataSize;
  }

  public void setAvgPartRawDataSize(long avgPartRawDataSize) {
    this.avgPartRawDataSize = avgPartRawDataSize;
  }

  public long getMinPartRawDataSize() {
    return minPartRawDataSize;
  }

  public void setMinPartRawDataSize(long minPartRawDataSize) {
    this.minPartRawDataSize = minPartRawDataSize;
  }

  public long getMaxPartRawDataSize() {
    return maxPartRawDataSize;
  }

  public void setMaxPartRawDataSize(long maxPartRawDataSize) {
    this.maxPartRawDataSize = maxPartRawDataSize;
  }

  public long getAvgPartTotalSize() {
    return avgPartTotalSize;
  }

  public void setAvgPartTotalSize(long avgPartTotalSize) {
    this.avgPartTotalSize = avgPartTotalSize;
  }

  public long getMinPartTotalSize() {
    return minPartTotalSize;
  }

  public void setMinPartTotalSize(long minPartTotalSize) {
    this.minPartTotalSize = minPartTotalSize;
  }

  public long getMaxPartTotalSize() {
    return maxPartTotalSize;
  }

  public void setMaxPartTotalSize(long maxPartTotalSize) {
    this.maxPartTotalSize = maxPartTotalSize;
  }

  /**
   * Compares dbName, tableName, type, both formats, compression, location, bucket count, serde
   * library, partition key count, partition count and column count; the row, file and size figures
   * and the version are ignored.
   */
  @Override
  public boolean equals(Object other) {
    if (other instanceof Table) {
      Table that = (Table)other;
      // Each string test treats two nulls as equal and a null against a non-null as unequal, in
      // either order.
      return (this.dbName == null && that.dbName == null || this.dbName != null && this.dbName.equals(that.dbName)) &&
          (this.tableName == null && that.tableName == null || this.tableName != null && this.tableName.equals(that.tableName)) &&
          (this.type == null && that.type == null || this.type != null && this.type.equals(that.type)) &&
          (this.inputFormat == null && that.inputFormat == null || this.inputFormat != null && this.inputFormat.equals(that.inputFormat)) &&
          (this.outputFormat == null && that.outputFormat == null || this.outputFormat != null && this.outputFormat.equals(that.outputFormat)) &&
          this.isCompressed == that.isCompressed &&
          (this.location == null && that.location == null || this.location != null && this.location.equals(that.location)) &&
          this.numBuckets == that.numBuckets &&
          (this.serdeLib == null && that.serdeLib == null || this.serdeLib != null && this.serdeLib.equals(that.serdeLib)) &&
          this.numPartitionKeys == that.numPartitionKeys &&
          this.numPartitions == that.numPartitions &&
          this.numColumns == that.numColumns;
    } else {
      // Anything that is not a Table, including null, is unequal.
      return false;
    }
  }
}
