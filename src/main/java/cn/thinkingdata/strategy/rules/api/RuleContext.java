/*
 * Holds the named values that one evaluation reads, plus the names of client values looked at
 * along the way. Facts live in a hash set keyed by name, so a write replaces and a read scans the
 * set; visited drops repeated names.
 */
package cn.thinkingdata.strategy.rules.api;

import java.util.HashSet;
import java.util.LinkedHashSet;

/**
 * The facts of one evaluation.
 * <ul>
 * <li>{@code setValue(name, value)} stores a fact, replacing any fact of that name;</li>
 * <li>{@code getValue(name)} reads it, null when there is none (or when it was stored as null);</li>
 * <li>{@code facts} is the store itself, one {@link Fact} per name;</li>
 * <li>{@code markVisited(name)} records a client-value name that the audience looked at; the
 * names are in {@code visited}, in the order first marked.</li>
 * </ul>
 * The text form lists the facts.
 */
public class RuleContext {
    public final HashSet<Fact> facts = new HashSet<>();
    public final LinkedHashSet<String> visited = new LinkedHashSet<>();

    public void setValue(String name, Object value) {
        Fact fact = new Fact(name, value);
        // HashSet.add keeps an element that is already present, and a Fact with the same name
        // counts as present, so the old one must go first or the new value would be lost.
        facts.remove(fact);
        facts.add(fact);
    }

    public Object getValue(String name) {
        // A linear scan, because the set is keyed by Fact and not by name; no match returns null.
        for (Fact fact : facts) {
            if (fact.name.equals(name)) {
                return fact.value;
            }
        }
        return null;
    }

    public void markVisited(String name) {
        visited.add(name);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Fact fact : facts) {
            // Entries come in hash set order, so the listing order is unspecified; no separator
            // goes before the first one.
            sb.append(sb.length() == 0 ? "" : ", ").append(fact.name).append('=').append(fact.value);
        }
        return "RuleContext{" + sb + "}";
    }
}
