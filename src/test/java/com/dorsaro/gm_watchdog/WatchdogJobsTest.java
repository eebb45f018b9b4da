/*
 * Robolectric tests for the watchdog app: they drive the launcher activity, the boot and command
 * receivers and WD_Service, then inspect shadow state such as scheduled alarms, started services
 * and activities, broadcasts, toasts, killed processes and written files. WD_Service keeps its
 * state in static fields, so reset() puts them back before every test and each test sets only what
 * its case needs. Shell reboots are checked through the log file named by SU_STUB_LOG, which
 * suCalls() reads back.
 */
package com.dorsaro.gm_watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.widget.Button;
import android.widget.PopupMenu;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WatchdogJobsTest {
	private static final String WATCHED = "rey.example.testrey";
	/**
	 * Each su invocation is expected to append its arguments as a line here, so a reboot shows up
	 * as "-c reboot\n".
	 */
	private final File suLog = new File(System.getenv("SU_STUB_LOG"));
	private Application app;

	/**
	 * Static WD_Service fields outlive a test in the same JVM, so they must be cleared here.
	 * Setting boothour to now keeps the two-hours-since-boot condition of the nightly reboot
	 * unmet. Emptying WDDir removes FILE_BOOT, and deleting suLog makes suCalls() return "" until
	 * the code under test runs su.
	 */
	@Before
	public void reset() throws Exception {
		app = RuntimeEnvironment.getApplication();
		WD_Service.missed_ticks = 0;
		WD_Service.alarm_on = false;
		WD_Service.gmhd = false;
		WD_Service.gmenergy = false;
		WD_Service.time_wait = 0;
		WD_Service.boothour = System.currentTimeMillis();
		WDScheduleReceiver.WDDir.mkdirs();
		for (File f : WDScheduleReceiver.WDDir.listFiles()) {f.delete();}
		suLog.delete();
	}

	/**
	 * Runs onCreate and then one onStartCommand with the given intent, which may be null,
	 * synchronously on the test thread.
	 */
	private void startService(Intent intent) {
		Robolectric.buildService(WD_Service.class, intent).create().startCommand(0, 1);
	}

	/**
	 * Builds the same intent the fired alarm is shown to start: WD_Service with action_wd 33.
	 */
	private Intent tick() {
		return new Intent(app, WD_Service.class).putExtra("action_wd", 33);
	}

	/**
	 * Registers a launcher activity for WATCHED, so the service can resolve a launch intent for
	 * the watched package.
	 */
	private void installWatched() {
		ComponentName main = new ComponentName(WATCHED, WATCHED + ".Main");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
	}

	/**
	 * The first trigger must fall within (55 s, 60 s] of the current time; the lower bound leaves
	 * slack for time spent between scheduling and this check.
	 */
	private void assertAlarmSet() {
		ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
		assertEquals(60000, alarm.getIntervalMs());
		long inMs = alarm.getTriggerAtMs() - System.currentTimeMillis();
		assertTrue(inMs > 55000 && inMs <= 60000);
		assertEquals(AlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		assertTrue(WD_Service.alarm_on);
	}

	/**
	 * Returns the most recent broadcast with this action, because later matches overwrite earlier
	 * ones, or null if none was sent.
	 */
	private Intent lastBroadcast(String action) {
		Intent found = null;
		for (Intent i : shadowOf(app).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {found = i;}
		}
		return found;
	}

	private String suCalls() throws Exception {
		return suLog.exists() ? new String(Files.readAllBytes(suLog.toPath())) : "";
	}

	@Test
	public void launcherShowsButtonDisabledWhileActiveAndSettingsMenu() {
		WatchdogTask screen = Robolectric.buildActivity(WatchdogTask.class).setup().get();
		Button button = screen.findViewById(R.id.button1);
		assertTrue(button.isEnabled());
		Menu menu = new PopupMenu(screen, button).getMenu();
		assertTrue(screen.onCreateOptionsMenu(menu));
		assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());

		// A second activity is built after the flag change, because the button state is read only
		// when the screen is created.
		WD_Service.alarm_on = true;
		screen = Robolectric.buildActivity(WatchdogTask.class).setup().get();
		assertFalse(screen.findViewById(R.id.button1).isEnabled());
	}

	@Test
	public void activateReadsBootTimeSetsAlarmAndCloses() throws Exception {
		// FILE_BOOT holds a single long written with DataOutputStream. Activation must read back
		// exactly 12345 into boothour.
		DataOutputStream out = new DataOutputStream(new FileOutputStream(WDScheduleReceiver.FILE_BOOT));
		out.writeLong(12345L);
		out.close();
		ActivityController<WatchdogTask> controller = Robolectric.buildActivity(WatchdogTask.class).setup();
		controller.get().findViewById(R.id.button1).performClick();
		assertAlarmSet();
		assertEquals(12345L, WD_Service.boothour);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void bootCompletedActivatesWithToast() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertAlarmSet();
		assertEquals("WatchDog is Active ...", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void firedAlarmStartsServiceWithTick() throws Exception {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Sends the alarm's PendingIntent directly. Idling the looper then lets AlarmReceiver
		// start the service.
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(WD_Service.class.getName(), started.getComponent().getClassName());
		assertEquals(33, started.getIntExtra("action_wd", 0));
	}

	@Test
	public void heartbeatStartsServiceAndChoosesWatchedApp() {
		// The command receiver forwards param_app and time_app unchanged but sets action_wd to 55.
		app.sendBroadcast(new Intent("com.dorsaro.gm_watchdog.COMMAND").putExtra("param_app", 44).putExtra("time_app", 180));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(55, started.getIntExtra("action_wd", 0));
		assertEquals(44, started.getIntExtra("param_app", 0));
		assertEquals(180, started.getIntExtra("time_app", 0));

		// A prior missed-tick count of 2 must drop to 0 and a time_app of 180 must yield time_wait
		// 3 when param 44 selects the watched app.
		WD_Service.missed_ticks = 2;
		startService(started);
		assertTrue(WD_Service.gmhd);
		assertEquals(3, WD_Service.time_wait);
		assertEquals(0, WD_Service.missed_ticks);

		// while a countdown runs the missed-tick count stays; param 55 ends the countdown
		WD_Service.missed_ticks = 2;
		startService(new Intent(started).putExtra("param_app", 55));
		assertEquals(2, WD_Service.missed_ticks);
		assertEquals(0, WD_Service.time_wait);

		// Param 33 selects the other mode (gmenergy) and leaves gmhd false; any other value, such
		// as 7, falls back to gmhd.
		WD_Service.gmhd = false;
		startService(new Intent(started).putExtra("param_app", 33));
		assertTrue(WD_Service.gmenergy);
		assertFalse(WD_Service.gmhd);

		startService(new Intent(started).putExtra("param_app", 7));
		assertTrue(WD_Service.gmhd);
	}

	@Test
	public void countdownTicksWithToastAndReturnsToWatchedApp() {
		installWatched();
		// With time_wait 2, the first tick counts down to 1 and only shows a toast. The second
		// reaches 0, sends action_cmd 10 to WATCHED's COMMAND action and starts its launcher
		// activity.
		WD_Service.time_wait = 2;
		startService(tick());
		assertEquals("We return to DorsaRoHD in 1 minute", ShadowToast.getTextOfLatestToast());
		assertNull(lastBroadcast(WATCHED + ".COMMAND"));

		startService(tick());
		assertEquals("We return to DorsaRoHD in 0 minutes", ShadowToast.getTextOfLatestToast());
		assertEquals(10, lastBroadcast(WATCHED + ".COMMAND").getIntExtra("action_cmd", 0));
		assertEquals(WATCHED, shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
	}

	@Test
	public void fourthMissedTickLogsBroadcastsRebootsAndLaunches() throws Exception {
		installWatched();
		WD_Service.gmhd = true;
		File traces = new File(Environment.getExternalStorageDirectory(), "Watchdog_triggers");
		// Ticks 1 to 3 must leave no trace file, no broadcast and no su call, so the fourth
		// consecutive missed tick is the threshold.
		for (int i = 0; i < 3; i++) {startService(tick());}
		assertFalse(traces.exists() && traces.list().length > 0);
		assertNull(lastBroadcast(WATCHED + ".COMMAND"));
		assertEquals("", suCalls());

		startService(tick());
		File[] logs = traces.listFiles();
		assertEquals(1, logs.length);
		String name = logs[0].getName();
		assertTrue(name, name.matches("Start_\\d{14}\\.log"));
		SimpleDateFormat stamp = new SimpleDateFormat("yyyyMMddHHmmss");
		stamp.setLenient(false);
		// Characters 6 to 20 are the 14 digits after "Start_". Non-lenient parsing rejects
		// out-of-range fields, and the stamp must lie within a minute of now.
		long written = stamp.parse(name.substring(6, 20)).getTime();
		assertTrue(name, Math.abs(System.currentTimeMillis() - written) < 60000);
		String text = new String(Files.readAllBytes(logs[0].toPath()));
		assertTrue(text, text.matches("\\[Watchdog\\]\\[DorsaRoDH\\] started at: \\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d"));
		assertEquals(10, lastBroadcast(WATCHED + ".COMMAND").getIntExtra("action_cmd", 0));
		assertEquals("-c reboot\n", suCalls());
		Intent launched = shadowOf(app).getNextStartedActivity();
		assertEquals(WATCHED, launched.getComponent().getPackageName());
		assertTrue((launched.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertEquals(0, WD_Service.missed_ticks);
	}

	@Test
	public void nightlyRebootOnlyTwoHoursAfterBootInTheTwoOClockHour() throws Exception {
		TimeZone saved = TimeZone.getDefault();
		long now = System.currentTimeMillis();
		long day = 24 * 3600000L;
		// Picks a zone offset in the range ±12 h that makes local time exactly 02:30. For example,
		// with now % day at 10:00 UTC (36,000,000 ms): 9,000,000 − 36,000,000 + 43,200,000 =
		// 16,200,000, and subtracting 43,200,000 gives −27,000,000 ms (−7:30), so the local time
		// is 02:30. Half past leaves 30 minutes either way before the hour changes during the
		// test.
		long offset = Math.floorMod(2 * 3600000L + 1800000L - now % day + day / 2, day) - day / 2;
		try {
			TimeZone.setDefault(new java.util.SimpleTimeZone((int) offset, "half past two"));
			// One hour after boot, the tick is only counted: there is no FILE_BOOT record and no
			// reboot.
			WD_Service.boothour = now - 3600000L;
			startService(null);
			assertEquals(1, WD_Service.missed_ticks);
			assertFalse(WDScheduleReceiver.FILE_BOOT.exists());
			assertEquals("", suCalls());

			// At two hours after boot, the service records the current time in FILE_BOOT and then
			// reboots through su.
			WD_Service.boothour = now - 2 * 3600000L;
			startService(null);
			DataInputStream in = new DataInputStream(new FileInputStream(WDScheduleReceiver.FILE_BOOT));
			long recorded = in.readLong();
			in.close();
			assertTrue(recorded >= now);
			assertEquals("-c reboot\n", suCalls());
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void destroyedServiceStartsItselfAgain() {
		// onDestroy must start WD_Service again, which keeps the watchdog running after it is
		// destroyed.
		Robolectric.buildService(WD_Service.class).create().destroy();
		assertEquals(WD_Service.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void killPackageProcessesKillsOnlyAMatch() {
		ActivityManager.RunningAppProcessInfo watched = new ActivityManager.RunningAppProcessInfo(WATCHED, 4242, null);
		List<ActivityManager.RunningAppProcessInfo> running = Arrays.asList(
				new ActivityManager.RunningAppProcessInfo("other.app", 4141, null), watched);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(running);
		WD_Service service = Robolectric.buildService(WD_Service.class).create().get();
		// A name that matches no running process kills nothing and shows no toast. A match kills
		// only that pid, 4242 here, and shows the toast.
		service.killPackageProcesses("com.nothing.running");
		assertFalse(ShadowProcess.wasKilled(4141) || ShadowProcess.wasKilled(4242));
		assertNull(ShadowToast.getLatestToast());

		service.killPackageProcesses(WATCHED);
		assertTrue(ShadowProcess.wasKilled(4242));
		assertFalse(ShadowProcess.wasKilled(4141));
		assertEquals("Encontro el Pid", ShadowToast.getTextOfLatestToast());
	}
}
