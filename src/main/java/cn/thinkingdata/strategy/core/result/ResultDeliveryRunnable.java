/*
 * Wraps one listener call with its result so that it can be posted as a Runnable.
 */
package cn.thinkingdata.strategy.core.result;

/**
 * Hands one result to one listener; posted to the dispatcher's main-thread handler.
 */
public final class ResultDeliveryRunnable implements Runnable {
    private final TDStrategyResultListener listener;
    private final TDStrategyResult result;

    public ResultDeliveryRunnable(TDStrategyResultListener listener, TDStrategyResult result) {
        this.listener = listener;
        this.result = result;
    }

    @Override
    public void run() {
        // The listener runs on whatever thread runs this Runnable.
        listener.onTriggerResult(result);
    }
}
