/*
 * Unchecked, so rule methods and their callers need not declare it.
 */
package cn.thinkingdata.strategy.rules.core;

/**
 * Thrown when a method parameter names a fact that the context does not hold.
 */
public class NoSuchFactException extends RuntimeException {
    public NoSuchFactException(String message) {
        super(message);
    }
}
