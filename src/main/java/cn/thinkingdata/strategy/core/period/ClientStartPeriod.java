/*
 * Gives a window from when this app process started until the span's end, so only what happened in
 * the current process run counts.
 */
package cn.thinkingdata.strategy.core.period;

import android.os.Process;
import android.os.SystemClock;
import android.util.Pair;

import cn.thinkingdata.strategy.utils.Clock;

/**
 * The window since this client (the app process) started, up to the span's end. The start is
 * Process.getStartElapsedRealtime moved onto the clock by the elapsed time since then.
 */
public final class ClientStartPeriod extends Period {
  public ClientStartPeriod(PeriodParams params) {
    super(params);
  }

  @Override
  public Pair<Long, Long> getRange() {
    // The process start time is read on the elapsed-realtime clock and moved onto Clock's time.
    // For example, a process that started 60 s ago gives Clock.now() minus 60000.
    long clientStart = Clock.now() - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime());
    // The window never starts before the span.
    return new Pair<>(Math.max(startTime, clientStart), endTime);
  }
}
