/*
 * Contract for a scanner that returns a list of metastore objects built with the given digest.
 */
package com.welridor.support.tools.hive.metastore;

import java.io.IOException;
import java.security.MessageDigest;
import java.sql.SQLException;
import java.util.List;

interface ObjectScanner {
  List<? extends VersionedObject> scan(MessageDigest md) throws SQLException, IOException;

}
