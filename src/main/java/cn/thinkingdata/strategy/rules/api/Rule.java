/*
 * Common type of single rules and rule groups, so both can be evaluated, executed and sorted the
 * same way.
 */
package cn.thinkingdata.strategy.rules.api;

/**
 * A rule: a condition over the facts of a {@link RuleContext} and the actions that follow it.
 * Annotated rule objects are seen through this interface by way of
 * {@link cn.thinkingdata.strategy.rules.core.RuleProxyHandler}. Rules order by ascending priority,
 * then name.
 */
public interface Rule extends Comparable<Rule> {
    String getName();

    String getDescription();

    int getPriority();

    boolean evaluate(RuleContext context);

    /**
     * Actions may throw checked exceptions; CompositeRule passes the first one on and runs no
     * later action.
     */
    void execute(RuleContext context) throws Exception;
}
