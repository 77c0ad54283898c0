/*
 * Shows the text messages of one conversation, passed in as a serialized MessageInfo, and lets the
 * user delete the selected messages or all of them. onCreate reads the extras, then posts
 * GETMESSAGEDETAILBEGIN through RefreshHandler, which loads the messages on a worker thread and
 * adds them to the list on the UI thread before GETMESSAGEDETAILCOMPLETED refreshes the adapter
 * and count. A delete runs on a worker after a confirm dialog, removes the selected rows on the UI
 * thread and reports through DELETELOGCOMPLETED, which lowers totalCount. Leaving by the back key
 * or the back area hands index and totalCount back to the caller through setResult.
 */
package com.melderio.dale.rubbishkiller;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.dale.rubbishkiller.adapter.MessageDetailsAdapter;
import com.melderio.dale.rubbishkiller.domain.MessageInfo;
import com.melderio.dale.rubbishkiller.service.ImageManager;
import com.melderio.dale.rubbishkiller.util.MessageDetailsUtil;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class MessageDetailActivity extends Activity implements ImageManager.ImageDownloaderCallback{
	
	/**
	 * Every step of loading and deleting is posted through this handler; onCreate creates it, and
	 * onResume recreates it if it is null.
	 */
	RefreshHandler handler;
	
	private ImageView imgBack;
	private LinearLayout layoutBack;
	private ImageView imgPhoto;
	private TextView tvName;
	private TextView tvNumber;
	private TextView tvCount;
	private ListView listView;
	private Button buttonLeft;
	private Button buttonRight;
	private ProgressBar progressbar;
	private ProgressDialog progressDialog;
	private TextView tvTip;
	private CheckBox cb;
	
	private ImageManager imageManager;
	
	private MessageInfo messageInfo;
	private List<MessageInfo> messageInfos = new ArrayList<MessageInfo>();
	private MessageDetailsAdapter adapter;
	/**
	 * Set to the list size once loading finishes, then lowered by each delete's reported count; it
	 * is sent back to the caller as "count".
	 */
	private int totalCount = 0;
	/**
	 * Kept by hand beside each row's selected flag: the checkbox sets it to the full size or 0,
	 * and a row tap adds or subtracts 1.
	 */
	private int selectedCount = 0;
	
	/**
	 * Read from the extras and returned unchanged in exitAndResult.
	 */
	private int index = 0;
	
	/**
	 * The what codes that RefreshHandler switches on.
	 */
	public static final int GETMESSAGEDETAILBEGIN = 0;
	public static final int GETMESSAGEDETAILCOMPLETED = 1;
	public static final int DELETELOGCOMPLETED = 2;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_detail_message);
		
		Bundle bundle = getIntent().getExtras();
		if(bundle!=null){
			messageInfo = (MessageInfo) bundle.getSerializable("MessageInfo");
			index = bundle.getInt("index");
			if(messageInfo == null) finish();
		}else {
			finish();
		}
		
		// The handler must exist before initAllDatas, which posts the first load through it.
		handler = new RefreshHandler();
		// The views have to be found first, because initAllDatas and initViewsListener use them.
		getAllViews();
		initAllDatas();
		initViewsListener();	
	}
	
	private void getAllViews(){
		layoutBack = (LinearLayout) findViewById(R.id.layout_back);
		imgBack = (ImageView) findViewById(R.id.img_back);
		imgPhoto = (ImageView) findViewById(R.id.img_photo);
		tvName = (TextView) findViewById(R.id.tv_name);
		tvNumber = (TextView) findViewById(R.id.tv_number);
		tvCount = (TextView) findViewById(R.id.tv_count);
		listView = (ListView) findViewById(R.id.listview_detail);
		buttonLeft = (Button) findViewById(R.id.button_left_detail);
		buttonRight = (Button) findViewById(R.id.button_right_detail);
		progressbar = (ProgressBar) findViewById(R.id.progressbar_detail);
		tvTip = (TextView) findViewById(R.id.tv_tip_detail);
		cb = (CheckBox) findViewById(R.id.checkbox_detail);
	}
	
	private void initAllDatas(){
		if(messageInfo!=null){
			tvName.setText(""+messageInfo.getName());
			tvNumber.setText(""+messageInfo.getAddress());
			
			imageManager = new ImageManager(this, 2);
	    	// The cache is keyed by the phone address; on a miss the default image shows until
	    	// imageSearchComplected delivers a found bitmap.
	    	Bitmap bitmap = imageManager.getBitmapFromCache(messageInfo.getAddress());
	    	if(bitmap!=null){
	    		imgPhoto.setImageBitmap(bitmap);
	    	}else {
	    		imgPhoto.setImageResource(R.drawable.img_photo_default);
	    		imageManager.searchImage(messageInfo.getAddress(), MessageDetailActivity.this);
			}
		}
		
		// The load is not run inline: it starts 20 ms later, when the handler runs
		// doGetDetailInfo.
		handler.sleep(GETMESSAGEDETAILBEGIN, 20);
	}
	
	private void initViewsListener(){
		layoutBack.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// The back image only swaps on press and release; returning false lets the same
				// touch still fire the click listener below.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					imgBack.setBackgroundResource(R.drawable.img_back_selected);
				}else if(event.getAction()==MotionEvent.ACTION_UP){
					imgBack.setBackgroundResource(R.drawable.img_back_unselected);
				}
				return false;
			}
		});
		
		layoutBack.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exitAndResult();
			}
		});
		
		cb.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Runs again when DELETELOGCOMPLETED unchecks a checked box, which clears every
				// remaining flag and resets the count to 0.
				for(int i=0;messageInfos!=null && i < messageInfos.size();i++){
					messageInfos.get(i).setSelected(isChecked);
				}
				adapter.notifyDataSetChanged();
				if(isChecked){
					selectedCount = messageInfos.size();
				}else {
					selectedCount = 0;
				}
			}
		});
		
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row is toggled first, then the count follows its new state; with 2 selected,
				// tapping an unselected row makes it 3.
				messageInfos.get(position).setSelected(!messageInfos.get(position).isSelected());
				adapter.notifyDataSetChanged();
				if(messageInfos.get(position).isSelected()){
					selectedCount++;
				}else {
					selectedCount--;
				}
			}
		});
		
		buttonLeft.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Deleting the selection needs at least one selected row, while the right button
				// asks to delete everything with no check.
				if(selectedCount > 0){
					showConfirmDialog(0);
				}else {
					showToast("未选中任何记录", Toast.LENGTH_SHORT);
				}
			}
		});
		
		buttonRight.setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showConfirmDialog(1);
			}
		});
	}
	
	
	/**
	 * A fresh list and adapter are built on every load, so each load fills a list that no older
	 * adapter still holds.
	 */
	private void doGetDetailInfo(){
		messageInfos = new ArrayList<MessageInfo>();
		adapter = new MessageDetailsAdapter(this, messageInfos);
		listView.setAdapter(adapter);
		
		// The spinner and tip stay visible until GETMESSAGEDETAILCOMPLETED hides them.
		progressbar.setVisibility(View.VISIBLE);
		tvTip.setVisibility(View.VISIBLE);
		tvCount.setText("数量：0");
		tvTip.setText("加载中，请稍候...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				MessageDetailsUtil detailsUtils = new MessageDetailsUtil(MessageDetailActivity.this);
				// The query runs off the UI thread; a null result just adds no rows, because the
				// loop below checks for it.
				final List<MessageInfo> temp = detailsUtils.getMessagesByThreadId(messageInfo.getThreadId());
				// The adapter already holds the list, so it is filled on the UI thread, which is then
				// told to refresh through the COMPLETED message.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for(int i=0;temp!=null && i<temp.size();i++){
							messageInfos.add(temp.get(i));
						}
						// A zero delay still queues the message, so the refresh runs after this
						// runnable returns.
						handler.sleep(GETMESSAGEDETAILCOMPLETED, 0);
					}
				});
			}
		}).start();
	}
	
	private void showToast(String str,int length){
		Toast.makeText(this, str, length).show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed so the result is always set before the activity finishes.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exitAndResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	protected void onResume() {
		// The handler is recreated here if it is null, so posts after a resume always have one.
		if(handler==null)handler = new RefreshHandler();
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	@Override
	public void imageLoaded(Bitmap bitmap, String imageUrl, int itemid) {
	}

	@Override
	public void imageUpdateProgress(String progress,int itemid) {
	}

	@Override
	public void imageSearchComplected(Bitmap bitmap,String number) {
		// Only a found bitmap replaces the default image; a null result leaves it as it is.
		if(bitmap!=null){
			imgPhoto.setImageBitmap(bitmap);
		}
	}
	
	
	/**
	 * Type 0 deletes the selected messages and any other value deletes the whole conversation; the
	 * dialog uses a custom layout with its middle button hidden.
	 */
	private void showConfirmDialog(final int type){
		String title = "温馨提示";
		String content;
		if(type==0){
			content = "确定要删除所有选中的短信吗？";
		}else {
			content = "确定要删除该联系人所有的短信吗？";
		}
		
		View view = LayoutInflater.from(this).inflate(R.layout.dialog, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title_dialog);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content_dialog);
		Button buttonLeft = (Button) view.findViewById(R.id.button_left_dialog);
		Button buttonMiddle = (Button) view.findViewById(R.id.button_middle_dialog);
		Button buttonRight = (Button) view.findViewById(R.id.button_right_dialog);
		final Dialog dialog = new Dialog(MessageDetailActivity.this, R.style.dialog);
		
		buttonMiddle.setVisibility(View.GONE);
		
		dialog.setContentView(view);
		dialog.show();
		dialog.setCancelable(true);
		
		tvTitle.setText(""+title);
		tvContent.setText(""+content);
		
		
		buttonLeft.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// The progress dialog stays up until DELETELOGCOMPLETED dismisses it.
				progressDialog = ProgressDialog.show(MessageDetailActivity.this, null,"正在处理，请稍候...");
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						// This worker gets its own Looper because code running here, such as a
						// Toast inside the util, needs one; it is quit before Looper.loop(), so
						// the loop returns and the thread ends.
						Looper.prepare();
						// The handler reads counts[0] as the number of messages cleared; both
						// values are cut from long to int when put into the message.
						final long[] counts;
						if(type==0){
							MessageDetailsUtil detailsUtil = new MessageDetailsUtil(MessageDetailActivity.this);
							counts = detailsUtil.freeDetailsMessage(messageInfos);
						}else {
							MessageDetailsUtil detailsUtil = new MessageDetailsUtil(MessageDetailActivity.this);
							counts = detailsUtil.freeAllDetailsMessage(messageInfos, messageInfo.getThreadId());
						}
						// The adapter holds the list, so the rows are removed on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(messageInfos != null){
									// Walking backwards keeps removals from shifting rows not yet
									// checked; with rows 0 and 2 selected in a list of 3, row 2
									// goes first and row 0 keeps its place.
									for(int i = messageInfos.size() - 1; i >= 0; i--){
										if(messageInfos.get(i).isSelected()){
											messageInfos.remove(i);
										}
									}
								}
								Message msg = new Message();
								msg.arg1 = (int) counts[0];
								msg.arg2 = (int) counts[1];
								msg.what = DELETELOGCOMPLETED;
								handler.sendMessage(msg);
							}
						});
						// quit() comes before loop(), so loop() returns at once and the thread can
						// end.
						Looper.myLooper().quit();
						Looper.loop();
					}
				}).start();
			};
		});
		
		buttonRight.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			};
		});
	}
	
	/**
	 * The caller gets the original index and the current totalCount as the RESULT_OK data.
	 */
	private void exitAndResult(){
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		intent.setClass(MessageDetailActivity.this, MainActivity.class);
		bundle.putInt("index", index);
		bundle.putInt("count", totalCount);
		intent.putExtras(bundle);
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Handler类
	 * 
	 */
	class RefreshHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GETMESSAGEDETAILBEGIN:{
					doGetDetailInfo();
					break;
				}
				// totalCount is set only when rows were loaded; an empty result leaves it as it
				// was, 0 on the first load, and shows the no-data tip.
				case GETMESSAGEDETAILCOMPLETED:{
					progressbar.setVisibility(View.GONE);
					adapter.notifyDataSetChanged();
					if(messageInfos!=null && messageInfos.size()>0 ){
						tvTip.setVisibility(View.GONE);
						totalCount = messageInfos.size();
					}else {
						tvTip.setVisibility(View.VISIBLE);
						tvTip.setText("暂无数据");
					}
					tvCount.setText("数量："+totalCount);
					break;
				}
				case DELETELOGCOMPLETED:{
					// Clearing the field after dismissing means a later message finds no dialog to
					// dismiss.
					if(progressDialog!=null) progressDialog.dismiss();
					progressDialog = null;
					adapter.notifyDataSetChanged();
					// the selected items have been removed from the list
					cb.setChecked(false);
					selectedCount = 0;
					
					int count = msg.arg1;
					showToast("本次问您清理了 " +count+" 条短信", Toast.LENGTH_SHORT);
					// With 10 messages and arg1 of 4, the count shows 6; once it reaches 0 the
					// screen closes and returns a count of 0.
					totalCount -= count;
					tvCount.setText("数量："+totalCount);
					
					if(totalCount==0){
						exitAndResult();
					}
					break;
				}
			}
		}
		
		/**
		 * Pending messages with the same code are dropped first, so repeated calls collapse into a
		 * single delivery after the last delay.
		 */
		public void sleep(int what, long delayMillis) {
			removeMessages(what);
			sendMessageDelayed(obtainMessage(what), delayMillis);
		}

	};
}
