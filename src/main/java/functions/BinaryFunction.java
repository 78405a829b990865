/*
 * Function type with a two-argument invoke; FunctionCasts counts implementors as arity 2.
 */
package functions;

import base.FunctionType;

public interface BinaryFunction extends FunctionType {
    Object invoke(Object obj, Object obj2);
}
