/*
 * Callback for fired tasks.
 */
package cn.thinkingdata.strategy.core.result;

/**
 * Receives a fired task, on the main thread.
 */
public interface TDStrategyResultListener {
    void onTriggerResult(TDStrategyResult result);
}
