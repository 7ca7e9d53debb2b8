package app.core.provider;

import app.core.Handler2;

public class Provider {
  public Handler2 getHandler() {
    throw null;
  }
}
