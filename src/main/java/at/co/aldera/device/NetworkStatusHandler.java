/*
 * Listens for connectivity broadcasts and turns the EXTRA_NO_CONNECTIVITY flag into MainActivity's
 * offline mode, counting each broadcast in callCtr.
 */
package at.co.aldera.device;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

// network status change receiver
// listen for network connectivity changes 
//
public class NetworkStatusHandler extends BroadcastReceiver {

    protected MainActivity activity;
    protected int			callCtr = 0;

    public NetworkStatusHandler ( MainActivity activity ) {
		this.activity = activity;
	}

	@Override
    public void onReceive (final Context context, final Intent intent) {
		
		boolean noConnectivity;

    	android.os.Bundle extras = intent.getExtras();

		Object ncif = extras.get(ConnectivityManager.EXTRA_NO_CONNECTIVITY);

		// A missing extra counts as connected, so offline mode is switched off.
		noConnectivity = ( ncif != null ) && (Boolean) ncif;

		activity.setOfflineMode(noConnectivity);
		
		callCtr++;
	}
}
