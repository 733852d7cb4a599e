/*
 * Value object for one metastore database row, built by RdbmsDbScanner and serialized to JSON. The
 * four-argument constructor passes the location URI and the name through mask with the given
 * digest, while owner name and owner type are stored as given; the setters and the no-argument
 * constructor store values without masking. equals compares all four fields and treats two nulls
 * as equal.
 */
package com.welridor.support.tools.hive.metastore;

import java.security.MessageDigest;

public class Database extends VersionedObject {
  public Database(String locationUri, String name, String ownerName, String ownerType,
                  MessageDigest md) {
    this.locationUri = mask(md, locationUri);
    this.name = mask(md, name);
    this.ownerName = ownerName;
    this.ownerType = ownerType;
  }

  public Database() { // so Jackson serialization/deserialization works

  }

  private String locationUri;
  private String name;
  private String ownerName;
  private String ownerType;

  public String getLocationUri() {
    return locationUri;
  }

  public void setLocationUri(String locationUri) {
    this.locationUri = locationUri;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getOwnerName() {
    return ownerName;
  }

  public void setOwnerName(String ownerName) {
    this.ownerName = ownerName;
  }

  public String getOwnerType() {
    return ownerType;
  }

  public void setOwnerType(String ownerType) {
    this.ownerType = ownerType;
  }

  @Override
  public boolean equals(Object other) {
    if (other instanceof Database) {
      Database that = (Database)other;
      // Each field pair matches when both are null or both are equal strings; a null on one side
      // only makes the objects unequal.
      return (this.locationUri == null && that.locationUri == null ||
          this.locationUri != null && this.locationUri.equals(that.locationUri)) &&
          (this.name == null && that.name == null ||
              this.name != null && this.name.equals(that.name)) &&
          (this.ownerName == null && that.ownerName == null ||
              this.ownerName != null && this.ownerName.equals(that.ownerName)) &&
          (this.ownerType == null && that.ownerType == null ||
              this.ownerType != null && this.ownerType.equals(that.ownerType));


    }
    return false;
  }
}
