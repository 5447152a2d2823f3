// Stand-in for Google Play services (not served in a usable version): a phone without them.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

/** A client that never connects: connect() reports the failure on the main thread. */
public final class GoogleApiClient {
    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    private final Builder builder;

    private GoogleApiClient(Builder builder) {
        this.builder = builder;
    }

    public void connect() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (OnConnectionFailedListener listener : builder.listeners) {
                    listener.onConnectionFailed(new ConnectionResult("Google Play services are not installed on this device."));
                }
            }
        });
    }

    public void disconnect() {
    }

    public static final class Builder {
        private final java.util.List<OnConnectionFailedListener> listeners = new java.util.ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            listeners.add(listener);
            return this;
        }

        public Builder addApi(Object api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }
}
