/*
 * Shows the main screen whose button, through setAlarm, does the same activation as
 * WDScheduleReceiver: it loads the stored boot time, marks the watchdog active, schedules the
 * one-minute repeating alarm to AlarmReceiver and then closes the screen. The button is disabled
 * when alarm_on is already set.
 */
package com.dorsaro.gm_watchdog;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.Button;

import java.util.Calendar;

public class WatchdogTask extends Activity {
	private static final long REPEAT_TIME = 1000 * 60;
	static Button button_activate;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);	
		
		button_activate = findViewById(R.id.button1);		
  		// alarm_on is a static flag, so it only reflects activations in the current process; once
  		// that process ends, the button is enabled again.
  		if(WD_Service.alarm_on){button_activate.setEnabled(false);}
	}
	
	public void setAlarm(View target)
	{
		try {
				WDScheduleReceiver.read_boothour();
				WD_Service.alarm_on = true;
			 	AlarmManager service = (AlarmManager) getSystemService(ALARM_SERVICE);
				Intent i = new Intent(this, AlarmReceiver.class);
				PendingIntent pending = PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.SECOND, 60);
				service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_TIME, pending);
				this.finish();
			} catch (RuntimeException e) {}
  	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

}
