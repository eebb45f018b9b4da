/*
 * On its broadcast, loads the last stored reboot time into WD_Service's shared static state, marks
 * the watchdog active and schedules the repeating alarm that drives AlarmReceiver about once a
 * minute, first firing 60 seconds out. WatchdogTask calls read_boothour before scheduling the same
 * alarm, and FILE_BOOT is the file WD_Service.write_boothour writes.
 */
package com.dorsaro.gm_watchdog;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;

public class WDScheduleReceiver extends BroadcastReceiver
{
	private static final long REPEAT_TIME = 1000 * 60;
	public static File WDDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Watchdog_triggers");
	public static final File FILE_BOOT = new File(WDDir, "lastboot.dat");
	 
	@Override
	public void onReceive(Context context, Intent intent) {
	    try {
	    	read_boothour();
	    	WD_Service.alarm_on = true;
			Toast.makeText(context,"WatchDog is Active ...",Toast.LENGTH_LONG).show();  
			
			AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, AlarmReceiver.class);
			// FLAG_CANCEL_CURRENT cancels any earlier pending intent with request code 0 before
			// creating this one, so activating again here or from WatchdogTask starts from a fresh
			// pending intent.
			PendingIntent pending = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
			Calendar cal = Calendar.getInstance();
			cal.add(Calendar.SECOND, 60);
			service.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), REPEAT_TIME, pending);
			
	    }catch (RuntimeException e) {}
	}
	
	public static void read_boothour(){
	    // Defaults to now, so a missing or unreadable file counts the watchdog's start as the last
	    // reboot, and analize_reboot then needs two more hours to pass.
	    WD_Service.boothour = Calendar.getInstance().getTimeInMillis();
		
		try {			
			if (!WDDir.exists()) {
				WDDir.mkdirs();
			}
			if (FILE_BOOT.exists()) {
				DataInputStream arch = new DataInputStream(new BufferedInputStream(
						new FileInputStream(FILE_BOOT.toString())));
				try {
					WD_Service.boothour = arch.readLong();					
				} catch(IOException e)
				{   } catch(Exception e) { }
				finally {
					arch.close();
				}
			} 
		} catch(IllegalArgumentException e) { 
				   
		} catch (FileNotFoundException e) {} 
		catch (Exception e) {}
		
	}

}
