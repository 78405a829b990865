/*
 * Function type that reports its own parameter count; FunctionCasts checks this before the
 * fixed-arity interfaces.
 */
package kotlin.util;

import base.FunctionType;

public interface ArityProvider extends FunctionType {
    int getArity();
}
