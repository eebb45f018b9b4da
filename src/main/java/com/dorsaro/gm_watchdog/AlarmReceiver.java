/*
 * Turns each repeating alarm broadcast into a start of WD_Service with action code 33, which the
 * service treats as a plain tick rather than as a heartbeat.
 */
package com.dorsaro.gm_watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {

        public void onReceive(Context context, Intent intent) {
                try {           
                	Intent service = new Intent(context, WD_Service.class);
            		service.putExtra("action_wd" , 33);
        			intent.putExtra("param_app" , 11);
        			context.startService(service);  
                }catch (RuntimeException e) {}			     
        }
    }
