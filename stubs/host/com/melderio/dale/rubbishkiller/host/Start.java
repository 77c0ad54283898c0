// The start: opens MainActivity in its host, Robolectric, as a phone's launcher does, lets the
// startup scans finish and prints what the screen shows. Run it with the README's start command.
package com.melderio.dale.rubbishkiller.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final int[] PROGRESS = { R.id.progressbar_cleanall_all, R.id.progressbar_buffer,
			R.id.progressbar_package, R.id.progressbar_message, R.id.progressbar_contact };

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Phone.setUp();
		samplePhoneData();
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		waitForScans(activity);

		System.out.println("== " + text(activity, R.id.tv_title_app) + " ==");
		print(activity, "总览", R.id.tv_phonesize_all, R.id.tv_usedsize_all, R.id.tv_unusedsize_all,
				R.id.tv_rubbishsize_all, R.id.tv_cleanall_button);
		print(activity, "缓存", R.id.tv_count_buffer, R.id.tv_size_buffer, R.id.tv_tip_buffer);
		print(activity, "安装包", R.id.tv_count_package, R.id.tv_size_package, R.id.tv_tip_package);
		print(activity, "短信", R.id.tv_count_message, R.id.tv_tip_message);
		print(activity, "通话记录", R.id.tv_count_contact, R.id.tv_tip_contact);
	}

	/** A few messages and calls, as a phone holds them, so that those tabs have rows. */
	private static void samplePhoneData() {
		PhoneProvider.register();
		PhoneProvider.contact("张三", "13800000001", null);
		long now = System.currentTimeMillis();
		PhoneProvider.sms("13800000001", "晚上一起吃饭？", now - 180000, 1);
		PhoneProvider.sms("13800000001", "好的", now - 120000, 2);
		PhoneProvider.sms("10086", "您的话费余额为 12.5 元", now - 60000, 1);
		PhoneProvider.call("13800000001", null, now - 10800000, 0, CallLog.Calls.INCOMING_TYPE);
		PhoneProvider.call("10086", null, now - 7200000, 30, CallLog.Calls.OUTGOING_TYPE);
		PhoneProvider.call("13800000001", null, now - 3600000, 60, CallLog.Calls.MISSED_TYPE);
	}

	/** Runs the main looper, and gives the workers time, until every scan's progress bar is gone. */
	public static void waitForScans(final Activity activity) throws InterruptedException {
		idleUntil(new BooleanSupplier() {
			@Override
			public boolean getAsBoolean() {
				for (int id : PROGRESS) {
					if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
						return false;
					}
				}
				return true;
			}
		});
	}

	/** Runs the main looper, giving worker threads time, until done holds; 20 s at most. */
	public static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(10);
		}
	}

	private static void print(Activity activity, String tab, int... ids) {
		StringBuilder line = new StringBuilder("[" + tab + "]");
		for (int id : ids) {
			View view = activity.findViewById(id);
			if (view.getVisibility() == View.VISIBLE) {
				line.append("  ").append(text(activity, id));
			}
		}
		System.out.println(line);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
