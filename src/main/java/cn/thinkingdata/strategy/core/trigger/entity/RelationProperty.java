/*
 * Plain holder of a property's column name and column type.
 */
package cn.thinkingdata.strategy.core.trigger.entity;

/**
 * A property whose value must match between the events that a trigger counts together: its
 * column name and column type (integer, bigint, double, decimal, varchar, timestamp).
 */
public final class RelationProperty {
    public String name;
    public String type;
}
