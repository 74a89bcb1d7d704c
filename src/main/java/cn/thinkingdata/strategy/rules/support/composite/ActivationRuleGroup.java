/*
 * An OR group: rules are tried in insertion order, and those after the first one that holds are
 * never evaluated.
 */
package cn.thinkingdata.strategy.rules.support.composite;

import cn.thinkingdata.strategy.rules.api.Rule;
import cn.thinkingdata.strategy.rules.api.RuleContext;

/**
 * Holds when one of its rules holds (so an empty group fails); stops at the first rule that holds.
 */
public class ActivationRuleGroup extends CompositeRule {

    @Override
    public boolean evaluate(RuleContext context) {
        for (Rule rule : rules) {
            if (rule.evaluate(context)) {
                return true;
            }
        }
        return false;
    }
}
