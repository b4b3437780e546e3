// Stand-in for the ads SDK's InitializationStatus (not served).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
