/*
 * Function type with a one-argument invoke; FunctionCasts counts implementors as arity 1.
 */
package functions;

import base.FunctionType;

public interface UnaryFunction extends FunctionType {
    Object invoke(Object obj);
}
