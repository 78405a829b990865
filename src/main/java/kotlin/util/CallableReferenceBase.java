/*
 * Base for callable references: it keeps the receiver, owning class, name, signature and whether
 * the callable is top-level. getReflected wraps the owner as a Kotlin package for top-level
 * callables and otherwise as a Kotlin class.
 */
package kotlin.util;

import java.io.Serializable;

public abstract class CallableReferenceBase implements kotlin.reflect.KCallable, Serializable {
    /**
     * Transient, so it is not serialized and comes back null after deserialization.
     */
    public transient kotlin.reflect.KCallable delegate;
    public final Object receiver;
    public final Class ownerClass;
    public final String name;
    public final String signature;
    public final boolean topLevel;

    public CallableReferenceBase(Object receiver, Class ownerClass, String name, String signature, boolean topLevel) {
        this.receiver = receiver;
        this.ownerClass = ownerClass;
        this.name = name;
        this.signature = signature;
        this.topLevel = topLevel;
    }

    public final kotlin.reflect.KDeclarationContainer getReflected() {
        Class cls = this.ownerClass;
        if (!this.topLevel) {
            return kotlin.jvm.internal.Reflection.getOrCreateKotlinClass(cls);
        }
        return kotlin.jvm.internal.Reflection.getOrCreateKotlinPackage(cls);
    }
}
