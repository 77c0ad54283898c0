package com.melderio.dale.rubbishkiller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.melderio.dale.rubbishkiller.util.BufferUtil;
import com.mobclick.android.MobclickAgent;

/**
 * Runs one cleanup pass with no layout of its own, reports the result in a toast and then closes
 * itself.
 */
public class ShortcutActivity extends Activity {
	private boolean isFreeing=false;
	private long deleteCount=0,deleteSize=0;
	
	private RefreshHandler refreshHandler;
	private static final int FREESTORAGECOMPLETED = 7;
	

	protected void onCreate(Bundle savedInstanceState) {
		// Created here on the main thread, so its messages are handled on the UI thread even when
		// the worker thread sends them.
		refreshHandler=new RefreshHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The worker thread needs its own Looper before anything on it creates a Handler
				// or a Toast; it is quit before loop(), so the loop returns and the thread ends.
				Looper.prepare();
				BufferUtil bufferUtil = new BufferUtil(ShortcutActivity.this);
				bufferUtil.clesarAllBuffer(refreshHandler);
				Looper.myLooper().quit();
				Looper.loop();
			}
		}).start();

		super.onCreate(savedInstanceState);
	}
	private void showToast(String text,int time){
		Toast.makeText(ShortcutActivity.this,text, time).show();
	}
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}

	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	class RefreshHandler extends Handler {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case FREESTORAGECOMPLETED:
				// msg.obj is the freed size, already formatted as text.
				showToast("清理完成,共为您清理了" + msg.obj, Toast.LENGTH_SHORT);
				finish();
				break;
			default:
				break;
			}
		}

		/**
		 * Removing pending messages of the same what first means only one delayed message of that
		 * kind is ever queued; calling it again restarts the delay.
		 */
		public void sleep(int what, long delayMillis) {
			removeMessages(what);
			Message msg = obtainMessage(what);
			this.sendMessageDelayed(msg, delayMillis);
		}
	}
}
