// Stand-in for Google Play services' Api (play-services-base is not served): only the type that Braintree's
// BraintreeFragment names when it links (Wallet.API for Google Pay, which this app does not use).
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface HasOptions extends ApiOptions {
        }
    }
}
