/*
 * Dynamic proxy handler that turns an object carrying rule annotations into a Rule: asRule wraps
 * the object, and invoke dispatches each interface call by method name. Name, priority and
 * description are read from a @RuleDef placed on the target's class or on one of its annotation
 * types. evaluate calls the @Condition method and execute calls the @Priority methods in order,
 * and both fill in arguments from the context's facts through resolveArgs. Reflected methods and
 * annotation values are looked up once and cached in the handler's fields, so later calls on the
 * same proxy reuse them.
 */
package cn.thinkingdata.strategy.rules.core;

import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.NamedFact;
import cn.thinkingdata.strategy.rules.annotation.Priority;
import cn.thinkingdata.strategy.rules.annotation.RuleDef;
import cn.thinkingdata.strategy.rules.api.Fact;
import cn.thinkingdata.strategy.rules.api.Rule;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.TreeSet;

/**
 * Exposes an annotated rule object through the {@link Rule} interface.
 */
public final class RuleProxyHandler implements InvocationHandler {
    public String name;
    public String description;
    public Integer priorityValue;
    /**
     * Public methods of the target, inherited ones included, fetched once by whichever lookup
     * needs them first.
     */
    public Method[] methods;
    public Method evaluateMethod;
    public TreeSet<PrioritizedMethod> actionSet;
    public Method compareMethod;
    public Method toStringMethod;
    /**
     * The annotated object that every reflective call is made on.
     */
    public final Object target;

    public RuleProxyHandler(Object target) {
        this.target = target;
    }

    /**
     * The annotated rule object seen as a {@link Rule}.
     */
    public static Rule asRule(Object target) {
        return (Rule) Proxy.newProxyInstance(Rule.class.getClassLoader(), new Class<?>[]{Rule.class}, new RuleProxyHandler(target));
    }

    /**
     * The name comes from the @RuleDef and is cached on first use: getName, compareTo, equals and
     * hashCode all depend on it.
     */
    public final String resolveName() {
        // The @RuleDef must be on the target class or on one of its annotation types; if neither
        // has it, ruleDef stays null and this line throws NullPointerException.
        if (this.name == null) {
            Class<?> targetClass = this.target.getClass();
            RuleDef ruleDef = targetClass.getAnnotation(RuleDef.class);
            if (ruleDef == null) {
                // The first annotation, in getAnnotations order, whose type carries @RuleDef
                // supplies it, so a custom annotation can stand in for @RuleDef.
                for (Annotation annotation : targetClass.getAnnotations()) {
                    Class<? extends Annotation> type = annotation.annotationType();
                    if (type.isAnnotationPresent(RuleDef.class)) {
                        ruleDef = type.getAnnotation(RuleDef.class);
                        break;
                    }
                }
            }
            this.name = ruleDef.name();
        }

        return this.name;
    }

    /**
     * The priority comes from the @RuleDef and is cached on first use; the cached Integer is unboxed
     * on return.
     */
    public final int resolvePriority() {
        // Same @RuleDef lookup as resolveName. A null field means the value has not been read yet,
        // so a priority of 0 is still cached.
        if (this.priorityValue == null) {
            Class<?> targetClass = this.target.getClass();
            RuleDef ruleDef = targetClass.getAnnotation(RuleDef.class);
            if (ruleDef == null) {
                for (Annotation annotation : targetClass.getAnnotations()) {
                    Class<? extends Annotation> type = annotation.annotationType();
                    if (type.isAnnotationPresent(RuleDef.class)) {
                        ruleDef = type.getAnnotation(RuleDef.class);
                        break;
                    }
                }
            }
            this.priorityValue = ruleDef.priority();
        }
        return this.priorityValue;
    }


