/*
 * Runtime arity checks for function objects, with a ClassCastException when a value fails them.
 * checkFunctionOfArity lets null through and otherwise requires arity 2. isFunctionOfArity prefers
 * a self-reported arity from ArityProvider, then falls back to the fixed-arity interfaces. Any
 * other kotlin.Function gets -1, which matches no real arity.
 */
package kotlin.util;

import kotlin.Function;
import functions.BinaryFunction;
import functions.NullaryFunction;
import functions.UnaryFunction;

public abstract class FunctionCasts {
    public static void checkFunctionOfArity(Object value) {
        if (value == null || isFunctionOfArity(2, value)) {
            return;
        }
        throwCastError(value, "kotlin.jvm.functions.Function2");
    }

    public static boolean isFunctionOfArity(int expectedArity, Object value) {
        if (!(value instanceof Function)) {
            return false;
        }
        int arity = -1;
        if (value instanceof ArityProvider) {
            arity = ((ArityProvider) value).getArity();
        } else if (value instanceof NullaryFunction) {
            arity = 0;
        } else if (value instanceof UnaryFunction) {
            arity = 1;
        } else if (value instanceof BinaryFunction) {
            arity = 2;
        }
        return arity == expectedArity;
    }

    public static void throwCastError(Object value, String className) {
        // For example, a String value gives "java.lang.String cannot be cast to
        // kotlin.jvm.functions.Function2".
        String message = (value == null ? "null" : value.getClass().getName()) + " cannot be cast to " + className;
        ClassCastException exception = new ClassCastException(message);
        kotlin.jvm.internal.TypeIntrinsics.throwCce(exception);
        throw exception;
    }
}
