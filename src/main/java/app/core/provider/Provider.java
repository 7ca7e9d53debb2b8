/*
 * Supplies a Handler to callers through getHandler; the class holds no state.
 */
package app.core.provider;

import app.core.Handler;

public class Provider {
  public Handler getHandler() {
    throw null;
  }
}
