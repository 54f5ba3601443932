/*
 * Drives MainActivity's offline mode from default-network events: onAvailable switches it off,
 * while onLost and onUnavailable switch it on. MainActivity registers this callback in onResume
 * and unregisters it in onPause, and each event re-runs updateGUI through setOfflineMode.
 */
package at.co.aldera.device;

import android.net.ConnectivityManager;
import android.net.Network;
import android.util.Log;

// network status change receiver
// listen for network connectivity changes
//
public class PropsNetworkCallback extends ConnectivityManager.NetworkCallback{

    protected MainActivity activity;
    protected int			callCtr = 0;

    public PropsNetworkCallback ( MainActivity activity ) {
        this.activity = activity;
    }

    @Override
    public void onAvailable(Network network) {
        Log.d("PropsNetworkCallback", "network available");
        activity.setOfflineMode( false );
    }

    @Override
    public void onLost(Network network) {
        Log.d("PropsNetworkCallback", "network lost");
        activity.setOfflineMode( true );
    }

    @Override
    public void onUnavailable() {
        Log.d("PropsNetworkCallback", "network not available");
        activity.setOfflineMode( true );
    }
}
