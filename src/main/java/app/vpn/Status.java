/*
 * Immutable value object that bundles two flags with subscription, title and error text, and gives
 * field-by-field equality, a matching hash and a readable string form.
 */
package app.vpn;

import kotlin.jvm.internal.Intrinsics;

public final class Status {
    public final boolean ok;
    public final boolean pending;
    public final String subscription;
    public final String title;
    public final String error;

    /**
     * Stores all five values as given. None of the three strings is checked here, yet hashCode
     * below needs every one of them to be non-null.
     */
    public Status(boolean ok, boolean pending, String subscription, String title, String error) {
        this.ok = ok;
        this.pending = pending;
        this.subscription = subscription;
        this.title = title;
        this.error = error;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Status)) return false;
        Status status = (Status) o;
        return this.ok == status.ok && this.pending == status.pending && Intrinsics.areEqual(this.subscription, status.subscription) && Intrinsics.areEqual(this.title, status.title) && Intrinsics.areEqual(this.error, status.error);
    }

    @Override
    public int hashCode() {
        // Folds the fields in declaration order with multiplier 31. Each string's hashCode is
        // called directly, so a Status built with a null subscription, title or error throws
        // NullPointerException here.
        return (((((((Boolean.hashCode(this.ok) * 31) + Boolean.hashCode(this.pending)) * 31) + this.subscription.hashCode()) * 31) + this.title.hashCode()) * 31) + this.error.hashCode();
    }

    @Override
    public String toString() {
        return "Status(ok=" + this.ok + ", pending=" + this.pending + ", subscription=" + this.subscription + ", title=" + this.title + ", error=" + this.error + ")";
    }
}
