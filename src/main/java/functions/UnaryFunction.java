/*
 * Function type with a one-argument invoke; FunctionCasts counts implementors as arity 1.
 */
package functions;

import kotlin.Function;

public interface UnaryFunction extends Function {
    Object invoke(Object obj);
}
