/*
 * A Request fixed to the create command. It is valid only once a case number is set and the
 * command is non-null.
 */
package com.welridor.support.tools.server.state;

public class BundleCreateRequest extends Request {

  public static final String COMMAND = "create";

  public BundleCreateRequest() {
    super(null, null, null, COMMAND);
  }

  @Override
  public boolean isValid() {
    return getCaseNumber() != null && getCommand() != null;
  }
}
