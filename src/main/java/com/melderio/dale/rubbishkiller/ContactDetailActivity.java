/*
 * Shows one contact's call log entries and lets the user delete the selected entries or all of
 * them, then returns the remaining count to the calling screen. onCreate reads a serialized
 * ContactInfo and an index from the intent extras, fills the header and posts
 * GETCONTACTDETAILBEGIN to RefreshHandler, which starts a background read. The worker hands its
 * results back through runOnUiThread, which posts GETCONTACTDETAILCOMPLETED. Deletion follows the
 * same path: a confirm dialog, a worker thread, pruning of rows on the main thread, then
 * DELETELOGCOMPLETED. The handler, the listeners and these callbacks share contactInfos, adapter,
 * selectedCount and totalCount.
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

import com.melderio.dale.rubbishkiller.adapter.ContactDetailsAdapter;
import com.melderio.dale.rubbishkiller.domain.ContactInfo;
import com.melderio.dale.rubbishkiller.service.ImageManager;
import com.melderio.dale.rubbishkiller.util.ContactDetailsUtil;
import com.mobclick.android.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ContactDetailActivity extends Activity implements ImageManager.ImageDownloaderCallback{
	
	private LinearLayout layoutBack;
	private ImageView imgBack;
	private ImageView imgPhoto;
	private TextView tvName;
	private TextView tvNumber;
	private TextView tvCount;
	private ListView listView;
	private Button buttonLeft,buttonRight;//删除按钮
	private ProgressBar progressbar;//进度条
	private TextView tvTip;//提示文字
	private CheckBox cb;
	
	
	/**
	 * Set only when a load completes with rows, and lowered by each deletion's count; it is
	 * returned to the caller as "count".
	 */
	private int totalCount = 0;//总记录条数
	private ProgressDialog progressDialog;//这个应该全局定义，在Handler中处理信息时要用到
	
	private ContactInfo contactInfo;

	/**
	 * doGetDetailInfo replaces this list and builds a new adapter around it, so code must read the
	 * field again after a reload rather than keep an old reference.
	 */
	private List<ContactInfo> contactInfos = new ArrayList<ContactInfo>();
	private ContactDetailsAdapter adapter;
	
	private ImageManager imageManager;//封装好的联系人头像下载类
	/**
	 * Kept in step with the rows' selected flags by the select-all and row-click listeners rather
	 * than recounted; the delete button relies on it being above zero.
	 */
	private int selectedCount = 0;//选中的记录数
	
	public static final int GETCONTACTDETAILBEGIN = 0;//开始获取数据 消息编号
	public static final int GETCONTACTDETAILCOMPLETED = 1;//获取数据成功消息编号
	public static final int DELETELOGCOMPLETED = 2;//删除记录成功消息编号
	
	private RefreshHandler handler;//Handler
	
	/**
	 * Position supplied by the caller, returned unchanged in the result bundle.
	 */
	private int index = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);//隐藏标题栏
		setContentView(R.layout.activity_detail_contact);
		
		Bundle bundle = getIntent().getExtras();//获取传递过来的参数
		// finish() does not return from onCreate, so the setup below still runs after it;
		// initAllDatas skips the header when contactInfo is null.
		if(bundle!=null)
		{			
			//ContactInfo 类已经实现序列化
			contactInfo = (ContactInfo)bundle.getSerializable("ContactInfo");
			index = bundle.getInt("index",0);
			if(contactInfo==null)
			{
				finish();//未能获取到参数直接退出
			}
		}
		else{
			finish();//未能获取到参数直接退出
		}
		// Created before initAllDatas, which posts the first message to it.
		handler = new RefreshHandler();
		getAllViews();
		
		initAllDatas();
		
		initViewsListener();
	}


	 /**
	 * 获取所有的控件
	 */
	private void getAllViews()
	{
		layoutBack = (LinearLayout)findViewById(R.id.layout_back);
		imgBack =(ImageView)findViewById(R.id.img_back);
		imgPhoto = (ImageView)findViewById(R.id.img_photo);
		tvName = (TextView)findViewById(R.id.tv_name);
		tvNumber = (TextView)findViewById(R.id.tv_number);
		tvCount = (TextView)findViewById(R.id.tv_count);//数量
		listView = (ListView)findViewById(R.id.listview_detail);
		buttonLeft = (Button)findViewById(R.id.button_left_detail);//删除按钮
		buttonRight = (Button)findViewById(R.id.button_right_detail);
		
		progressbar = (ProgressBar)findViewById(R.id.progressbar_detail);//进度条
		tvTip = (TextView)findViewById(R.id.tv_tip_detail);//提示文字
		cb = (CheckBox)findViewById(R.id.checkbox_detail);
		
	}

	/**
	 * 初始化
	 */
	private void initAllDatas()
	{
		if(contactInfo != null){
			tvName.setText(""+contactInfo.getName());
			tvNumber.setText(""+contactInfo.getNumber());
			// The photo cache is keyed by phone number; on a miss the default image stays until
			// searchImage reports back through imageSearchComplected.
			imageManager = new ImageManager(ContactDetailActivity.this, 2);
			Bitmap bitmap = imageManager.getBitmapFromCache(contactInfo.getNumber());
			if(bitmap!=null){
				imgPhoto.setImageBitmap(bitmap);
			}
			else{
				imgPhoto.setImageResource(R.drawable.img_photo_default);
				imageManager.searchImage(contactInfo.getNumber(), this);
			}
		}
		// Loading is deferred 20 ms through the handler, so it runs on a later main-loop pass
		// after onCreate has returned.
		handler.sleep(GETCONTACTDETAILBEGIN, 20);
	}



	/**
	 * 事件监听
	 */
	private void initViewsListener()
	{
		//返回
		layoutBack.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only swaps the back arrow image on press and release; returning false leaves the
				// event unconsumed, so the click listener below still fires.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					imgBack.setBackgroundResource(R.drawable.img_back_selected);
				}
				else if(event.getAction()==MotionEvent.ACTION_UP){
					imgBack.setBackgroundResource(R.drawable.img_back_unselected);
				}
				return false;
			}
		});
		layoutBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				exitAndResult();
			}
		});
		
		//全选处理
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Applies the box state to every row, then sets the count to match: all rows when
				// checked, zero when unchecked.
				for(int i=0;contactInfos!=null && i<contactInfos.size();i++){
					contactInfos.get(i).setSelected(isChecked);
				}
				adapter.notifyDataSetChanged();
				
				if(isChecked){
					selectedCount = contactInfos.size();
				}
				else{
					selectedCount = 0;
				}
			}
		});
		
		//listView 处理
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Flips one row and moves the count by one; with two rows selected, tapping a
				// selected row clears it and leaves the count at 1.
				contactInfos.get(position).setSelected(!contactInfos.get(position).isSelected());
				adapter.notifyDataSetChanged();
				if(contactInfos.get(position).isSelected()){
					selectedCount++;
				}
				else{
					selectedCount--;
				}
			}
		});
		
		//删除button 监听，删除选中的记录
		buttonLeft.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				if(selectedCount<=0){//删除之前判断是否有选中的
					showToast("未选中任何记录",Toast.LENGTH_SHORT);
				}
				else{//弹出警告对话框 进行确认
					showConfirmDialog(0);//删除选中记录
				}
			}
		});
		
		//清理该联系人的所有通话记录
		buttonRight.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				showConfirmDialog(1);//删除该联系人所有的记录。
			}
		});
	}

	/**
	 * 进行实际的 详细信息读取操作 需要考虑异步操作
	 */
	private void doGetDetailInfo()
	{
		//显示等待框，异步读取
		contactInfos = new ArrayList<ContactInfo>();
		
		// The adapter is rebuilt around the fresh, still empty list; the worker fills it later on
		// the main thread.
		adapter = new ContactDetailsAdapter(ContactDetailActivity.this, contactInfos);
		listView.setAdapter(adapter);
		//先显示进度条，提示异步加载
		progressbar.setVisibility(View.VISIBLE);
		tvTip.setVisibility(View.VISIBLE);
		// The counter shows 0 until the load completes.
		tvCount.setText("数量："+0);
		tvTip.setText("加载中，请稍候...");
		new Thread(new Runnable(){
			@Override
			public void run()
			{
				// Reads on a background thread; contactInfos, the list the adapter holds, is filled
				// on the main thread, and the adapter is notified once when
				// GETCONTACTDETAILCOMPLETED arrives.
				final List<ContactInfo> list = new ContactDetailsUtil(ContactDetailActivity.this).getCallDetailsLog(contactInfo.getNumber());
				runOnUiThread(new Runnable(){
					@Override
					public void run()
					{
						// A null result leaves the list empty, which the completion case reports
						// as no data.
						for(int i=0;list!=null && i<list.size();i++){
							contactInfos.add(list.get(i));
						}
						// A zero delay still goes through the message queue, so the completion
						// runs after this runnable returns.
						handler.sleep(GETCONTACTDETAILCOMPLETED, 0);
					}
				});
			}
		}).start();
	}


	/**
	 * 消息提示简化函数
	 * @param msg
	 * @param time
	 */
	private void showToast(String msg, int time)
	{
		Toast.makeText(ContactDetailActivity.this, msg, time).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back is routed through exitAndResult so a result is always set, and returning true stops
		// the default finish.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			exitAndResult();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);//友盟统计
	}
	
	@Override
	protected void onResume() {
		if(handler==null){
			handler = new RefreshHandler();
		}
		super.onResume();
		MobclickAgent.onResume(this);//友盟统计
	}
	
	/**
	 * 刷新处理部分handler
	 */
	class RefreshHandler extends Handler {
		
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case GETCONTACTDETAILBEGIN://开始获取数据
					doGetDetailInfo();//获取号码的详细通信记录
					break;
				case GETCONTACTDETAILCOMPLETED://获取指定号码 通信日志信息成功
					progressbar.setVisibility(View.GONE);//进程条隐藏
					adapter.notifyDataSetChanged();
					// On an empty result totalCount is left as it was, which is 0 on the first
					// load.
					if(contactInfos==null || contactInfos.size()<=0){
						tvTip.setVisibility(View.VISIBLE);
						tvTip.setText("暂无数据");
					}
					else{
						tvTip.setVisibility(View.GONE);
						totalCount = contactInfos.size();
					}
					tvCount.setText("数量："+totalCount);
					break;
				case DELETELOGCOMPLETED:
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					progressDialog = null;
					adapter.notifyDataSetChanged();
					// The selected rows are gone, so nothing is selected any more.
					cb.setChecked(false);
					// If the select-all box was checked, setChecked(false) above fires its
					// listener, which clears the flags of the remaining rows; otherwise only the
					// count is reset here.
					selectedCount = 0;
					// arg1 carries the first element of the deletion result; arg2 also carries the
					// second element but is not read here.
					int deleteCount = msg.arg1;
					showToast("本次问您清理了 "+deleteCount + " 条通话记录",Toast.LENGTH_SHORT);
					// With 5 rows and 2 deleted the counter shows 3; when it reaches 0 the screen
					// closes and returns a count of 0.
					totalCount -= deleteCount;
					tvCount.setText("数量："+totalCount);
					if(totalCount==0){
						exitAndResult();
					}
					break;
			}
		}
		
		/**
		 * Drops any pending message with the same code before posting, so repeated calls before it
		 * fires lead to one delivery.
		 */
		public void sleep(int what, long delayMillis) {
			removeMessages(what);
			sendMessageDelayed(obtainMessage(what), delayMillis);
		}
	}

	@Override
	public void imageLoaded(Bitmap bitmap, String imageUrl, int itemid)
	{
		
	}

	@Override
	public void imageUpdateProgress(String progress, int itemid)
	{
		
	}


	@Override
	public void imageSearchComplected(Bitmap bm, String number)
	{
		// A null bitmap leaves the default image set in initAllDatas.
		if(bm != null){
			imgPhoto.setImageBitmap(bm);
		}
	}
	
	/**
	 * 显示确认对话框
	 * @param type 0 删除选中的 1 删除全部的
	 */
	private void showConfirmDialog(final int type){
		String title = "温馨提示";
		String content;
		// Type 0 asks about the selected rows; any other value asks about all of the contact's
		// rows.
		if(type==0)
		{
			content = "确定要删除所有选中的通话记录吗？";
		}
		else{
			content = "确定要删除该联系人所有的通话记录吗？";
		}
		
		LayoutInflater ll = LayoutInflater.from(this);  
		final View dialogView = ll.inflate(R.layout.dialog, null);
		//动态绑定控件，获取设定文字
		TextView tvTitle = (TextView)dialogView.findViewById(R.id.tv_title_dialog);
		TextView tvContent = (TextView)dialogView.findViewById(R.id.tv_content_dialog);
		Button buttonLeft = (Button)dialogView.findViewById(R.id.button_left_dialog);//左侧 确认
		Button buttonMiddle = (Button)dialogView.findViewById(R.id.button_middle_dialog);//居中
		Button buttonRight = (Button)dialogView.findViewById(R.id.button_right_dialog);//右侧 取消
		
		// Hides the middle button, leaving only confirm on the left and cancel on the right.
		buttonMiddle.setVisibility(View.GONE);
		
		final Dialog dialog = new Dialog(this, R.style.dialog);
		dialog.setContentView(dialogView);
		dialog.show();//显示dialog
		// The back key can close the dialog without deleting anything.
		dialog.setCancelable(true);
		
		tvTitle.setText(""+title);
		tvContent.setText(content+"          ");
		
		buttonLeft.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
				// Stored in the field so the DELETELOGCOMPLETED case can dismiss it from the
				// handler.
				progressDialog = ProgressDialog.show(ContactDetailActivity.this, null, "正在处理，请稍候...");
				new Thread(new Runnable(){
					@Override
					public void run()
					{
						// Looper.prepare() lets this worker thread create things that need a
						// Looper; it is quit before Looper.loop() at the end, so the loop returns
						// and this thread finishes.
						Looper.prepare();
						final long[] deleteCount;
						if(type==0){				
							// Both branches hand over the whole shared list and read the returned
							// array: the deleted count from index 0 and a second value from index
							// 1.
							deleteCount = new ContactDetailsUtil(ContactDetailActivity.this).deleteContactDetails(contactInfos);
						}
						else{
							deleteCount = new ContactDetailsUtil(ContactDetailActivity.this).deleteAllContactDetails(contactInfos);
						}
						// The adapter holds contactInfos, so its rows are removed on the main thread.
						runOnUiThread(new Runnable(){
							@Override
							public void run()
							{
								if(contactInfos!=null){
									// Walks backwards so a removal never shifts rows not yet
									// visited; for rows [A selected, B, C selected], i=2 removes
									// C, i=1 keeps B and i=0 removes A, leaving [B].
									for(int i=contactInfos.size()-1;i>=0;i--){
										if(contactInfos.get(i).isSelected()){
											contactInfos.remove(i);
										}
									}
								}
								Message msgDelete = new Message();
								// The long counts are narrowed to int to fit the message
								// arguments.
								msgDelete.arg1 = (int)deleteCount[0];//删除的条数
								msgDelete.arg2 = (int)deleteCount[1];
								msgDelete.what = DELETELOGCOMPLETED;
								handler.sendMessage(msgDelete);
							}
						});
						Looper.myLooper().quit();
						Looper.loop();
					}
				}).start();
			}
		});
		buttonRight.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v)
			{
				dialog.dismiss();
			}
		});
	}
	
	
	//退出，返回数据
	private void exitAndResult()
	{
		// The result carries the caller's index and the remaining count, and is set with RESULT_OK
		// just before the screen closes.
		Bundle bundle = new Bundle();
		Intent intent = new Intent();
		intent.setClass(ContactDetailActivity.this, MainActivity.class);
		bundle.putInt("index",index);
		bundle.putInt("count",totalCount);
		intent.putExtras(bundle);
		ContactDetailActivity.this.setResult(RESULT_OK, intent);
		ContactDetailActivity.this.finish();
	}
}
