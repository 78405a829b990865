/*
 * Function type with a two-argument invoke; FunctionCasts counts implementors as arity 2.
 */
package functions;

import kotlin.Function;

public interface BinaryFunction extends Function {
    Object invoke(Object obj, Object obj2);
}
