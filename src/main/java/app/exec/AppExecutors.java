/*
 * Provides one lazily created, process-wide AppExecutors. getInstance builds a kind-0 instance,
 * and its delegate is a kind-1 instance that holds a plain lock object.
 */
package app.exec;

import androidx.arch.core.executor.TaskExecutor;

import java.util.concurrent.Executors;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;

public final class AppExecutors extends TaskExecutor {
  public static volatile AppExecutors instance;

  // kind 1 holds a plain lock object; any other kind wraps a kind-1 instance
  public final Object delegate;

  // the disk pool behind executeOnDiskIO, made on first use; other kinds hand work to their delegate
  private static volatile ExecutorService diskIO;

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

  @Override
  public void executeOnDiskIO(Runnable runnable) {
    if (delegate instanceof AppExecutors) {
      ((AppExecutors) delegate).executeOnDiskIO(runnable);
    } else {
      if (diskIO == null) {
        synchronized (AppExecutors.class) {
          if (diskIO == null) {
            diskIO = Executors.newFixedThreadPool(4, new IoThreadFactory());
          }
        }
      }
      diskIO.execute(runnable);
    }
  }

  @Override
  public void postToMainThread(Runnable runnable) {
    new Handler(Looper.getMainLooper()).post(runnable);
  }

  @Override
  public boolean isMainThread() {
    return Looper.getMainLooper().getThread() == Thread.currentThread();
  }
}
