/*
 * Immutable name and value pair whose identity in hash sets is its name alone, which lets
 * RuleContext replace a fact by name.
 */
package cn.thinkingdata.strategy.rules.api;

/**
 * One named value of a {@link RuleContext}. Facts are equal when their names are, so a context
 * holds at most one fact per name.
 */
public final class Fact {
    public final String name;
    public final Object value;

    public Fact(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        // name must not be null, because both equals and hashCode dereference it.
        return o instanceof Fact && name.equals(((Fact) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
