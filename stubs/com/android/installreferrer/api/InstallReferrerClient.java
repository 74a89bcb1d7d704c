// Stand-in for the Play install-referrer client (the store service), which no registry here serves.
// It answers with the referrer that the caller's side sets, and SERVICE_UNAVAILABLE when none is set,
// or with the setup code that the caller's side sets.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

public class InstallReferrerClient {
    private static String storeReferrer;
    private static Integer storeResponse;

    // The caller's side (the store) sets the referrer the service answers with; null: no service.
    public static void setStoreReferrer(String referrer) {
        storeReferrer = referrer;
    }

    // The caller's side may make setup finish with another code; null: answer as above.
    public static void setStoreResponse(Integer code) {
        storeResponse = code;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(InstallReferrerStateListener listener) {
        int code = storeResponse != null ? storeResponse
                : storeReferrer != null ? InstallReferrerResponse.OK : InstallReferrerResponse.SERVICE_UNAVAILABLE;
        Log.d("InstallReferrerStub", "startConnection -> " + code);
        listener.onInstallReferrerSetupFinished(code);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        return new ReferrerDetails(storeReferrer);
    }

    public void endConnection() {
        Log.d("InstallReferrerStub", "endConnection");
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public static class InstallReferrerResponse {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
    }
}
