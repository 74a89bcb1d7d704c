/*
 * The contract of a task's trigger: evaluate decides whether the current context fires it,
 * containsEvent filters events, and getPeriod gives the period the events are counted in.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.rules.api.RuleContext;

/**
 * A task's trigger: whether an event fires it, which events it takes, and the period it counts
 * them in.
 */
public interface Trigger {
    boolean evaluate(RuleContext context);

    boolean containsEvent(String eventName);

    Period getPeriod();
}
