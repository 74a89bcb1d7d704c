/*
 * An AND group: rules run in insertion order and evaluation ends at the first one that fails, so
 * later rules are not evaluated.
 */
package cn.thinkingdata.strategy.rules.support.composite;

import cn.thinkingdata.strategy.rules.api.Rule;
import cn.thinkingdata.strategy.rules.api.RuleContext;

/**
 * Holds when all its rules hold (so an empty group holds); stops at the first rule that fails.
 */
public class UnitRuleGroup extends CompositeRule {

    @Override
    public boolean evaluate(RuleContext context) {
        for (Rule rule : rules) {
            if (!rule.evaluate(context)) {
                return false;
            }
        }
        return true;
    }
}
