/*
 * Callbacks a bundle walk invokes per entry, returning the entry's current location.
 */
package com.welridor.smartsense.anonymization.traversal;

import java.io.File;

public interface BundleTraversal {
    File visitFile(File file, int depth);

    File visitDirectory(File file, int depth);
}
