/*
 * Forwards a heartbeat broadcast to WD_Service with action code 55, copying the sender's app code
 * and its wait time in seconds, which default to 0 and 600 when absent.
 */
package com.dorsaro.gm_watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AppReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
	    try {
	    	int param_app = intent.getIntExtra("param_app", 0);
		   	int time_app = intent.getIntExtra("time_app", 600);
		   	Intent service = new Intent(context, WD_Service.class);
		   	service.putExtra("action_wd" , 55);
		   	service.putExtra("param_app" , param_app);
		   	service.putExtra("time_app" , time_app);
			context.startService(service);  		   
	    }catch (RuntimeException e) {}
    }
}
