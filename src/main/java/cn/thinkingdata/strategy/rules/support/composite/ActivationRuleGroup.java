package cn.thinkingdata.strategy.rules.support.composite;

import cn.thinkingdata.strategy.rules.api.Rule;
import cn.thinkingdata.strategy.rules.api.RuleContext;

/**
 * Holds when one of its rules holds (so an empty group fails); stops at the first rule that holds,
 * and its actions are that rule's actions.
 */
public class ActivationRuleGroup extends CompositeRule {
    private Rule selectedRule;

    @Override
    public boolean evaluate(RuleContext context) {
        selectedRule = null;
        for (Rule rule : rules) {
            if (rule.evaluate(context)) {
                selectedRule = rule;
                return true;
            }
        }
        return false;
    }

    @Override
    public void execute(RuleContext context) throws Exception {
        if (selectedRule != null) {
            selectedRule.execute(context);
        }
    }
}
