/*
 * Function type whose invoke takes no arguments; FunctionCasts counts any implementor as arity 0.
 */
package functions;

import base.FunctionType;

public interface NullaryFunction extends FunctionType {
    Object invoke();
}
