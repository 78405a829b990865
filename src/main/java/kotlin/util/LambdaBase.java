/*
 * Base for lambdas that store their arity, so FunctionCasts reads it through ArityProvider;
 * toString delegates to Reflection.renderLambdaToString and rejects a null result.
 */
package kotlin.util;

import java.io.Serializable;

public abstract class LambdaBase implements ArityProvider, Serializable {
    public final int arity;

    public LambdaBase(int arity) {
        this.arity = arity;
    }

    @Override // kotlin.util.ArityProvider
    public final int getArity() {
        return this.arity;
    }

    @Override
    public final String toString() {
        String rendered = kotlin.jvm.internal.Reflection.renderLambdaToString(this);
        kotlin.jvm.internal.Intrinsics.checkNotNullExpressionValue(rendered, "renderLambdaToString(...)");
        return rendered;
    }
}
