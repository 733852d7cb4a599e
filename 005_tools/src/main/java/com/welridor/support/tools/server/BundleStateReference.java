/*
 * Contract for reading and writing a bundle's state and its two timeouts.
 */
package com.welridor.support.tools.server;

public interface BundleStateReference {

  public BundleState getState();
  public void setState(BundleState state);
  public long getBundleTimeout();
  public long getRequestWindowTimeout();
}