    /**
     * The description comes from the @RuleDef and is cached on first use. The lookups here also
     * fill the evaluateMethod and actionSet caches that invoke reuses.
     */
    public final String resolveDescription() {
        if (this.description == null) {
            if (this.evaluateMethod == null) {
                if (this.methods == null) {
                    this.methods = this.target.getClass().getMethods();
                }

                // getMethods gives no fixed order, so if the target has several @Condition
                // methods, which one is kept is not defined.
                for (Method method : this.methods) {
                    if (method.isAnnotationPresent(Condition.class)) {
                        this.evaluateMethod = method;
                        break;
                    }
                }
            }

            if (this.actionSet == null) {
                this.actionSet = new TreeSet<>();
                if (this.methods == null) {
                    this.methods = this.target.getClass().getMethods();
                }

                // Each @Priority method is wrapped with its order. Methods sharing an order are
                // all kept, because PrioritizedMethod compares as 0 only for the same method at
                // the same order.
                for (Method method : this.methods) {
                    if (method.isAnnotationPresent(Priority.class)) {
                        int order = method.getAnnotation(Priority.class).order();
                        PrioritizedMethod priorityMethod = new PrioritizedMethod(method, order);
                        this.actionSet.add(priorityMethod);
                    }
                }
            }
            Class<?> targetClass = this.target.getClass();
            RuleDef rule = targetClass.getAnnotation(RuleDef.class);
            if (rule == null) {
                for (Annotation annotation : targetClass.getAnnotations()) {
                    Class<? extends Annotation> type = annotation.annotationType();
                    if (type.isAnnotationPresent(RuleDef.class)) {
                        rule = type.getAnnotation(RuleDef.class);
                        break;
                    }
                }
            }
            this.description = rule.description();
        }
        return this.description;
    }

    public static ArrayList<Object> resolveArgs(Method method, RuleContext context) {
        ArrayList<Object> argsList = new ArrayList<>();
        Annotation[][] anns = method.getParameterAnnotations();
        for (Annotation[] ann : anns) {
            if (ann.length == 1) {
                // A lone annotation of another type fails this cast with ClassCastException.
                String factName = ((NamedFact)ann[0]).value();
                Object v = context.getValue(factName);
                // A null value can mean either of two things. If the fact exists with a null
                // value, null is passed on; if the fact is missing, NoSuchFactException is thrown.
                if (v == null) {
                    HashMap<String, Object> factMap = new HashMap<>();
                    for (Fact fact : context.facts) {
                        factMap.put(fact.name, fact.value);
                    }
                    if (!factMap.containsKey(factName)) {
                        throw new NoSuchFactException(String.format("No fact named '%s' found in known facts: %n%s", factName, context));
                    }
                }
                argsList.add(v);
            } else {
                argsList.add(context);
            }
        }
        return argsList;
    }

