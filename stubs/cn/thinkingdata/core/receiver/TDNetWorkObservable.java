// Stand-in for the core library of the SDK's maker (not part of this project).
// Watches connectivity broadcasts and tells its observers when a connected network comes back.
package cn.thinkingdata.core.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.util.Log;

import cn.thinkingdata.core.utils.NetWorkUtils;

import java.util.concurrent.CopyOnWriteArrayList;

public final class TDNetWorkObservable {
    private static TDNetWorkObservable instance;

    private final Context context;
    private final CopyOnWriteArrayList<TDNetWorkObserver> observers = new CopyOnWriteArrayList<>();
    private boolean available;

    @SuppressWarnings("deprecation")
    private TDNetWorkObservable(Context context) {
        this.context = context;
        this.available = NetWorkUtils.isNetWorkAvailable(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                onConnectivityChanged();
            }
        };
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public static synchronized TDNetWorkObservable getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new TDNetWorkObservable(app != null ? app : context);
        }
        return instance;
    }

    /** Adds the observer (once); null is ignored. */
    public void addNetWorkObserver(TDNetWorkObserver observer) {
        if (observer != null) {
            observers.addIfAbsent(observer);
        }
    }

    private void onConnectivityChanged() {
        boolean now = NetWorkUtils.isNetWorkAvailable(context);
        boolean cameBack;
        synchronized (this) {
            cameBack = now && !available;
            available = now;
        }
        if (!cameBack) {
            return;
        }
        for (TDNetWorkObserver o : observers) {
            try {
                o.onNetworkAvailable();
            } catch (RuntimeException e) {
                Log.e("TDNetWorkObservable", "observer failed", e);
            }
        }
    }
}
