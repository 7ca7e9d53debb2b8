package app.reactive;

public interface Subscriber<T> {
  void onSubscribe(Subscription subscription);
  void onNext(T item);
  /**
   * Failures arrive typed as Throwable, unlike Handler, which takes a plain Object.
   */
  void onError(Throwable t);
  void onComplete();
}