    @Override
    public final Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        String methodName = method.getName();
        // Dispatch is by method name alone, so any call not matched below returns null.
        switch (methodName) {
            case "toString": {
                if (this.toStringMethod == null) {
                    if (this.methods == null) {
                        this.methods = this.target.getClass().getMethods();
                    }
                    for (Method m : this.methods) {
                        if ("toString".equals(m.getName())) {
                            this.toStringMethod = m;
                            break;
                        }
                    }
                }
                // Uses the first public toString found on the target, which may be the one
                // inherited from Object; the rule name is used only if none is found.
                return this.toStringMethod != null ? this.toStringMethod.invoke(this.target) : this.resolveName();
            }
            case "compareTo": {
                if (this.compareMethod == null) {
                    if (this.methods == null) {
                        this.methods = this.target.getClass().getMethods();
                    }
                    for (Method m : this.methods) {
                        if (m.getName().equals("compareTo")) {
                            this.compareMethod = m;
                            break;
                        }
                    }
                }
                Object otherObject = args[0];
                // Delegates to the target's own compareTo only when the other rule is also a
                // proxy. In that case it assumes the other handler is a RuleProxyHandler and
                // passes the two targets.
                if (this.compareMethod != null && Proxy.isProxyClass(otherObject.getClass())) {
                    RuleProxyHandler otherHandler = (RuleProxyHandler)Proxy.getInvocationHandler(otherObject);
                    return this.compareMethod.invoke(this.target, otherHandler.target);
                } else {
                    // Otherwise orders by priority, lower first, then by name. Priorities 1 and 2
                    // give -1; equal priorities with names "a" and "b" give "a".compareTo("b"),
                    // which is negative.
                    Rule otherRule = (Rule)otherObject;
                    int otherPriority = otherRule.getPriority();
                    int priority = this.resolvePriority();
                    int result;
                    if (priority < otherPriority) {
                        result = -1;
                    } else if (priority <= otherPriority) {
                        String otherName = otherRule.getName();
                        result = this.resolveName().compareTo(otherName);
                    } else {
                        result = 1;
                    }
                    return result;
                }
            }
            case "execute": {
                RuleContext context = (RuleContext)args[0];
                if (this.actionSet == null) {
                    this.actionSet = new TreeSet<>();
                    if (this.methods == null) {
                        this.methods = this.target.getClass().getMethods();
                    }
                    for (Method m : this.methods) {
                        if (m.isAnnotationPresent(Priority.class)) {
                            int order = m.getAnnotation(Priority.class).order();
                            PrioritizedMethod priorityMethod = new PrioritizedMethod(m, order);
                            this.actionSet.add(priorityMethod);
                        }
                    }
                }
                // Runs the actions in actionSet order. A missing fact throws NoSuchFactException
                // here rather than becoming false as in evaluate, and an exception inside an
                // action comes out as InvocationTargetException.
                for (PrioritizedMethod m : this.actionSet) {
                    Method action = m.method;
                    ArrayList<Object> actionArgs = RuleProxyHandler.resolveArgs(action, context);
                    action.invoke(this.target, actionArgs.toArray());
                }
                return null;
            }
            case "equals": {
                Object o = args[0];
                boolean equal = false;
                // Two rules are equal when priority, name and description all match, with the
                // descriptions compared null-safely. The other side's values come from its own
                // getters, so a plain Rule can equal a proxy.
                if (o instanceof Rule) {
                    Rule otherRule = (Rule) o;
                    int otherPriority = otherRule.getPriority();
                    if (this.resolvePriority() == otherPriority) {
                        String otherName = otherRule.getName();
                        if (this.resolveName().equals(otherName)) {
                            String otherDescription = otherRule.getDescription();
                            equal = Objects.equals(this.resolveDescription(), otherDescription);
                        }
                    }
                }
                return equal;
            }
            case "getName":
                return this.resolveName();
            case "hashCode": {
                int nameHash = this.resolveName().hashCode();
                int priority = this.resolvePriority();
                String description = this.resolveDescription();
                // Uses the same three values as equals, so equal rules hash alike. With a name
                // hash of 10, no description and priority 2, the result is (10 * 31 + 0) * 31 + 2
                // = 9612.
                return (nameHash * 31 + (description != null ? description.hashCode() : 0)) * 31 + priority;
            }
            case "evaluate": {
                RuleContext context = (RuleContext)args[0];
                if (this.evaluateMethod == null) {
                    if (this.methods == null) {
                        this.methods = this.target.getClass().getMethods();
                    }
                    for (Method m : this.methods) {
                        if (m.isAnnotationPresent(Condition.class)) {
                            this.evaluateMethod = m;
                            break;
                        }
                    }
                }
                // If the target has no @Condition method, evaluateMethod stays null and
                // resolveArgs throws NullPointerException, which this catch does not cover.
                try {
                    ArrayList<Object> conditionArgs = resolveArgs(this.evaluateMethod, context);
                    return this.evaluateMethod.invoke(this.target, conditionArgs.toArray());
                } catch (NoSuchFactException | IllegalArgumentException e) {
                    return Boolean.FALSE;
                }
            }
            case "getPriority":
                return this.resolvePriority();
            case "getDescription":
                return this.resolveDescription();
            default:
                return null;
        }
    }
}
