/*
 * Runtime method marker for a rule's actions, kept at run time so reflection can find and sort
 * them.
 */
package cn.thinkingdata.strategy.rules.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public action method of a rule; actions run in ascending order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Priority {
    /**
     * Sort key among one rule's actions; a marker left without order counts as 0, so such actions
     * tie.
     */
    int order() default 0;
}
