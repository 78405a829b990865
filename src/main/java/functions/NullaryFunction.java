/*
 * Function type whose invoke takes no arguments; FunctionCasts counts any implementor as arity 0.
 */
package functions;

import kotlin.Function;

public interface NullaryFunction extends Function {
    Object invoke();
}
