// Stand-in for Google Play services' GoogleApiClient (play-services-base is not served): the client that Braintree's
// BraintreeFragment builds for Google Pay, which this app does not use; it never connects.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
    }

    public interface OnConnectionFailedListener {
    }

    public void connect() {
    }

    public void disconnect() {
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isConnecting() {
        return false;
    }

    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }
}
