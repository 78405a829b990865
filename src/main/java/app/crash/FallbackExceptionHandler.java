/*
 * On API levels 26 and 27 only, e forwards the exception it is given to the platform's
 * uncaught-exception pre-handler. That handler is found by reflection on Thread once, and the
 * result is cached in _preHandler. On every other level e does nothing.
 */
package app.crash;

import kotlinx.coroutines.CoroutineExceptionHandler;
import kotlin.coroutines.CoroutineContext;

import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kotlin.coroutines.AbstractCoroutineContextElement;

public final class FallbackExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

  // holds this until the pre-handler lookup has been done, then the found method or null
  private volatile Object _preHandler = this;

  public FallbackExceptionHandler() {
    super(CoroutineExceptionHandler.Key);
  }

  @Override
  public void handleException(CoroutineContext context, Throwable exception) {
    // The check covers only SDK_INT 26 and 27; for example, 28 or 25 skips the whole body.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P &&
        26 <= Build.VERSION.SDK_INT) {   // condition: SDK_INT in [26, 28)
      Object v = this._preHandler;
      Method preHandlerMethod = null;
      // The field still holding this means no lookup has run yet. Any other value, including null,
      // is the cached outcome.
      if (v != this) {
        preHandlerMethod = (Method) v;
      } else {
        Method pm;
        try {
          pm = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
          // invoke(null) below needs a static target, so a method that is non-public or non-static
          // counts as not found.
          if (!Modifier.isPublic(pm.getModifiers()) || !Modifier.isStatic(pm.getModifiers())) {
            pm = null;
          }
        } catch (Throwable th) {
          // A lookup failure caches null, so the reflection is never retried on later calls.
          pm = null;
        }
        this._preHandler = pm;
        preHandlerMethod = pm;
      }
      // Reflective failures from invoke propagate out of e as the declared exceptions.
      try {
      Object h = (preHandlerMethod != null) ? preHandlerMethod.invoke(null) : null;
      final Thread.UncaughtExceptionHandler ueh = (h instanceof Thread.UncaughtExceptionHandler) ? (Thread.UncaughtExceptionHandler) h : null;
      if (ueh != null) {
        ueh.uncaughtException(Thread.currentThread(), exception);
      }
      } catch (IllegalAccessException | InvocationTargetException e) {
        throw FallbackExceptionHandler.<RuntimeException>sneakyThrow(e);
      }
    }
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> T sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
