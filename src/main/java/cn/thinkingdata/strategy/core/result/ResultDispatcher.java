/*
 * Shared holder of the trigger listeners and of a Handler for posting their deliveries to the main
 * thread.
 */
package cn.thinkingdata.strategy.core.result;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Holds the trigger listener (TDStrategy.setTriggerListener keeps the latest) and delivers results
 * on the main thread.
 */
public final class ResultDispatcher {
    /**
     * volatile makes a newly set instance visible to all threads.
     */
    public static volatile ResultDispatcher instance;
    public final ArrayList<TDStrategyResultListener> listeners = new ArrayList<>();
    /**
     * Bound to the main looper, so work posted through it runs on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
}
