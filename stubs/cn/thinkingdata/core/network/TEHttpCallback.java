// Stand-in for the core library of the SDK's maker (not part of this project).
// Result of an enqueued HTTP call.
package cn.thinkingdata.core.network;

public interface TEHttpCallback {
    /** A 2xx answer. */
    void onSuccess(TDNetResponse response);

    /** A non-2xx answer (its status code and message), or -1 and the error's message when no answer came. */
    void onFailure(int code, String message);
}
