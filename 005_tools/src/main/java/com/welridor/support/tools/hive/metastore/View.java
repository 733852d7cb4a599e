/*
 * Holds one view's database name, view name and original SQL text, all three hashed by the digest
 * in the full constructor; the setters and the no-argument constructor store plain values.
 */
package com.welridor.support.tools.hive.metastore;

import java.security.MessageDigest;

public class View extends VersionedObject {
  private String dbName;
  private String tableName;
  private String viewOriginalText;

  public View(String dbName, String tableName, String viewOriginalText, MessageDigest md) {
    this.dbName = mask(md, dbName);
    this.tableName = mask(md, tableName);
    // Hashing the text hides the query, while equal texts still produce equal values.
    this.viewOriginalText = mask(md, viewOriginalText);
  }

  public View() {
  }

  public String getDbName() {
    return dbName;
  }

  public void setDbName(String dbName) {
    this.dbName = dbName;
  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }

  public String getViewOriginalText() {
    return viewOriginalText;
  }

  public void setViewOriginalText(String viewOriginalText) {
    this.viewOriginalText = viewOriginalText;
  }

  /**
   * Two views are equal when all three fields match, with two nulls counting as equal; the version
   * is not compared.
   */
  @Override
  public boolean equals(Object other) {
    if (other instanceof View) {
      View that = (View)other;
      return
          (this.dbName == null && that.dbName == null || this.dbName != null && this.dbName.equals(that.dbName)) &&
              (this.tableName == null && that.tableName == null || this.tableName != null && this.tableName.equals(that.tableName)) &&
              (this.viewOriginalText == null && that.viewOriginalText == null || this.viewOriginalText != null && this.viewOriginalText.equals(that.viewOriginalText));
    } else {
      // Non-View objects and null are never equal.
      return false;
    }
  }
}
