/*
 * Keeps the watchdog's state in statics shared with the receivers and acts on each start.
 * Heartbeats (action 55) from AppReceiver record which app reported and may set a pause, while
 * alarm ticks from AlarmReceiver either count that pause down or count missed heartbeats. After
 * more than three ticks without a heartbeat it writes a start log, sends command 10 to the
 * monitored app, reboots through su and relaunches the app. Every start also runs analize_reboot,
 * which reboots during the 2 a.m. hour when the stored boot time is at least two hours old.
 */
package com.dorsaro.gm_watchdog;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class WD_Service extends Service 
{
	/**
	 * Ticks since the last heartbeat; a heartbeat resets it only when no pause is counting down.
	 */
	public static int missed_ticks=0;
	public static boolean alarm_on = false;
	public static boolean gmhd = false;
	public static boolean gmenergy = false;
	/**
	 * Minutes left in a pause set by app code 44; while positive, ticks count it down instead of
	 * counting missed heartbeats.
	 */
	public static int time_wait=0;
	/**
	 * Time in milliseconds of the last reboot, read from and written to
	 * WDScheduleReceiver.FILE_BOOT.
	 */
	static long boothour = 0;
	
	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        startService(new Intent(this, WD_Service.class));
    }
	
	/**
	 * The label checks gmenergy first, then gmhd, else stays the plain watchdog label.
	 */
	public static void start_tracer()
	{
		try
		{					
			File sdCard = Environment.getExternalStorageDirectory(); 
	  		File directory_starts = new File(sdCard.getAbsolutePath() + "/Watchdog_triggers");
	 		if (!directory_starts.exists()) {
	 			directory_starts.mkdirs();
	 		}
			SimpleDateFormat dateFormat_file = new SimpleDateFormat( "yyyyMMddHHmmss" );
			SimpleDateFormat dateFormat = new SimpleDateFormat( "MM/dd/yyyy HH:mm" );	
	 		String date = dateFormat_file.format(new Date());
	 		String app = "[Watchdog]";
	 		if(gmenergy)
	 		{app = "[GMHD Optimizer]";}
	 		else if(gmhd)
	 		{app = app + "[DorsaRoDH]";}
	 		String date_data = app + " started at: " + dateFormat.format(new Date());  	  
	  		// The name carries the time to the second, so each call writes a new file rather than
	  		// overwriting an old one.
	  		File startFile = new File(directory_starts, "Start_" + date + ".log");
	  		OutputStreamWriter fout = new OutputStreamWriter(new FileOutputStream(startFile));
	  		try {
	  			fout.write(date_data);
	  		} finally {
	  			fout.close();
	  		}
        }catch (IOException e)
		{ /*Error autorized*/ }
		catch (Exception e) { /*Error autorized*/ }
	}
	
	@Override
	 public void onStart(Intent intent, int startId) {	
		
		int action_wd = 0;
  	    int param_app = 0;
  	    int time_app = 600;
  	    // A null intent throws here and leaves the defaults 0, 0 and 600, so the start is handled
  	    // as a plain tick.
  	    try{
  	    	action_wd = intent.getIntExtra("action_wd", 0);
  	    	param_app = intent.getIntExtra("param_app", 0);
  	    	time_app = intent.getIntExtra("time_app", 600);
  	    }catch (RuntimeException e) {}		
  	    
  	    // Runs on every start, heartbeat or tick, so the nightly reboot check happens about once a
  	    // minute.
  	    analize_reboot();
  	    
  	    if(action_wd == 55){
  	    	if(time_wait<=0)
  			{missed_ticks = 0;}
  	    	if(param_app == 44){
  	    		gmhd = true;
  	    		// Integer division turns seconds into whole minutes: the default 600 gives a
  	    		// 10-minute pause, 90 gives 1.
  	    		time_wait = time_app/60;
  	    	}else if(param_app == 55){
  	    		gmhd = true;
  	    		time_wait = 0;
  	    	}
  	    	else if(param_app == 33){gmenergy = true;}
  	    	else {gmhd = true;}
  	    }
  	    else {
  	    	if(time_wait>0){			
				time_wait--;
				String frase = " minute";
				if(time_wait==1){frase = " minute";} else {frase = " minutes";}
				Toast.makeText(WD_Service.this,"We return to DorsaRoHD in " + time_wait + frase,Toast.LENGTH_LONG).show();					
				// When the pause ends, sends command 10 to the monitored app, waits one second and
				// brings its launch activity to the front.
				if(time_wait<=0){
					try								 
					{
					 	Intent intentx = new Intent();
					 	intentx.setAction("rey.example.testrey.COMMAND");
					 	intentx.putExtra("action_cmd", 10);
					 	sendBroadcast(intentx);
						Thread.sleep(1000);
						Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("rey.example.testrey");
						if(LaunchIntent != null){
							LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(LaunchIntent);
						}
					} 
					catch (InterruptedException e) {}
					time_wait=0;
				}		
  	    	}
  	    	else{
  	    		missed_ticks++;
  				// The fourth tick in a row without a heartbeat starts recovery, about four minutes
  				// at the one-minute alarm period; the count is reset first so it starts fresh if
  				// no reboot follows.
  				if (missed_ticks > 3){  	    	
		    		missed_ticks = 0;	
		    		start_tracer();		    		
		  			try {  		  				
		  				if(gmhd){Intent intentx = new Intent();
		  				 	intentx.setAction("rey.example.testrey.COMMAND");
		  				 	intentx.putExtra("action_cmd", 10);
		  				 	sendBroadcast(intentx);}
		  				else if(gmenergy){		  					 
		  					Intent intenty = new Intent();
		  					intenty.setAction("com.optimizer_gmhd.COMMAND");
		  					intenty.putExtra("action_cmd", 10);
		  					sendBroadcast(intenty);		  					
		  				}
		  			} catch (RuntimeException e) {}
		    		try {
		    			// Needs root; if su cannot be run, the exception is swallowed and the code
		    			// goes on to relaunch the app instead.
		    			Process proc = Runtime.getRuntime().exec(new String[] { "su", "-c", "reboot"});
				        proc.waitFor();
		    		}catch (Exception e) {}
		    		try {
		    			Thread.sleep(1000); 				
		    		} catch (InterruptedException e) {				
		    			e.printStackTrace();
		    		}
		    		
		    		// Reached only when the device did not reboot, so the monitored app is
		    		// restarted directly.
		    		try{
		    			if(gmhd){
		    				Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("rey.example.testrey");
		    				LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    				startActivity(LaunchIntent);
		    			}
		    			else if(gmenergy){
		    				Intent LaunchIntent = getPackageManager().getLaunchIntentForPackage("com.optimizer_gmhd");
		    				LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    				startActivity(LaunchIntent);
		    			}
		    		}catch (RuntimeException e) {}	
  				}
  			}
  	    }
	}
	
	/**
	 * Stores boothour as an 8-byte big-endian long, the same format read_boothour reads back.
	 */
	static void write_boothour(){
		try {		
			DataOutputStream arch = new DataOutputStream(new BufferedOutputStream(
					new FileOutputStream(WDScheduleReceiver.FILE_BOOT.toString())));
			try {
				arch.writeLong(boothour);				
			} catch(IOException e)
			{	} catch(Exception e) { /*Error Autorizado*/  }
			finally {
				arch.close();
			}
		} catch (FileNotFoundException e) {/*Error Autorizado*/	}
		catch (Exception e) { /*Error Autorizado*/ }
	}
	
	public static void analize_reboot(){
		try { 
			 long now = new Date().getTime();
	    	 Calendar cald = Calendar.getInstance();
	         int hour = cald.get(Calendar.HOUR_OF_DAY);
	         if(hour==2)
	         {  	        	
	         	// Example: a stored time from the previous night's 2:10 a.m. checked at 2:05 a.m.
	         	// gives about 23 hours, so it reboots; a time of 1:30 a.m. checked at 2:15 a.m.
	         	// gives 0 and nothing happens.
	         	long secs = (now-boothour)/1000;
	         	long hh = secs/3600;
	         	if(hh>=2){   	         		
	         		// Saving the new time before rebooting keeps the device from rebooting again
	         		// when it comes back up within the same 2 a.m. hour.
	         		boothour = now;
            		write_boothour();                		
                	Thread.sleep(1000); 
                	Process proc = Runtime.getRuntime().exec(new String[] { "su", "-c", "reboot"});
                	proc.waitFor();    	                	
	         	}
	         }	         	         		
		 } catch (IOException e) { 
	 		} catch (InterruptedException e) {
			} catch (ArrayIndexOutOfBoundsException e2) {
			} catch (IllegalArgumentException ex) {
	 		} catch (Exception e) {
			} 
	}
	
	
	/**
	 * Keeps the pid of the last running process whose name equals packagename ignoring case; when
	 * none matches, pid stays 0 and nothing is killed.
	 */
	public void killPackageProcesses(String packagename) {
		int pid = 0;
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> pids= am.getRunningAppProcesses();
		for (int i = 0; i < pids.size(); i++) {
			ActivityManager.RunningAppProcessInfo info = pids.get(i);
			if (info.processName.equalsIgnoreCase(packagename)){
				Toast.makeText(WD_Service.this,"Encontro el Pid",Toast.LENGTH_LONG).show();
				pid = info.pid;
			}
		}			
		// pid 0 would signal the caller's whole process group
		if (pid != 0) {
			android.os.Process.killProcess(pid);
		}
	}
}
