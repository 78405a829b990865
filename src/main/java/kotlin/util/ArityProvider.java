/*
 * Function type that reports its own parameter count; FunctionCasts checks this before the
 * fixed-arity interfaces.
 */
package kotlin.util;

import kotlin.jvm.internal.FunctionBase;

public interface ArityProvider extends FunctionBase {
    int getArity();
}
