// Stand-in for Play services' ConnectionResult (com.google.android.gms.common.ConnectionResult);
// the stand-in GoogleApiClient never fails to connect, so none is ever made.
package com.google.android.gms.common;

public final class ConnectionResult {

    private ConnectionResult() {
    }
}
