/*
 * Pairs a reflected method with its order value so that a TreeSet iterates the methods from the
 * lowest order up. equals and hashCode use both fields.
 */
package cn.thinkingdata.strategy.rules.core;

import java.lang.reflect.Method;

public final class PrioritizedMethod implements Comparable<PrioritizedMethod> {
    public final Method method;
    public final int priority;

    @Override
    public final int compareTo(PrioritizedMethod that) {
        if (this.priority < that.priority) {
            return -1;
        } else {
            // Equal priorities with different methods compare as 1 in both directions, so a
            // TreeSet keeps both; only the same method at the same priority gives 0.
            return this.priority <= that.priority && this.method.equals(that.method) ? 0 : 1;
        }
    }

    public PrioritizedMethod(Method method, int priority) {
        this.method = method;
        this.priority = priority;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof PrioritizedMethod)) {
            return false;
        } else {
            PrioritizedMethod that = (PrioritizedMethod)obj;
            if (this.priority != that.priority) {
                return false;
            } else {
                return this.method.equals(that.method);
            }
        }
    }

    @Override
    public final int hashCode() {
        return this.method.hashCode() * 31 + this.priority;
    }
}
