/*
 * Base of the rule groups: it keeps an ordered list of rules, leaves the combining test to
 * subclasses, and gives groups fixed metadata so that they sort and nest like single rules.
 */
package cn.thinkingdata.strategy.rules.support.composite;

import cn.thinkingdata.strategy.rules.api.Rule;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.core.RuleProxyHandler;

import java.util.ArrayList;

/**
 * A group of rules that is itself a rule, so groups nest. Rules are kept and evaluated in the
 * order they were added; a group stops at the first rule that decides it.
 */
public abstract class CompositeRule implements Rule {
    /**
     * Insertion order is both evaluation and execution order; nothing here sorts the list,
     * compareTo notwithstanding.
     */
    protected final ArrayList<Rule> rules = new ArrayList<>();

    /**
     * Takes a {@link Rule} as it is; any other object is an annotated rule (such as
     * {@code new EQRule(json)}) and is wrapped in a proxy through {@link RuleProxyHandler}.
     */
    public void addRule(Object rule) {
        if (rule instanceof Rule) {
            rules.add((Rule) rule);
        } else {
            rules.add(RuleProxyHandler.asRule(rule));
        }
    }

    @Override
    public abstract boolean evaluate(RuleContext context);

    /**
     * Runs the actions of every rule in the group, in order.
     */
    @Override
    public void execute(RuleContext context) throws Exception {
        // Runs every member whatever evaluate returned; the first exception stops the loop and
        // leaves later actions unrun.
        for (Rule rule : rules) {
            rule.execute(context);
        }
    }

    @Override
    public String getName() {
        return getClass().getSimpleName();
    }

    @Override
    public String getDescription() {
        return "";
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int compareTo(Rule other) {
        int priority = getPriority();
        int otherPriority = other.getPriority();
        // Priority first, then name: priorities 1 and 3 give -1; equal priorities compare names,
        // so ActivationRuleGroup sorts before UnitRuleGroup. Comparing with < instead of
        // subtracting keeps extreme priorities from overflowing.
        return priority != otherPriority ? (priority < otherPriority ? -1 : 1) : getName().compareTo(other.getName());
    }
}
