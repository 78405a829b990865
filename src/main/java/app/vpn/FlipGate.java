/*
 * Immutable decision value: a schedule flag, the next last-transport number, a seed-only flag and
 * a reason string. It is compared, hashed and printed field by field.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class FlipGate {
    public final boolean schedule;
    public final int nextLastTransport;
    public final boolean seedOnly;
    public final String reason;

    public FlipGate(boolean schedule, int nextLastTransport, boolean seedOnly, String reason) {
        // The reason is passed to Intrinsics.checkNotNullParameter before any field is assigned. hashCode relies on reason
        // being non-null, because it calls reason.hashCode() with no guard.
        Intrinsics.checkNotNullParameter(reason, "reason");
        this.schedule = schedule;
        this.nextLastTransport = nextLastTransport;
        this.seedOnly = seedOnly;
        this.reason = reason;
    }

    /** Kotlin callers read the gate as adopt (seed the transport only), recover (schedule) and transport. */
    public boolean getAdopt() {
        return this.seedOnly;
    }

    public boolean getRecover() {
        return this.schedule;
    }

    public int getTransport() {
        return this.nextLastTransport;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof FlipGate)) return false;
        FlipGate flipGate = (FlipGate) o;
        return this.schedule == flipGate.schedule && this.nextLastTransport == flipGate.nextLastTransport && this.seedOnly == flipGate.seedOnly && Intrinsics.areEqual(this.reason, flipGate.reason);
    }

    @Override
    public int hashCode() {
        // Folds the four fields in declaration order with multiplier 31, so gates that are equal
        // under equals also hash equally.
        return (((((Boolean.hashCode(this.schedule) * 31) + Integer.hashCode(this.nextLastTransport)) * 31) + Boolean.hashCode(this.seedOnly)) * 31) + this.reason.hashCode();
    }

    public String toString() {
        return "FlipGate(schedule=" + this.schedule + ", nextLastTransport=" + this.nextLastTransport + ", seedOnly=" + this.seedOnly + ", reason=" + this.reason + ")";
    }
}
