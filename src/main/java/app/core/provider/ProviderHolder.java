/*
 * Abstract base that gives each subclass a public, reassignable Provider field, null until set.
 */
package app.core.provider;

public abstract class ProviderHolder<T> {
  public Provider provider;
}
