// Stand-in for Google Play services' Wallet (play-services-wallet is not served): the API key and options that
// Braintree's BraintreeFragment builds for Google Pay, which this app does not use.
package com.google.android.gms.wallet;

import com.google.android.gms.common.api.Api;

public final class Wallet {
    public static final Api<WalletOptions> API = new Api<>();

    public static final class WalletOptions implements Api.ApiOptions.HasOptions {

        public static final class Builder {
            public Builder setEnvironment(int environment) {
                return this;
            }

            public Builder setTheme(int theme) {
                return this;
            }

            public WalletOptions build() {
                return new WalletOptions();
            }
        }
    }
}
