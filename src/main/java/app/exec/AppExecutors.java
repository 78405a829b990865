/*
 * Provides one lazily created, process-wide AppExecutors. getInstance builds a kind-0 instance,
 * and its delegate is a kind-1 instance that holds a plain lock object.
 */
package app.exec;

import g.ConfigCodec;

import java.util.concurrent.Executors;

public final class AppExecutors extends ConfigCodec {
  public static volatile AppExecutors instance;

  // kind 1 holds a plain lock object; any other kind wraps a kind-1 instance
  public final Object delegate;

  /**
   * Kind 1 also creates a four-thread fixed pool with IoThreadFactory. Any other kind recurses
   * exactly once into kind 1, so the nesting is never deeper than two.
   */
  public AppExecutors(int kind) {
    switch (kind) {
      case 1:
        delegate = new Object();
        Executors.newFixedThreadPool(4, new IoThreadFactory());
        return;
      default:
        delegate = new AppExecutors(1);
        return;
    }
  }

  /**
   * This is double-checked locking. Because the field is volatile, the second null check under the
   * class lock sees a fully built instance, so concurrent first callers create only one.
   */
  public static AppExecutors getInstance() {
    if (instance == null) {
      synchronized (AppExecutors.class) {
        if (instance == null) {
          instance = new AppExecutors(0);
        }
      }
    }
    return instance;
  }
}
