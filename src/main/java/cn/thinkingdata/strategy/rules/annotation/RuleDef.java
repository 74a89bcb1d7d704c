/*
 * Runtime class marker carrying a rule's name, description and priority, read by reflection when
 * an object is wrapped as a rule.
 */
package cn.thinkingdata.strategy.rules.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a rule, directly or through an annotation type that carries it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RuleDef {
    String name();

    String description() default "";

    /**
     * Left out, it is 0, and lower values come first.
     */
    int priority() default 0;
}
