/*
 * A predicate that decides whether a bundle, given its state, passes a filter.
 */
package com.welridor.support.tools.server.util;

import com.welridor.support.tools.server.BundleState;
import com.welridor.support.tools.server.entity.BundleEntity;

public interface BundleFilter {
  boolean accept(BundleState state, BundleEntity bundle);
}
