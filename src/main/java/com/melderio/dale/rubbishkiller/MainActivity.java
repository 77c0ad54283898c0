/*
 * Drives the main screen of a storage and history cleaner with six tabs: a storage summary,
 * per-app cache, apk files, messages, call logs and history records. Each tab's load runs a helper
 * on a background thread. The results come back as numbered messages to RefreshHandler on the main
 * thread, which fills the shared lists, counters and views. onCreate binds the views, then
 * initAllDatas schedules the six loads with staggered delays through RefreshHandler.sleep.
 * Deletions go through a confirm dialog, a progressDialog and a worker thread, and end in a
 * COMPLETED case that closes the dialog and updates the totals. Until a tab has loaded, its
 * isClickable flag makes its buttons ignore taps.
 */
package com.melderio.dale.rubbishkiller;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.melderio.dale.rubbishkiller.adapter.BufferAdapter;
import com.melderio.dale.rubbishkiller.adapter.ContactAdapter;
import com.melderio.dale.rubbishkiller.adapter.MarkAdapter;
import com.melderio.dale.rubbishkiller.adapter.MessageAdapter;
import com.melderio.dale.rubbishkiller.adapter.MyPackageAdapter;
import com.melderio.dale.rubbishkiller.domain.AllInfo;
import com.melderio.dale.rubbishkiller.domain.BufferInfo;
import com.melderio.dale.rubbishkiller.domain.ContactInfo;
import com.melderio.dale.rubbishkiller.domain.MarkInfo;
import com.melderio.dale.rubbishkiller.domain.MessageInfo;
import com.melderio.dale.rubbishkiller.domain.MyPackageInfo;
import com.melderio.dale.rubbishkiller.service.Shortcut;
import com.melderio.dale.rubbishkiller.util.AllUtil;
import com.melderio.dale.rubbishkiller.util.BufferUtil;
import com.melderio.dale.rubbishkiller.util.ContactUtil;
import com.melderio.dale.rubbishkiller.util.MarkUtil;
import com.melderio.dale.rubbishkiller.util.MessageUtil;
import com.melderio.dale.rubbishkiller.util.PackageUtil;
import com.feedback.NotificationType;
import com.feedback.UMFeedbackService;
import com.haier.IUpdateListener;
import com.haier.TheConnect;
import com.mobclick.android.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every tab's view references, data lists and running totals in fields, so the worker
 * threads, RefreshHandler and the listeners all share one set of state.
 */
public class MainActivity extends Activity{
	private TextView tvTitle;
	private ImageView imgMenu;
	private LinearLayout layoutMenu;
	
	/**
	 * The six tab items. changeItemBgForClick and changeItemBgForTouch restyle each one's icon and
	 * label below as a group.
	 */
	private View itemAllApp,itemBufferApp,itemPackageApp,itemMessageApp,itemContactApp,itemMarkApp;
	private ImageView imgAllApp,imgBufferApp,imgPackageApp,imgMessageApp,imgContactApp,imgMarkApp;
	private TextView tvAllApp,tvBufferApp,tvPackageApp,tvMessageApp,tvContactApp,tvMarkApp;
	
	/**
	 * One content panel per tab. changeViewMain shows the panel whose id it is given and hides the
	 * others.
	 */
	private View layoutAllMain,layoutBufferMain,layoutPackageMain,layoutMessageMain,layoutContactMain,layoutMarkMain;
	
	private TextView tvPhoneSizeAll,tvUsedSizeAll,tvUnusedSizeAll,tvRubbishSizeAll;
	private ProgressBar progressbarAll;
	private LinearLayout layoutColorAll;
	/**
	 * Three bars inside layoutColorAll. GETSIZECOMPLETED sizes them in proportion to rubbish, used
	 * space minus rubbish, and free space.
	 */
	private View redAll,greenAll,blueAll;
	private RelativeLayout layoutCleanAll;
	private ImageView imgCleanallButtonAll;
	private TextView tvCleanallButtonAlll;
	private LinearLayout layoutShortCut;
	
	private TextView tvCountBuffer,tvSizeBuffer;
	private Button buttonLeftBuffer,buttonRightBuffer;
	private ProgressBar progressbarBuffer;
	private TextView tvTipBuffer;
	private ListView listviewBuffer;
	
	private Button buttonLeftMark,buttonRightMark;
	private ListView listviewMark;
	private CheckBox cbMark;
	
	private Button buttonLeftContact,buttonRightContact;
	private TextView tvCountContact;
	private ProgressBar progressbarContact;
	private ListView listviewContact;
	private CheckBox cbContact;
	private TextView tvTipContact;
	
	private Button buttonLeftMessage,buttonRightMessage;
	private TextView tvCountMessage;
	private ProgressBar progressbarMessage;
	private ListView listviewMessage;
	private CheckBox cbMessage;
	private TextView tvTipMessage;
	
	private Button buttonLeftPackage;
	private TextView tvCountPackage;
	private TextView tvSizePackage;
	private ProgressBar progressbarPackage;
	private ListView listviewPackage;
	private TextView tvTipPackage;
	private CheckBox cbPackage;
	
	/**
	 * Created on the main thread in onCreate, so its messages are handled there. Worker threads
	 * report to the views through it.
	 */
	private RefreshHandler refreshHandler;
	/**
	 * Message codes for RefreshHandler. BEGIN codes start a load, ING codes carry one found item,
	 * and COMPLETED codes finish a load or a deletion.
	 */
	public final static int GETSIZEBEGIN = 2;
	public final static int GETSIZECOMPLETED = 3;
	public final static int GETBUFFERBEGIN = 4;
	public final static int GETBUFFERCOMPLETED = 5;
	public final static int GETBUFFERING = 6;
	public final static int FREESTORAGECOMPLETED = 7;
	public final static int GETMARKBEGIN = 8;
	public final static int GETMARKCOMPLETED = 9;
	public final static int FREEMARKCOMPLETED = 10;
	public final static int GETCONTACTBEGIN = 11;
	public final static int GETCONTACTCOMPLETED = 12;
	public final static int DELETECONTACTCOMPLETED = 13;
	public final static int GETMESSAGEBEGIN = 14;
	public final static int GETMESSAGECOMPLETED = 15;
	public final static int DELETEMESSAGECOMPLETED = 16;
	public final static int FREEALLCOMPLETED = 17;
	public final static int GETPACKAGEBEGIN = 18;
	public final static int GETPACKAGECOMPLETED = 19;
	public final static int GETPACKAGEING = 20;
	public final static int DELETEPACKAGECOMPLETED = 21;
	
	/**
	 * Codes for the cache size reports that are summed into cacheSizeAll. Their values 0 and 1 lie
	 * outside the 2 to 21 range above, so they never clash with those codes.
	 */
	public final static int CACHESIZEGETTING = 0;
	public final static int CACHESIZECOMPLETED = 1;
	
	/**
	 * Request codes for startActivityForResult, told apart again in onActivityResult.
	 */
	public final static int CODEFORCONTACTDETAIL = 1000;
	public final static int CODEFORMESSAGEDETAIL = 1001;
	public final static int CODEINSTALLPACKAGE = 1002;
	
	/**
	 * Filled by the doGetAllInfo worker and by CACHESIZECOMPLETED, then read by GETSIZECOMPLETED.
	 * Each scan replaces it with a new instance.
	 */
	private AllInfo allInfo;
	private BufferAdapter bufferAdapter;
	private MarkAdapter markAdapter;
	private ContactAdapter contactAdapter;
	private MessageAdapter messageAdapter;
	private MyPackageAdapter packageAdapter;
	
	/**
	 * Running total of the CACHESIZEGETTING reports for the summary tab. doGetAllInfo resets it to
	 * zero at the start of each scan.
	 */
	private long cacheSizeAll = 0;
	
	private List<BufferInfo> bufferInfos = new ArrayList<BufferInfo>();
	private List<MarkInfo> markInfos = new ArrayList<MarkInfo>();
	/**
	 * Sum of the cache sizes of the entries kept in bufferInfos. Only entries with a positive size
	 * are added to it.
	 */
	private long cacheSizeBuffer = 0;
	/**
	 * True while a cache scan runs, so the refresh button does not start a second scan.
	 * GETBUFFERCOMPLETED sets it back to false.
	 */
	private boolean isBufferDoing = false;
	
	private List<ContactInfo> contactInfos = new ArrayList<ContactInfo>();
	/**
	 * Total call records across all groups, not the number of rows. Each group adds its own count.
	 */
	private int countContact = 0;
	
	private int countMessage = 0;
	private List<MessageInfo> messageInfos = new ArrayList<MessageInfo>();
	
	/**
	 * Id of the selected tab item. changeItemBgForClick sets it, and touch release reads it to
	 * restore the right style.
	 */
	private int currentUI = R.id.layout_item_all_app;
	
	private int countPackage = 0;
	/**
	 * Running totals for the apk tab. They rise as files are found and fall after deletions.
	 */
	private long sizePackage = 0;
	private List<MyPackageInfo> packageInfos = new ArrayList<MyPackageInfo>();
	
	/**
	 * Each flag stays false while its tab loads and turns true in the matching COMPLETED case.
	 * Until then the click and item listeners ignore that tab's buttons.
	 */
	private boolean isClickableContact = false;
	private boolean isClickableMessage = false;
	private boolean isClickableBuffer = false;
	private boolean isClickablePackage = false;
	private boolean isClickableAll = false;
	
	/**
	 * Shared by every long operation. It is set when the operation starts, then dismissed and set
	 * to null by the matching COMPLETED case.
	 */
	private ProgressDialog progressDialog;

	/**
	 * The order matters here. Views must be found before initAllDatas styles them, and
	 * refreshHandler must exist before initAllDatas posts the loads to it.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main);
		
		// quit when running under a different package name
		if(!getPackageName().equals("com.melderio.dale.rubbishkiller")){
			// finish() does not return early, so the rest of onCreate still runs before the
			// activity closes.
			finish();
		}
		
		// Turns on reply notifications from the feedback library and shows them as an alert
		// dialog.
		UMFeedbackService.enableNewReplyNotification(this, NotificationType.AlertDialog);
		// Asks for an update check; the result is handled in initUpdateInterface.
		initUpdateInterface();
		
		refreshHandler = new RefreshHandler(this);
		
		getAllViews();
		initAllDatas();
		initAllViewsListener();
	}
	
	/**
	 * Looks up every view once. The getViews helpers below gather each tab panel's own views.
	 */
	private void getAllViews() {
		tvTitle = (TextView) findViewById(R.id.tv_title_app);
		imgMenu = (ImageView) findViewById(R.id.img_menu_app);
		layoutMenu = (LinearLayout) findViewById(R.id.layout_menu_app);
		
		getItemViewsApp();
		
		layoutAllMain = findViewById(R.id.layout_all_main);
		layoutBufferMain = findViewById(R.id.layout_buffer_main);
		layoutPackageMain = findViewById(R.id.layout_package_main);
		layoutMessageMain = findViewById(R.id.layout_message_main);
		layoutContactMain = findViewById(R.id.layout_contact_main);
		layoutMarkMain = findViewById(R.id.layout_mark_main);
		
		getViewsAll();
		getViewsBuffer();
		getViewsMark();
		getViewsContact();
		getViewsMessage();
		getViewsPackager();
		
		layoutRecommend = (LinearLayout) findViewById(R.id.layout_item_recommend_app);
		imgRecommend = (ImageView) findViewById(R.id.img_recommend_app);
		tvRecommend = (TextView) findViewById(R.id.tv_recommend_app);
		
		// The recommend item is shown only when TheConnect reports that ads are on; otherwise it
		// is removed from the layout.
		if(TheConnect.getInstance(this).isShowAd()){
			layoutRecommend.setVisibility(View.VISIBLE);
		}else{
			layoutRecommend.setVisibility(View.GONE);
		}
	}
	/**
	 * Selects the summary tab and schedules each tab's first load. sleep removes any pending
	 * message with the same code, so a second request before a load fires only moves that load.
	 */
	private void initAllDatas() {
		initTitle();
		changeItemBgForClick(R.id.layout_item_all_app);
		changeViewMain(R.id.layout_all_main);
		
		// The delays stagger the loads: the summary at 0 ms, history at 20, cache at 50, apk files
		// at 500, and call logs and messages at 1000.
		refreshHandler.sleep(GETSIZEBEGIN,0);
		
		refreshHandler.sleep(GETBUFFERBEGIN,50);
		refreshHandler.sleep(GETMARKBEGIN,20);
		
		refreshHandler.sleep(GETCONTACTBEGIN,1000);
		refreshHandler.sleep(GETMESSAGEBEGIN,1000);
		
		refreshHandler.sleep(GETPACKAGEBEGIN,500);
	}
	/**
	 * Gives each view a new listener object. The listener classes have no fields and switch on the
	 * view id, so sharing one instance would behave the same.
	 */
	private void initAllViewsListener() {
		// The touch listeners only restyle and then return false, so the click listener still
		// receives the tap.
		layoutMenu.setOnClickListener(new ViewsOnClickListener());
		layoutMenu.setOnTouchListener(new ViewsOnTouchListener());
		
		itemAllApp.setOnClickListener(new ViewsOnClickListener());
		itemAllApp.setOnTouchListener(new ViewsOnTouchListener());
		
		itemBufferApp.setOnClickListener(new ViewsOnClickListener());
		itemBufferApp.setOnTouchListener(new ViewsOnTouchListener());
		
		itemPackageApp.setOnClickListener(new ViewsOnClickListener());
		itemPackageApp.setOnTouchListener(new ViewsOnTouchListener());
		
		itemMessageApp.setOnClickListener(new ViewsOnClickListener());
		itemMessageApp.setOnTouchListener(new ViewsOnTouchListener());
		
		itemContactApp.setOnClickListener(new ViewsOnClickListener());
		itemContactApp.setOnTouchListener(new ViewsOnTouchListener());
		
		itemMarkApp.setOnClickListener(new ViewsOnClickListener());
		itemMarkApp.setOnTouchListener(new ViewsOnTouchListener());
		
		layoutCleanAll.setOnClickListener(new ViewsOnClickListener());
		layoutShortCut.setOnClickListener(new ViewsOnClickListener());
		
		buttonLeftBuffer.setOnClickListener(new ViewsOnClickListener());
		buttonRightBuffer.setOnClickListener(new ViewsOnClickListener());
		
		buttonLeftMark.setOnClickListener(new ViewsOnClickListener());
		buttonRightMark.setOnClickListener(new ViewsOnClickListener());
		
		buttonLeftContact.setOnClickListener(new ViewsOnClickListener());
		buttonRightContact.setOnClickListener(new ViewsOnClickListener());
		
		buttonLeftMessage.setOnClickListener(new ViewsOnClickListener());
		buttonRightMessage.setOnClickListener(new ViewsOnClickListener());
		
		buttonLeftPackage.setOnClickListener(new ViewsOnClickListener());
		
		listviewMark.setOnItemClickListener(new ViewsOnItemClickListener());
		listviewContact.setOnItemClickListener(new ViewsOnItemClickListener());
		listviewMessage.setOnItemClickListener(new ViewsOnItemClickListener());
		listviewPackage.setOnItemClickListener(new ViewsOnItemClickListener());
		
		cbMark.setOnCheckedChangeListener(new ViewsOnCheckedChangedListener());
		cbContact.setOnCheckedChangeListener(new ViewsOnCheckedChangedListener());
		cbMessage.setOnCheckedChangeListener(new ViewsOnCheckedChangedListener());
		cbPackage.setOnCheckedChangeListener(new ViewsOnCheckedChangedListener());
		// When the apk list comes to rest after a scroll, its adapter is told to redraw, so rows
		// passed during the scroll are bound again.
		listviewPackage.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
					packageAdapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		layoutRecommend.setOnTouchListener(new ViewsOnTouchListener());
		layoutRecommend.setOnClickListener(new ViewsOnClickListener());
	}
	
	/**
	 * Binds the six tab items with their icons and labels, which the two restyle methods change
	 * together.
	 */
	private void getItemViewsApp() {
		itemAllApp = findViewById(R.id.layout_item_all_app);
		itemBufferApp = findViewById(R.id.layout_item_buffer_app);
		itemPackageApp = findViewById(R.id.layout_item_package_app);
		itemMessageApp = findViewById(R.id.layout_item_message_app);
		itemContactApp = findViewById(R.id.layout_item_contact_app);
		itemMarkApp = findViewById(R.id.layout_item_mark_app);
		
		imgAllApp = (ImageView) findViewById(R.id.img_all_app);
		imgBufferApp = (ImageView) findViewById(R.id.img_buffer_app);
		imgPackageApp = (ImageView) findViewById(R.id.img_package_app);
		imgMessageApp = (ImageView) findViewById(R.id.img_message_app);
		imgContactApp = (ImageView) findViewById(R.id.img_contact_app);
		imgMarkApp = (ImageView) findViewById(R.id.img_mark_app);
		
		tvAllApp = (TextView) findViewById(R.id.tv_all_app);
		tvBufferApp = (TextView) findViewById(R.id.tv_buffer_app);
		tvPackageApp = (TextView) findViewById(R.id.tv_package_app);
		tvMessageApp = (TextView) findViewById(R.id.tv_message_app);
		tvContactApp = (TextView) findViewById(R.id.tv_contact_app);
		tvMarkApp = (TextView) findViewById(R.id.tv_mark_app);
	}
	
	private void getViewsAll() {
		tvPhoneSizeAll = (TextView) findViewById(R.id.tv_phonesize_all);
		tvUsedSizeAll = (TextView) findViewById(R.id.tv_usedsize_all);
		tvUnusedSizeAll = (TextView) findViewById(R.id.tv_unusedsize_all);
		tvRubbishSizeAll = (TextView) findViewById(R.id.tv_rubbishsize_all);
		// progressbarAll shows while doGetAllInfo runs and is hidden in GETSIZECOMPLETED.
		progressbarAll = (ProgressBar) findViewById(R.id.progressbar_cleanall_all);
		layoutColorAll = (LinearLayout) findViewById(R.id.color_all);
		redAll = findViewById(R.id.red_all);
		blueAll = findViewById(R.id.blue_all);
		greenAll = findViewById(R.id.green_all);
		// layoutCleanAll is the one-tap clean button, which only acts when isClickableAll is true.
		layoutCleanAll = (RelativeLayout) findViewById(R.id.layout_cleanall_all);
		layoutShortCut = (LinearLayout) findViewById(R.id.layout_shortcut);
		
		imgCleanallButtonAll = (ImageView) findViewById(R.id.img_icon_cleanall_button);
		tvCleanallButtonAlll = (TextView) findViewById(R.id.tv_cleanall_button);
	}
	
	private void getViewsBuffer() {
		tvCountBuffer = (TextView) findViewById(R.id.tv_count_buffer);
		tvSizeBuffer = (TextView) findViewById(R.id.tv_size_buffer);
		listviewBuffer = (ListView) findViewById(R.id.listview_buffer);
		
		buttonLeftBuffer = (Button) findViewById(R.id.button_left_buffer);
		buttonRightBuffer = (Button) findViewById(R.id.button_right_buffer);
		progressbarBuffer = (ProgressBar) findViewById(R.id.progressbar_buffer);
		// tvTipBuffer shows a loading or no-data message where the list would be.
		tvTipBuffer = (TextView) findViewById(R.id.tv_tip_buffer);
	}
	
	private void getViewsMark() {
		listviewMark = (ListView) findViewById(R.id.listview_mark);
		buttonLeftMark = (Button) findViewById(R.id.button_left_mark);
		buttonRightMark = (Button) findViewById(R.id.button_right_mark);
		// cbMark selects or clears every history entry at once.
		cbMark = (CheckBox) findViewById(R.id.checkbox_mark);
	}
	
	private void getViewsContact() {
		tvCountContact = (TextView) findViewById(R.id.tv_count_contact);
		listviewContact = (ListView) findViewById(R.id.listview_contact);
		buttonLeftContact = (Button) findViewById(R.id.button_left_contact);
		buttonRightContact = (Button) findViewById(R.id.button_right_contact);
		cbContact = (CheckBox) findViewById(R.id.checkbox_contact);
		progressbarContact = (ProgressBar) findViewById(R.id.progressbar_contact);
		tvTipContact = (TextView) findViewById(R.id.tv_tip_contact);
	}
	
	private void getViewsMessage() {
		tvCountMessage = (TextView) findViewById(R.id.tv_count_message);
		listviewMessage = (ListView) findViewById(R.id.listview_message);
		buttonLeftMessage = (Button) findViewById(R.id.button_left_message);
		buttonRightMessage = (Button) findViewById(R.id.button_right_message);
		cbMessage = (CheckBox) findViewById(R.id.checkbox_message);
		progressbarMessage = (ProgressBar) findViewById(R.id.progressbar_message);
		tvTipMessage = (TextView) findViewById(R.id.tv_tip_message);
	}
	
	private void getViewsPackager() {
		tvCountPackage = (TextView) findViewById(R.id.tv_count_package);
		tvSizePackage = (TextView) findViewById(R.id.tv_size_package);
		listviewPackage = (ListView) findViewById(R.id.listview_package);
		buttonLeftPackage = (Button) findViewById(R.id.button_left_package);
		progressbarPackage = (ProgressBar) findViewById(R.id.progressbar_package);
		tvTipPackage = (TextView) findViewById(R.id.tv_tip_package);
		// cbPackage marks every apk row and updates the count on the delete button.
		cbPackage = (CheckBox) findViewById(R.id.checkbox_package);
	}
	
	/**
	 * Builds the title from the app name and versionName. For example, a base title Cleaner and
	 * version 2.0 give Cleanerv2.0. If the package lookup throws, only the base title is shown.
	 */
	private void initTitle(){
		String baseStr = getString(R.string.title_app);
		PackageManager packageManager = getPackageManager();  
	    PackageInfo packInfo;  
	    try {  
	        packInfo = packageManager.getPackageInfo(getPackageName(), 0);
	        String version = packInfo.versionName;  
	        String title = baseStr+"v"+version;
	        tvTitle.setText(""+title);
	        
	    } catch (Exception e) {  
	       e.printStackTrace();
	       tvTitle.setText(""+baseStr);
	    }  
	}
	
	/**
	 * Runs the one-tap clean on a worker thread behind a modal progressDialog. The
	 * FREEALLCOMPLETED case closes the dialog and starts the rescans.
	 */
	private void doCleanAll(){
		progressDialog = ProgressDialog.show(MainActivity.this,null,"正在处理，请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				new BufferUtil(MainActivity.this).clesarAllBufferForAll(refreshHandler);
			}
		}).start();
	}
	
	/**
	 * Records id as the current tab, then styles the matching item as selected and every other
	 * item as unselected. An id that matches none of the six leaves all of them unselected.
	 */
	private void changeItemBgForClick(int id){
		currentUI = id;
		if(id == R.id.layout_item_all_app){
			imgAllApp.setImageResource(R.drawable.icon_all_selected);
			tvAllApp.setTextColor(getResources().getColor(R.color.white));
			itemAllApp.setBackgroundResource(R.drawable.img_bg_item_selected);
		}else{
			imgAllApp.setImageResource(R.drawable.icon_all_unselected);
			tvAllApp.setTextColor(getResources().getColor(R.color.myblue));
			itemAllApp.setBackgroundResource(R.drawable.img_bg_item_unselected);
		}
		if(id == R.id.layout_item_buffer_app){
			imgBufferApp.setImageResource(R.drawable.icon_buffer_selected);
			tvBufferApp.setTextColor(getResources().getColor(R.color.white));
			itemBufferApp.setBackgroundResource(R.drawable.img_bg_item_selected);
		}else{
			imgBufferApp.setImageResource(R.drawable.icon_buffer_unselected);
			tvBufferApp.setTextColor(getResources().getColor(R.color.myblue));
			itemBufferApp.setBackgroundResource(R.drawable.img_bg_item_unselected);
		}
		if(id == R.id.layout_item_package_app){
			imgPackageApp.setImageResource(R.drawable.icon_package_selected);
			tvPackageApp.setTextColor(getResources().getColor(R.color.white));
			itemPackageApp.setBackgroundResource(R.drawable.img_bg_item_selected);
		}else{
			imgPackageApp.setImageResource(R.drawable.icon_package_unselected);
			tvPackageApp.setTextColor(getResources().getColor(R.color.myblue));
			itemPackageApp.setBackgroundResource(R.drawable.img_bg_item_unselected);
		}
		if(id == R.id.layout_item_message_app){
			imgMessageApp.setImageResource(R.drawable.icon_message_selected);
			tvMessageApp.setTextColor(getResources().getColor(R.color.white));
			itemMessageApp.setBackgroundResource(R.drawable.img_bg_item_selected);
		}else{
			imgMessageApp.setImageResource(R.drawable.icon_message_unselected);
			tvMessageApp.setTextColor(getResources().getColor(R.color.myblue));
			itemMessageApp.setBackgroundResource(R.drawable.img_bg_item_unselected);
		}
		if(id == R.id.layout_item_contact_app){
			imgContactApp.setImageResource(R.drawable.icon_contact_selected);
			tvContactApp.setTextColor(getResources().getColor(R.color.white));
			itemContactApp.setBackgroundResource(R.drawable.img_bg_item_selected);
		}else{
			imgContactApp.setImageResource(R.drawable.icon_contact_unselected);
			tvContactApp.setTextColor(getResources().getColor(R.color.myblue));
			itemContactApp.setBackgroundResource(R.drawable.img_bg_item_unselected);
		}
		if(id == R.id.layout_item_mark_app){
			imgMarkApp.setImageResource(R.drawable.icon_mark_selected);
			tvMarkApp.setTextColor(getResources().getColor(R.color.white));
			itemMarkApp.setBackgroundResource(R.drawable.img_bg_item_selected);
		}else{
			imgMarkApp.setImageResource(R.drawable.icon_mark_unselected);
			tvMarkApp.setTextColor(getResources().getColor(R.color.myblue));
			itemMarkApp.setBackgroundResource(R.drawable.img_bg_item_unselected);
		}
	}
	
	/**
	 * Changes only the icon and label, not the background. On ACTION_DOWN the touched item lights
	 * up. On any other action it stays lit only if it is currentUI, so lifting a finger off a tab
	 * that is not chosen undoes the highlight. Any id not matched falls into the history item
	 * branch.
	 */
	private void changeItemBgForTouch(int id,int action){
		if(action == MotionEvent.ACTION_DOWN){
			if(id == R.id.layout_item_all_app){
				imgAllApp.setImageResource(R.drawable.icon_all_selected);
				tvAllApp.setTextColor(getResources().getColor(R.color.white));
			}else if(id == R.id.layout_item_buffer_app){
				imgBufferApp.setImageResource(R.drawable.icon_buffer_selected);
				tvBufferApp.setTextColor(getResources().getColor(R.color.white));
			}else if(id == R.id.layout_item_package_app){
				imgPackageApp.setImageResource(R.drawable.icon_package_selected);
				tvPackageApp.setTextColor(getResources().getColor(R.color.white));
			}else if(id == R.id.layout_item_message_app){
				imgMessageApp.setImageResource(R.drawable.icon_message_selected);
				tvMessageApp.setTextColor(getResources().getColor(R.color.white));
			}else if(id == R.id.layout_item_contact_app){
				imgContactApp.setImageResource(R.drawable.icon_contact_selected);
				tvContactApp.setTextColor(getResources().getColor(R.color.white));
			}else{
				imgMarkApp.setImageResource(R.drawable.icon_mark_selected);
				tvMarkApp.setTextColor(getResources().getColor(R.color.white));
			}
		}else{
			if(id == R.id.layout_item_all_app){
				if(currentUI == id){
					imgAllApp.setImageResource(R.drawable.icon_all_selected);
					tvAllApp.setTextColor(getResources().getColor(R.color.white));
				}else{
					imgAllApp.setImageResource(R.drawable.icon_all_unselected);
					tvAllApp.setTextColor(getResources().getColor(R.color.myblue));
				}
			}else if(id == R.id.layout_item_buffer_app){
				if(currentUI == id){
					imgBufferApp.setImageResource(R.drawable.icon_buffer_selected);
					tvBufferApp.setTextColor(getResources().getColor(R.color.white));
				}else{
					imgBufferApp.setImageResource(R.drawable.icon_buffer_unselected);
					tvBufferApp.setTextColor(getResources().getColor(R.color.myblue));
				}
			}else if(id == R.id.layout_item_package_app){
				if(currentUI == id){
					imgPackageApp.setImageResource(R.drawable.icon_package_selected);
					tvPackageApp.setTextColor(getResources().getColor(R.color.white));
				}else{
					imgPackageApp.setImageResource(R.drawable.icon_package_unselected);
					tvPackageApp.setTextColor(getResources().getColor(R.color.myblue));
				}
			}else if(id == R.id.layout_item_message_app){
				if(currentUI == id){
					imgMessageApp.setImageResource(R.drawable.icon_message_selected);
					tvMessageApp.setTextColor(getResources().getColor(R.color.white));
				}else{
					imgMessageApp.setImageResource(R.drawable.icon_message_unselected);
					tvMessageApp.setTextColor(getResources().getColor(R.color.myblue));
				}
			}else if(id == R.id.layout_item_contact_app){
				if(currentUI == id){
					imgContactApp.setImageResource(R.drawable.icon_contact_selected);
					tvContactApp.setTextColor(getResources().getColor(R.color.white));
				}else{
					imgContactApp.setImageResource(R.drawable.icon_contact_unselected);
					tvContactApp.setTextColor(getResources().getColor(R.color.myblue));
				}
			}else{
				if(currentUI == id){
					imgMarkApp.setImageResource(R.drawable.icon_mark_selected);
					tvMarkApp.setTextColor(getResources().getColor(R.color.white));
				}else{
					imgMarkApp.setImageResource(R.drawable.icon_mark_unselected);
					tvMarkApp.setTextColor(getResources().getColor(R.color.myblue));
				}
			}
		}
	}
	
	/**
	 * Shows the panel with the given id and hides the rest. Tab items and panels use different
	 * ids, so each tab click passes one of each.
	 */
	private void changeViewMain(int id){
		if(id == R.id.layout_all_main){
			layoutAllMain.setVisibility(View.VISIBLE);
		}else{
			layoutAllMain.setVisibility(View.GONE);
		}
		
		if(id == R.id.layout_buffer_main){
			layoutBufferMain.setVisibility(View.VISIBLE);
		}else{
			layoutBufferMain.setVisibility(View.GONE);
		}
		
		if(id == R.id.layout_package_main){
			layoutPackageMain.setVisibility(View.VISIBLE);
		}else{
			layoutPackageMain.setVisibility(View.GONE);
		}
		
		if(id == R.id.layout_message_main){
			layoutMessageMain.setVisibility(View.VISIBLE);
		}else{
			layoutMessageMain.setVisibility(View.GONE);
		}
		
		if(id == R.id.layout_contact_main){
			layoutContactMain.setVisibility(View.VISIBLE);
		}else{
			layoutContactMain.setVisibility(View.GONE);
		}
		
		if(id == R.id.layout_mark_main){
			layoutMarkMain.setVisibility(View.VISIBLE);
		}else{
			layoutMarkMain.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Resets the summary tab and starts a scan. The worker fills in the three size figures in
	 * allInfo, then calls AllUtil.getCacheSize with refreshHandler. The handler adds up the
	 * CACHESIZEGETTING values, and CACHESIZECOMPLETED completes the tab.
	 */
	private void doGetAllInfo(){
		imgCleanallButtonAll.setVisibility(View.GONE);
		tvCleanallButtonAlll.setText("扫描中...");
		// Disables the clean button until GETSIZECOMPLETED enables it again.
		isClickableAll = false;
		cacheSizeAll = 0;
		// A fresh AllInfo, so figures from an earlier scan are never shown.
		allInfo = new AllInfo();
		progressbarAll.setVisibility(View.VISIBLE);
		new Thread(new Runnable() {
			@Override
			public void run() {
				AllUtil allUtil = new AllUtil(MainActivity.this);
				long phoneSize,unusedSize,usedSize;
				
				phoneSize = allUtil.getPhoneTotalMemorySizeForLong();
				unusedSize = allUtil.getPhoneAvailMemorySizeForLong();
				// abs keeps used space from going negative. For example, a total of 8000 with 3000
				// free gives 5000.
				usedSize = Math.abs(phoneSize-unusedSize);
				
				allInfo.setPhoneSizeLong(phoneSize);
				allInfo.setPhoneSize(formateFileSize(phoneSize));
				
				allInfo.setUnusedSizeLong(unusedSize);
				allInfo.setUnusedSize(formateFileSize(unusedSize));
				
				allInfo.setUsedSizeLong(usedSize);
				allInfo.setUsedSize(formateFileSize(usedSize));
			
				// Called last, so every size above is set in allInfo before the cache pass starts.
				allUtil.getCacheSize(MainActivity.this,refreshHandler);
			}
		}).start();
	}
	
	/**
	 * Starts a cache scan. A new list and adapter replace the old ones, and cacheSizeBuffer goes
	 * back to zero, so the list starts empty while results arrive through the handler's
	 * GETBUFFERING and GETBUFFERCOMPLETED cases.
	 */
	private void doGetBufferInfo(){
		isClickableBuffer = false;
		cacheSizeBuffer = 0;
		bufferInfos = new ArrayList<BufferInfo>();
		bufferAdapter = new BufferAdapter(this, bufferInfos);
		listviewBuffer.setAdapter(bufferAdapter);
	
		progressbarBuffer.setVisibility(View.VISIBLE);
		tvTipBuffer.setVisibility(View.VISIBLE);
		
		tvCountBuffer.setText("软件个数："+0);
		tvSizeBuffer.setText("占用大小：0.00B");
		tvTipBuffer.setText("加载中，请稍候...");
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(bufferInfos!=null && bufferInfos.size()>0){
					bufferInfos.clear();
				}
				new BufferUtil(MainActivity.this).getBufferInfos(refreshHandler);
			}
		}).start();
	}
	
	/**
	 * Loads the apk list. It first reads PackageUtil's stored list; when that is null or empty, it
	 * searches for files instead. Counts and sizes are added to countPackage and sizePackage,
	 * which this method does not set to zero.
	 */
	private void doGetPackageInfo(){
		isClickablePackage = false;
		
		tvCountPackage.setText("文件个数："+0);
		tvSizePackage.setText("占用大小：0.00B");
		progressbarPackage.setVisibility(View.VISIBLE);
		// Unlike the other tabs, the tip stays hidden while loading; only the progress bar shows.
		tvTipPackage.setVisibility(View.GONE);
		tvTipPackage.setText("加载中，请稍候...");
		
		packageInfos = new ArrayList<MyPackageInfo>();
		packageAdapter = new MyPackageAdapter(this, packageInfos);
		packageAdapter.setButton(buttonLeftPackage,listviewPackage);
		listviewPackage.setAdapter(packageAdapter);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				List<MyPackageInfo> mpis = new PackageUtil(MainActivity.this).getPackageInfoFromDatabase();
				// Stored entries: each one adds to the totals and, if it was saved as selected, to
				// the adapter's selected count. GETPACKAGECOMPLETED then completes the tab.
				if(mpis!=null && mpis.size()>0){
					if(packageInfos!=null){
						packageInfos.clear();
					}
					for(int i=0;i<mpis.size();i++){
						countPackage++;
						sizePackage+= mpis.get(i).getSizeLong();
						packageInfos.add(mpis.get(i));
						if(mpis.get(i).isSelected()){
							packageAdapter.setSelectedCount(packageAdapter.getSelectedCount()+1);
						}
					}
					refreshHandler.sleep(GETPACKAGECOMPLETED, 0);
				}else{
					// No stored entries: the search reports to refreshHandler, whose GETPACKAGEING
					// case adds one file per message.
					new PackageUtil(MainActivity.this).searchApkFiles(refreshHandler);
				}
			}
		}).start();
	}
	
	/**
	 * Starts the call log load, grouped by number. The query runs on the worker thread, and the
	 * list is filled on the UI thread before GETCONTACTCOMPLETED is posted.
	 */
	private void doGetContactInfo(){
		isClickableContact = false;
		countContact = 0;
		
		tvTipContact.setVisibility(View.VISIBLE);
		progressbarContact.setVisibility(View.VISIBLE);
		
		tvCountContact.setText("总通话记录："+countContact);
		tvTipContact.setText("加载中，请稍候...");
		
		contactInfos = new ArrayList<ContactInfo>();
		contactAdapter = new ContactAdapter(this, contactInfos,listviewContact);
		listviewContact.setAdapter(contactAdapter);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(contactInfos!=null){
					contactInfos.clear();
				}
				
				// The adapter holds contactInfos, so the groups are added on the UI thread.
				final List<ContactInfo> groups = new ContactUtil(MainActivity.this).getCallLogsGroupBy(android.provider.CallLog.Calls.NUMBER);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for(int i=0;groups!=null && i<groups.size();i++){
							// Sums each group's record count. For example, groups of 3 and 5 calls
							// give a total of 8, while the list has 2 rows.
							countContact += groups.get(i).getCount();
							contactInfos.add(groups.get(i));
						}
						refreshHandler.sleep(GETCONTACTCOMPLETED, 0);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Fills the history tab with four fixed entries, each with a label and an icon, and all
	 * unselected.
	 */
	private void doGetMarkInfo(){
		markInfos = new ArrayList<MarkInfo>();
		
		markAdapter = new MarkAdapter(this, markInfos);
		listviewMark.setAdapter(markAdapter);
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				if(markInfos !=null && markInfos.size()>0){
					markInfos.clear();
				}
				MarkInfo m1 = new MarkInfo("浏览器历史记录",R.drawable.icon_browser,false);
				MarkInfo m2 = new MarkInfo("电子市场历史记录",R.drawable.icon_market,false);
				MarkInfo m3 = new MarkInfo("Gmail历史记录",R.drawable.icon_gmail,false);
				MarkInfo m4 = new MarkInfo("剪切板历史记录",R.drawable.icon_clip,false);
				
				markInfos.add(m1);
				markInfos.add(m2);
				markInfos.add(m3);
				markInfos.add(m4);
				
				// The short delay posts the completion after the four entries are in; the adapter
				// is refreshed in GETMARKCOMPLETED.
				refreshHandler.sleep(GETMARKCOMPLETED,5);
			}
		}).start();
	}
	
	/**
	 * Starts the message load. As with the call log load, the query runs on the worker thread and
	 * the rows are added on the UI thread.
	 */
	private void doGetMessageInfo(){
		isClickableMessage = false;
		messageInfos = new ArrayList<MessageInfo>();
		
		messageAdapter = new MessageAdapter(this, messageInfos,listviewMessage);
		listviewMessage.setAdapter(messageAdapter);
		
		tvCountMessage.setText("总信息数量："+0);
		progressbarMessage.setVisibility(View.VISIBLE);
		tvTipMessage.setVisibility(View.VISIBLE);
		tvTipMessage.setText("加载中，请稍候...");
		
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<MessageInfo> ms = new MessageUtil(MainActivity.this).getMessageInfos();
				// The adapter holds messageInfos, so the threads are added on the UI thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						for(int i=0;ms!=null && i<ms.size();i++){
							messageInfos.add(ms.get(i));
							// countMessage sums the counts of the rows, so it can be larger than
							// the number of rows.
							countMessage += ms.get(i).getCount();
						}
						
						refreshHandler.sleep(GETMESSAGECOMPLETED, 0);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Asks before clearing every app's cache. The left button runs BufferUtil.clesarAllBuffer on a
	 * worker behind a progressDialog, and FREESTORAGECOMPLETED reports the outcome. The right
	 * button only closes the dialog.
	 */
	private void showBufferConfirmDialog(){
		String title = "温馨提示";
		String message = "确定要清理所有软件的缓存吗？";
		
		LayoutInflater myInflater = LayoutInflater.from(this);
		View view = myInflater.inflate(R.layout.dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title_dialog);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content_dialog);
		Button buttonLeft = (Button) view.findViewById(R.id.button_left_dialog);
		Button buttonMiddle = (Button) view.findViewById(R.id.button_middle_dialog);
		Button buttonRight = (Button) view.findViewById(R.id.button_right_dialog);
		
		// The shared dialog layout has three buttons, so the middle one is hidden to leave two.
		buttonMiddle.setVisibility(View.GONE);
		
		final Dialog dialog = new Dialog(this,R.style.dialog);
		dialog.setContentView(view);
		dialog.show();
		// Cancelable, so the back key closes the dialog without clearing anything.
		dialog.setCancelable(true);
		
		tvTitle.setText(""+title);
		tvContent.setText(message+"          ");
		
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				progressDialog = ProgressDialog.show(MainActivity.this,null,"正在处理，请稍候...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						new BufferUtil(MainActivity.this).clesarAllBuffer(refreshHandler);
					}
				}).start();
			}
		});
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Bound to the Looper of the thread that creates it, which is the main thread in onCreate and
	 * onResume, so every case may change views directly.
	 */
	class RefreshHandler extends Handler{
		private Context context;
		public RefreshHandler(Context context){
			this.context = context;
		}
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case CACHESIZEGETTING:
					// obj must be a boxed Long; a null obj would fail when it is unboxed.
					long cacheSize = (Long)msg.obj;
					cacheSizeAll += cacheSize;
					break;
				case CACHESIZECOMPLETED:
					allInfo.setRubbishSizeLong(cacheSizeAll);
					allInfo.setRubbishSize(formateFileSize(cacheSizeAll));
					
					// Goes through the queue instead of a direct call, so GETSIZECOMPLETED runs
					// after any messages already waiting.
					sleep(GETSIZECOMPLETED,0);
					break;
				case GETSIZEBEGIN:
					doGetAllInfo();
					break;
				case GETSIZECOMPLETED:
					isClickableAll = true;
					progressbarAll.setVisibility(View.GONE);
					
					tvPhoneSizeAll.setText("手机空间大小："+allInfo.getPhoneSize());
					tvUsedSizeAll.setText("已用空间："+allInfo.getUsedSize());
					tvUnusedSizeAll.setText("可用空间："+allInfo.getUnusedSize());
					tvRubbishSizeAll.setText("垃圾占用："+allInfo.getRubbishSize());
					
					// The bars share the container width less 30 pixels. Example: width 330, phone
					// 1000, used 600, free 400 and rubbish 100 give red 30, blue 150 and green
					// 120, which sum to 300. The product is computed as a long, so large byte
					// counts do not overflow, and the division truncates. A phone size of zero
					// throws ArithmeticException.
					int layoutWidth = layoutColorAll.getWidth()-30;
					
					LinearLayout.LayoutParams lpRed = (android.widget.LinearLayout.LayoutParams) redAll.getLayoutParams();
					lpRed.width = (int) (layoutWidth*allInfo.getRubbishSizeLong() / allInfo.getPhoneSizeLong());
					LinearLayout.LayoutParams lpBlue = (android.widget.LinearLayout.LayoutParams) blueAll.getLayoutParams();
					lpBlue.width = (int) (layoutWidth*(allInfo.getUsedSizeLong()-allInfo.getRubbishSizeLong()) / allInfo.getPhoneSizeLong());
					LinearLayout.LayoutParams lpGreen = (android.widget.LinearLayout.LayoutParams) greenAll.getLayoutParams();
					lpGreen.width = (int) (layoutWidth*allInfo.getUnusedSizeLong() / allInfo.getPhoneSizeLong());
					// The new widths take effect only when the bars are measured again.
					layoutColorAll.requestLayout();
					
					// The clean button's icon and label come back only after the sizes are shown,
					// matching isClickableAll.
					imgCleanallButtonAll.setVisibility(View.VISIBLE);
					tvCleanallButtonAlll.setText("一键清理");
					break;
				case GETBUFFERBEGIN:
					// Marks a scan as running before it starts, so button_left_buffer will not
					// start another one.
					isBufferDoing = true;
					doGetBufferInfo();
					break;
				case GETBUFFERCOMPLETED:
					// This message carries the last package's entry, which counts as a GETBUFFERING one.
					handleMessage(obtainMessage(GETBUFFERING, msg.obj));
					isClickableBuffer = true;
					isBufferDoing = false;
					bufferAdapter.notifyDataSetChanged();
					if(bufferInfos!=null){
						tvCountBuffer.setText("软件个数："+bufferInfos.size());
						tvSizeBuffer.setText("占用大小："+formateFileSize(cacheSizeBuffer));
					}
					progressbarBuffer.setVisibility(View.GONE);
					if(bufferInfos==null || bufferInfos.size()<=0){
						tvTipBuffer.setVisibility(View.VISIBLE);
						tvTipBuffer.setText("暂无数据");
					}else{
						tvTipBuffer.setVisibility(View.GONE);
					}
					break;
				case GETBUFFERING:
					// Entries with a null value or a cache size of zero or less are dropped, so
					// they change neither the list nor cacheSizeBuffer.
					BufferInfo bufferInfo = (BufferInfo) msg.obj;
					if(bufferInfo!=null && bufferInfo.getCacheSizeLong()>0){
						bufferInfos.add(bufferInfo);
						cacheSizeBuffer += bufferInfo.getCacheSizeLong();
					}
					break;	
				case FREESTORAGECOMPLETED:
					// The same steps start every deletion case: close the progressDialog and drop
					// the reference, so the next operation starts with a new one.
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					progressDialog = null;
					
					// A non-null obj means the clear succeeded. A null obj means it failed, and
					// the list is left as it was.
					if(msg.obj !=null){
						// Built before the list is cleared, so it reports the count and size that
						// were just freed.
						String str = "本次为您清理了"+bufferInfos.size()+"个软件残留缓存：共"+formateFileSize(cacheSizeBuffer);
						showToast(str, Toast.LENGTH_SHORT);
						
						tvCountBuffer.setText("软件个数："+0);
						tvSizeBuffer.setText("占用大小：0.00B");
						bufferInfos.clear();
						bufferAdapter.notifyDataSetChanged();
						if(bufferInfos==null || bufferInfos.size()<=0){
							tvTipBuffer.setVisibility(View.VISIBLE);
							tvTipBuffer.setText("暂无数据");
						}
						
						// Rescans the summary, so free space reflects the cleared cache.
						doGetAllInfo();
					}else{
						showToast("清除缓存失败，请重试", Toast.LENGTH_SHORT);
					}
					break;
				case GETMARKBEGIN:
					doGetMarkInfo();
					break;
				case GETMARKCOMPLETED:
					markAdapter.notifyDataSetChanged();
					break;
				case FREEMARKCOMPLETED:
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					progressDialog = null;
					// arg1 carries the number of records cleared. A negative value is shown as 0.
					int count = msg.arg1;
					
					if(count<0){
						count = 0;
					}
					showToast("本次为您清理了 "+count+" 条历史记录", Toast.LENGTH_SHORT);
					break;
				case GETCONTACTBEGIN:
					doGetContactInfo();
					break;
				case GETCONTACTCOMPLETED:
					isClickableContact = true;
					contactAdapter.notifyDataSetChanged();
					// The total is shown only when there are rows; an empty list shows 0 together
					// with the no-data tip.
					if(contactInfos!=null && contactInfos.size()>0){
						tvCountContact.setText("总通话记录："+countContact);
						progressbarContact.setVisibility(View.GONE);
						tvTipContact.setVisibility(View.GONE);
					}else{
						tvCountContact.setText("总通话记录："+0);
						progressbarContact.setVisibility(View.GONE);
						tvTipContact.setVisibility(View.VISIBLE);
						tvTipContact.setText("暂无数据");
					}
					break;
				case DELETECONTACTCOMPLETED:
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					progressDialog = null;
					
					contactAdapter.notifyDataSetChanged();
					// The selected rows are gone, so nothing is selected any more.
					cbContact.setChecked(false);
					// Also covers a box that was already clear. setChecked fires the
					// checked-change listener only when the state changes, and that listener would
					// set the count to 0 as well.
					contactAdapter.setSelectedCount(0);
					// arg1 is the number of call-log records removed. The matching rows were
					// already taken out of contactInfos just before this message, so only the
					// total and the empty tip are updated here.
					long deleteCountContact = msg.arg1;
					showToast("本次为您删除了 "+deleteCountContact+" 条通话记录", Toast.LENGTH_SHORT);
					// For example, a total of 20 records with 6 removed leaves 14.
					countContact -= deleteCountContact;
					tvCountContact.setText("总通话记录："+countContact);
					
					if(contactInfos!=null && contactInfos.size()>0){
					}else{
						tvTipContact.setVisibility(View.VISIBLE);
						tvTipContact.setText("暂无数据");
					}
					break;
				case GETMESSAGEBEGIN:
					doGetMessageInfo();
					break;
				case GETMESSAGECOMPLETED:
					isClickableMessage = true;
					progressbarMessage.setVisibility(View.GONE);
					messageAdapter.notifyDataSetChanged();
					tvCountMessage.setText("总信息数量："+countMessage);
					
					if(messageInfos!=null && messageInfos.size()>0){
						tvTipMessage.setVisibility(View.GONE);
					}else{
						tvTipMessage.setVisibility(View.VISIBLE);
						tvTipMessage.setText("暂无数据");
					}
					break;
				case DELETEMESSAGECOMPLETED:
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					progressDialog = null;
					
					messageAdapter.notifyDataSetChanged();
					cbMessage.setChecked(false);
					messageAdapter.setSelectedCount(0);
					// arg1 is the number of messages removed; the selected rows were already
					// removed from messageInfos just before this message.
					long deleteCountMessage = msg.arg1;
					showToast("本次为您删除了 "+deleteCountMessage+" 条短信", Toast.LENGTH_SHORT);
					// Same arithmetic as the call log case: 30 messages with 4 removed leaves 26.
					countMessage -= deleteCountMessage;
					tvCountMessage.setText("总信息数量："+countMessage);
					
					if(messageInfos!=null && messageInfos.size()>0){
					}else{
						tvTipMessage.setVisibility(View.VISIBLE);
						tvTipMessage.setText("暂无数据");
					}
					break;
				case FREEALLCOMPLETED:
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					progressDialog = null;
					
					if(msg.obj !=null){
						// obj is joined into the text as it is, through its toString.
						String str = "本次共为您清理了"+msg.obj+"的垃圾";
						showToast(str, Toast.LENGTH_SHORT);
						
						// A one-tap clean changes both free space and per-app cache, so both the
						// summary and the cache tab are rescanned.
						doGetAllInfo();
						doGetBufferInfo();
					}else{
						showToast("一键清理失败，请重试", Toast.LENGTH_SHORT);
					}
					break;
				case GETPACKAGEBEGIN:
					doGetPackageInfo();
					break;
				case GETPACKAGEING:
					// Each found file updates the totals and the list at once, so the tab fills in
					// while the search runs. A file that arrives already selected also raises the
					// count on the delete button.
					MyPackageInfo myPackageInfo = (MyPackageInfo) msg.obj;
					if(myPackageInfo !=null){
						countPackage++;
						sizePackage+=myPackageInfo.getSizeLong();
						packageInfos.add(myPackageInfo);
						
						packageAdapter.notifyDataSetChanged();
						tvCountPackage.setText("文件个数："+countPackage);
						tvSizePackage.setText("占用大小："+formateFileSize(sizePackage));
						if(myPackageInfo.isSelected()){
							packageAdapter.setSelectedCount(packageAdapter.getSelectedCount()+1);
							buttonLeftPackage.setText("删除已标记文件("+packageAdapter.getSelectedCount()+")");
						}
					}
					break;
				case GETPACKAGECOMPLETED:
					// The background service is started each time the apk load completes, whether
					// the entries came from the stored list or from a search.
					startBackgroundService();
					isClickablePackage = true;
					progressbarPackage.setVisibility(View.GONE);
					packageAdapter.notifyDataSetChanged();
					tvCountPackage.setText("文件个数："+countPackage);
					tvSizePackage.setText("占用大小："+formateFileSize(sizePackage));
					if(packageInfos!=null && packageInfos.size()>0){
						tvTipPackage.setVisibility(View.GONE);
					}else{
						tvTipPackage.setVisibility(View.VISIBLE);
						tvTipPackage.setText("暂无数据");
					}
					buttonLeftPackage.setText("删除已标记文件("+packageAdapter.getSelectedCount()+")");
					// Sorted only once all rows are in, then drawn again.
					packageAdapter.sort(PackageUtil.sortMethod);
					packageAdapter.notifyDataSetChanged();
					break;
				case DELETEPACKAGECOMPLETED:
					if(progressDialog!=null){
						progressDialog.dismiss();
					}
					progressDialog = null;
					
					packageAdapter.notifyDataSetChanged();
					int deleteCount = msg.arg1;
					// obj must be a boxed Long; the apk confirm dialog sends deleteSize in this
					// form.
					long deleteSize = (Long)msg.obj;
					countPackage -= deleteCount;
					sizePackage -= deleteSize;
					
					tvCountPackage.setText("文件个数："+countPackage);
					tvSizePackage.setText("占用大小："+formateFileSize(sizePackage));
					packageAdapter.setSelectedCount(0);
					buttonLeftPackage.setText("删除已标记文件("+packageAdapter.getSelectedCount()+")");
					
					// As soon as either total falls to zero or below, both are set to zero and the
					// no-data tip is shown.
					if(countPackage<=0 || sizePackage<=0){
						countPackage = 0;
						sizePackage = 0;
						tvCountPackage.setText("文件个数："+countPackage);
						tvSizePackage.setText("占用大小："+formateFileSize(sizePackage));
						tvTipPackage.setVisibility(View.VISIBLE);
						tvTipPackage.setText("暂无数据");
					}
					
					showToast("本次共为您清理了"+deleteCount+"个apk安装包，释放了"+formateFileSize(deleteSize)+"的空间", Toast.LENGTH_SHORT);
					break;
				default:
					break;
			}
		}
		/**
		 * Removes any pending message with the same code first, whoever sent it, so repeated
		 * requests collapse into one delivery at the latest delay.
		 */
		public void sleep(int what,long delayMillis){
			this.removeMessages(what);
			Message msg = obtainMessage(what);
			sendMessageDelayed(msg, delayMillis);
		}
	}
	
	/**
	 * One handler for every tap target, chosen by view id. Most action buttons check their tab's
	 * isClickable flag or isBufferDoing first, so taps during a load do nothing.
	 */
	class ViewsOnClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.layout_cleanall_all:
					if(isClickableAll){
						doCleanAll();
					}
					break;
				case R.id.layout_shortcut:
					new Shortcut().addShortcut(MainActivity.this);
					showToast("添加快捷方式成功", Toast.LENGTH_SHORT);
					break;
				case R.id.button_left_buffer:
					// A refresh tap is ignored while a scan is running.
					if(!isBufferDoing){
						isBufferDoing = true;
						doGetBufferInfo();
					}
					break;
				case R.id.button_right_buffer:
					// Cleaning is offered only when the last scan found cache; otherwise a toast
					// says none was found.
					if(bufferInfos!=null && bufferInfos.size()>0){
						showBufferConfirmDialog();
					}else{
						showToast("未发现任何残留缓存", Toast.LENGTH_SHORT);
					}
					break;
				case R.id.button_left_contact:
					if(isClickableContact){
						int countContactSelected = contactAdapter.getSelectedCount();
						if(countContactSelected<=0){
							showToast("未选中任何记录", Toast.LENGTH_SHORT);
						}else{
							// Type 0 deletes the selected rows and type 1 deletes them all. The
							// message and history dialogs use the same convention.
							showContactConfirmDialog(0);
						}
					}
					break;
				case R.id.button_right_contact:
					if(isClickableContact){
						if(contactInfos==null || contactInfos.size()<=0){
							showToast("暂无数据", Toast.LENGTH_SHORT);
						}else{
							showContactConfirmDialog(1);
						}
					}
					break;	
				case R.id.button_left_mark:
					// The loop stops at the first selected entry, so count is only ever 0 or 1. It
					// tests whether anything is selected at all.
					int count = 0;
					for(int i=0;markInfos!=null && i<markInfos.size();i++){
						if(markInfos.get(i).isSelected()){
							count++;
							break;
						}
					}
					if(count<=0){
						showToast("未选中任何记录", Toast.LENGTH_SHORT);
					}else{
						showMarkConfirmDialog(0);
					}
					break;
				case R.id.button_right_mark:
					if(markInfos==null || markInfos.size()<=0){
						showToast("暂无数据", Toast.LENGTH_SHORT);
					}else{
						showMarkConfirmDialog(1);
					}
					break;
				case R.id.button_left_message:
					if(isClickableMessage){
						int countMessageSelected = messageAdapter.getSelectedCount();
						if(countMessageSelected<=0){
							showToast("未选中任何记录", Toast.LENGTH_SHORT);
						}else{
							showMessageConfirmDialog(0);
						}
					}
					break;
				case R.id.button_right_message:
					if(isClickableMessage){
						if(messageInfos==null || messageInfos.size()<=0){
							showToast("暂无数据", Toast.LENGTH_SHORT);
						}else{
							showMessageConfirmDialog(1);
						}
					}
					break;
				case R.id.button_left_package:
					if(isClickablePackage){
						if(packageInfos!=null && packageInfos.size()>0){
							if(packageAdapter.getSelectedCount()<=0){
								showToast("未选中任何记录", Toast.LENGTH_SHORT);
							}else{
								showPackageConfirmDialog();
							}
						}else{
							showToast("暂无数据", Toast.LENGTH_SHORT);
						}
					}
					break;
				// Opens MenuActivity. The touch listener handles the menu icon's pressed style.
				case R.id.layout_menu_app:
					Intent intent = new Intent();
					intent.setClass(MainActivity.this, MenuActivity.class);
					startActivity(intent);
					break;
				case R.id.layout_item_all_app:
					changeItemBgForClick(R.id.layout_item_all_app);
					changeViewMain(R.id.layout_all_main);
					break;
				case R.id.layout_item_buffer_app:
					changeItemBgForClick(R.id.layout_item_buffer_app);
					changeViewMain(R.id.layout_buffer_main);
					break;
				case R.id.layout_item_package_app:
					changeItemBgForClick(R.id.layout_item_package_app);
					changeViewMain(R.id.layout_package_main);
					break;
				case R.id.layout_item_message_app:
					changeItemBgForClick(R.id.layout_item_message_app);
					changeViewMain(R.id.layout_message_main);
					break;
				case R.id.layout_item_contact_app:
					changeItemBgForClick(R.id.layout_item_contact_app);
					changeViewMain(R.id.layout_contact_main);
					break;
				case R.id.layout_item_mark_app:
					changeItemBgForClick(R.id.layout_item_mark_app);
					changeViewMain(R.id.layout_mark_main);
					break;
				case R.id.layout_item_recommend_app:
					// Opens TheConnect's app offer screen.
					TheConnect.getInstance(MainActivity.this).showAppOffers(MainActivity.this, false);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Contact and message rows open a detail screen with the row and its index, and
	 * onActivityResult later uses that index to update the row. History rows toggle their
	 * selection. Apk rows open a detail dialog once loading has finished.
	 */
	class ViewsOnItemClickListener implements AdapterView.OnItemClickListener{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (parent.getId()) {
				case R.id.listview_contact:
					Intent contactIntent = new Intent();
					contactIntent.setClass(MainActivity.this, ContactDetailActivity.class);
					Bundle contactBundle = new Bundle();
					ContactInfo contactInfo = contactInfos.get(position);
					contactBundle.putSerializable("ContactInfo", contactInfo);
					contactBundle.putInt("index", position);
					contactIntent.putExtras(contactBundle);
					startActivityForResult(contactIntent, CODEFORCONTACTDETAIL);
					break;
				case R.id.listview_mark:
					// A tap flips this row's selection; the header checkbox is left as it is.
					markInfos.get(position).setSelected(!markInfos.get(position).isSelected());
					markAdapter.notifyDataSetChanged();
					break;
				case R.id.listview_message:
					Intent messageIntent = new Intent();
					messageIntent.setClass(MainActivity.this, MessageDetailActivity.class);
					Bundle messageBundle = new Bundle();
					MessageInfo messageInfo = messageInfos.get(position);
					messageBundle.putSerializable("MessageInfo", messageInfo);
					messageBundle.putInt("index", position);
					messageIntent.putExtras(messageBundle);
					startActivityForResult(messageIntent, CODEFORMESSAGEDETAIL);
					break;
				case R.id.listview_package:
					if(isClickablePackage){
						MyPackageInfo packageInfo = packageInfos.get(position);
						showPackageDetailDialog(packageInfo,position);
					}
					break;
				default:
					break;
			}
			
		}
	}
	/**
	 * Returns false for every view, so the click listener still runs after the restyle. Items
	 * light up on ACTION_DOWN and go back on ACTION_UP. Other actions, such as ACTION_CANCEL,
	 * change nothing.
	 */
	class ViewsOnTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (v.getId()) {
				case R.id.layout_menu_app:
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						imgMenu.setBackgroundResource(R.drawable.img_menu_selected);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP){
						imgMenu.setBackgroundResource(R.drawable.img_menu_unselected);
					}
					break;
				case R.id.layout_item_all_app:
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						changeItemBgForTouch(R.id.layout_item_all_app,MotionEvent.ACTION_DOWN);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP){
						changeItemBgForTouch(R.id.layout_item_all_app,MotionEvent.ACTION_UP);
					}
					break;
				case R.id.layout_item_buffer_app:
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						changeItemBgForTouch(R.id.layout_item_buffer_app,MotionEvent.ACTION_DOWN);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP){
						changeItemBgForTouch(R.id.layout_item_buffer_app,MotionEvent.ACTION_UP);
					}
					break;
				case R.id.layout_item_package_app:
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						changeItemBgForTouch(R.id.layout_item_package_app,MotionEvent.ACTION_DOWN);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP){
						changeItemBgForTouch(R.id.layout_item_package_app,MotionEvent.ACTION_UP);
					}
					break;
				case R.id.layout_item_message_app:
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						changeItemBgForTouch(R.id.layout_item_message_app,MotionEvent.ACTION_DOWN);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP){
						changeItemBgForTouch(R.id.layout_item_message_app,MotionEvent.ACTION_UP);
					}
					break;
				case R.id.layout_item_contact_app:
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						changeItemBgForTouch(R.id.layout_item_contact_app,MotionEvent.ACTION_DOWN);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP){
						changeItemBgForTouch(R.id.layout_item_contact_app,MotionEvent.ACTION_UP);
					}
					break;
				case R.id.layout_item_mark_app:
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						changeItemBgForTouch(R.id.layout_item_mark_app,MotionEvent.ACTION_DOWN);
					}
					else if(event.getAction()==MotionEvent.ACTION_UP){
						changeItemBgForTouch(R.id.layout_item_mark_app,MotionEvent.ACTION_UP);
					}
					break;
				case R.id.layout_item_recommend_app:
					if(event.getAction()==MotionEvent.ACTION_DOWN){
						layoutRecommend.setBackgroundResource(R.drawable.img_bg_item_selected);
						imgRecommend.setImageResource(R.drawable.icon_recommend_selected);
						tvRecommend.setTextColor(getResources().getColor(R.color.white));
					}
					else if(event.getAction()==MotionEvent.ACTION_UP){
						layoutRecommend.setBackgroundResource(R.drawable.img_bg_item_unselected);
						imgRecommend.setImageResource(R.drawable.icon_recommend_unselected);
						tvRecommend.setTextColor(getResources().getColor(R.color.myblue));
					}
					break;
				default:
					break;
			}
			return false;
		}
	}
	
	/**
	 * Header checkboxes select or clear every row of their list and set the adapter's selected
	 * count to match: the full size when checked, 0 when cleared. The history list has no count to
	 * set.
	 */
	class ViewsOnCheckedChangedListener implements CompoundButton.OnCheckedChangeListener{
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			switch (buttonView.getId()) {
				case R.id.checkbox_mark:
					for(int i=0;markInfos!=null && i<markInfos.size();i++){
						markInfos.get(i).setSelected(isChecked);
					}
					markAdapter.notifyDataSetChanged();
					break;
				case R.id.checkbox_contact:
					for(int i=0;contactInfos!=null && i<contactInfos.size();i++){
						contactInfos.get(i).setSelected(isChecked);
					}
					contactAdapter.notifyDataSetChanged();
					if(contactInfos!=null){
						if(isChecked){
							contactAdapter.setSelectedCount(contactInfos.size());
						}else{
							contactAdapter.setSelectedCount(0);
						}
					}
					break;
				case R.id.checkbox_message:
					for(int i=0;messageInfos!=null && i<messageInfos.size();i++){
						messageInfos.get(i).setSelected(isChecked);
					}
					messageAdapter.notifyDataSetChanged();
					if(messageInfos!=null){
						if(isChecked){
							messageAdapter.setSelectedCount(messageInfos.size());
						}else{
							messageAdapter.setSelectedCount(0);
						}
					}
					break;
				case R.id.checkbox_package:
					for(int i=0;packageInfos!=null && i<packageInfos.size();i++){
						packageInfos.get(i).setSelected(isChecked);
					}
					packageAdapter.notifyDataSetChanged();
					if(packageInfos!=null){
						if(isChecked){
							packageAdapter.setSelectedCount(packageInfos.size());
							buttonLeftPackage.setText("删除已标记文件("+packageInfos.size()+")");
						}else{
							packageAdapter.setSelectedCount(0);
							buttonLeftPackage.setText("删除已标记文件("+0+")");
						}
					}
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * Asks before clearing history records: the selected ones for type 0, all of them otherwise.
	 * results[0] is shown as the cleared count; results[1] travels in arg2.
	 */
	private void showMarkConfirmDialog(final int type){
		String title = "温馨提示";
		String message = "";
		if(type==0){
			message = "确定要删除所有选中的历史记录吗？";
		}else{
			message = "确定要删除所有历史记录吗？";
		}
		
		LayoutInflater myInflater = LayoutInflater.from(this);
		View view = myInflater.inflate(R.layout.dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title_dialog);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content_dialog);
		Button buttonLeft = (Button) view.findViewById(R.id.button_left_dialog);
		Button buttonMiddle = (Button) view.findViewById(R.id.button_middle_dialog);
		Button buttonRight = (Button) view.findViewById(R.id.button_right_dialog);
		
		buttonMiddle.setVisibility(View.GONE);
		
		final Dialog dialog = new Dialog(this,R.style.dialog);
		dialog.setContentView(view);
		dialog.show();
		dialog.setCancelable(true);
		
		tvTitle.setText(""+title);
		tvContent.setText(""+message);
		
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dialog.dismiss();
				progressDialog = ProgressDialog.show(MainActivity.this,null,"正在处理，请稍候...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						// This worker thread prepares its own Looper before running the MarkUtil
						// call and quits it before Looper.loop() after posting its result, so the
						// loop returns and the thread ends.
						Looper.prepare();
						long[] results;
						if(type==0){
							results = new MarkUtil(MainActivity.this).freeMark(markInfos);
						}else{
							results = new MarkUtil(MainActivity.this).freeAllMark();
						}
						Message m = new Message();
						// Narrowed from long to int to fit arg1 and arg2.
						m.arg1 = (int)results[0];
						m.arg2 = (int)results[1];
						m.what = FREEMARKCOMPLETED;
						refreshHandler.sendMessage(m);
						Looper.myLooper().quit();
						Looper.loop();
					}
				}).start();
			}
		});
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Asks before deleting call logs: the selected groups for type 0, all of them for type 1. The
	 * worker deletes through ContactUtil, then the UI thread removes the matching rows and posts
	 * DELETECONTACTCOMPLETED.
	 */
	private void showContactConfirmDialog(final int type){
		String title = "温馨提示";
		String message = "";
		if(type==0){
			message = "确定要删除所有选中的联系人通话记录吗？";
		}else{
			message = "确定要删除所有通话记录吗？";
		}
		
		LayoutInflater myInflater = LayoutInflater.from(this);
		View view = myInflater.inflate(R.layout.dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title_dialog);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content_dialog);
		Button buttonLeft = (Button) view.findViewById(R.id.button_left_dialog);
		Button buttonMiddle = (Button) view.findViewById(R.id.button_middle_dialog);
		Button buttonRight = (Button) view.findViewById(R.id.button_right_dialog);
		
		buttonMiddle.setVisibility(View.GONE);
		
		final Dialog dialog = new Dialog(this,R.style.dialog);
		dialog.setContentView(view);
		dialog.show();
		dialog.setCancelable(true);
		
		tvTitle.setText(""+title);
		tvContent.setText(message+"          ");
		
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dialog.dismiss();
				progressDialog = ProgressDialog.show(MainActivity.this,null,"正在处理，请稍候...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						// Same Looper setup as in the history dialog: it is prepared before the
						// work and quit before loop, so the thread ends.
						Looper.prepare();
						final long[] results;
						if(type==0){
							results = new ContactUtil(MainActivity.this).deleteContact(contactInfos);
						}else{
							results = new ContactUtil(MainActivity.this).deleteAllContact(contactInfos);
						}
						// The rows removed here are the ones still flagged as selected, or all of
						// them after a delete-all. The adapter holds the list, so they are removed
						// on the UI thread; DELETECONTACTCOMPLETED then notifies the adapter.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(contactInfos!=null){
									// Walks backwards, so removing index i does not shift rows
									// that are still to be checked.
									for(int i=contactInfos.size()-1;i>=0;i--){
										if(type!=0 || contactInfos.get(i).isSelected()){
											contactInfos.remove(i);
										}
									}
								}
								Message m = new Message();
								// results[0] becomes arg1, the record count that is subtracted
								// from countContact.
								m.arg1 = (int)results[0];
								m.arg2 = (int)results[1];
								m.what = DELETECONTACTCOMPLETED;
								refreshHandler.sendMessage(m);
							}
						});
						Looper.myLooper().quit();
						Looper.loop();
					}
				}).start();
			}
		});
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Asks before deleting messages, selected ones for type 0 or all of them for type 1, following
	 * the same steps as the call log dialog.
	 */
	private void showMessageConfirmDialog(final int type){
		String title = "温馨提示";
		String message = "";
		if(type==0){
			message = "确定要删除所有选中的联系人短信吗？";
		}else{
			message = "确定要删除所有短信吗？";
		}
		
		LayoutInflater myInflater = LayoutInflater.from(this);
		View view = myInflater.inflate(R.layout.dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title_dialog);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content_dialog);
		Button buttonLeft = (Button) view.findViewById(R.id.button_left_dialog);
		Button buttonMiddle = (Button) view.findViewById(R.id.button_middle_dialog);
		Button buttonRight = (Button) view.findViewById(R.id.button_right_dialog);
		
		buttonMiddle.setVisibility(View.GONE);
		
		final Dialog dialog = new Dialog(this,R.style.dialog);
		dialog.setContentView(view);
		dialog.show();
		dialog.setCancelable(true);
		
		tvTitle.setText(""+title);
		tvContent.setText(message+"          ");
		
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				dialog.dismiss();
				progressDialog = ProgressDialog.show(MainActivity.this,null,"正在处理，请稍候...");
				new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						final long[] results;
						if(type==0){
							results = new MessageUtil(MainActivity.this).freeMessage(messageInfos);
						}else{
							results = new MessageUtil(MainActivity.this).freeAllMessage();
						}
						// The adapter holds messageInfos, so its rows are removed on the UI thread.
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if(messageInfos!=null){
									// Iterates backwards so removals do not skip the next element;
									// a delete-all removes every row.
									for(int i=messageInfos.size()-1;i>=0;i--){
										if(type!=0 || messageInfos.get(i).isSelected()){
											messageInfos.remove(i);
										}
									}
								}
								Message m = new Message();
								// results[0] is narrowed to int to fit arg1.
								m.arg1 = (int)results[0];
								m.arg2 = (int)results[1];
								m.what = DELETEMESSAGECOMPLETED;
								refreshHandler.sendMessage(m);
							}
						});
						
						Looper.myLooper().quit();
						Looper.loop();
					}
				}).start();
			}
		});
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Deletes every selected apk file. Unlike the call log and message dialogs, the rows are
	 * removed on the worker thread itself, and the freed size is summed from the rows that are
	 * taken out.
	 */
	private void showPackageConfirmDialog(){
		String title = "温馨提示";
		String message = "";
		message = "确定要删除所有选中的apk文件吗？";
		
		LayoutInflater myInflater = LayoutInflater.from(this);
		View view = myInflater.inflate(R.layout.dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title_dialog);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content_dialog);
		Button buttonLeft = (Button) view.findViewById(R.id.button_left_dialog);
		Button buttonMiddle = (Button) view.findViewById(R.id.button_middle_dialog);
		Button buttonRight = (Button) view.findViewById(R.id.button_right_dialog);
		
		buttonMiddle.setVisibility(View.GONE);
		
		final Dialog dialog = new Dialog(this,R.style.dialog);
		dialog.setContentView(view);
		dialog.show();
		dialog.setCancelable(true);
		
		tvTitle.setText(""+title);
		tvContent.setText(message+"          ");
		
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				progressDialog = ProgressDialog.show(MainActivity.this,null,"正在处理，请稍候...");
				
				new Thread(new Runnable() {
					@Override
					public void run() {
						Looper.prepare();
						int deleteCount = 0;
						long deleteSize = 0;
						
						// deleteCount comes from PackageUtil, while deleteSize is summed below
						// from the selected rows, so the two figures are worked out separately.
						deleteCount = new PackageUtil(MainActivity.this).deleteAllFile(packageInfos);
						if(packageInfos!=null){
							for(int i=packageInfos.size()-1;i>=0;i--){
								if(packageInfos.get(i).isSelected()){
									deleteSize+=packageInfos.get(i).getSizeLong();
									packageInfos.remove(i);
								}
							}
						}
						
						Message m = new Message();
						m.arg1 = deleteCount;
						// Boxed as a Long, which DELETEPACKAGECOMPLETED unboxes.
						m.obj = deleteSize;
						m.what = DELETEPACKAGECOMPLETED;
						refreshHandler.sendMessage(m);
						
						Looper.myLooper().quit();
						Looper.loop();
					}
				}).start();
			}
		});
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Shows one apk's path and size with three actions. typeInt sets the left label: 0 means
	 * installed and only shows a toast; 1 offers an update; 2 or any other value offers an
	 * install. Update and install both call installPackage.
	 */
	private void showPackageDetailDialog(final MyPackageInfo packageInfo,final int index){
		String title = packageInfo.getSoftName()+"";
		String message = "文件位置：\n"+packageInfo.getFilePath()+"\n\n大小："+packageInfo.getSizeStr();
		
		String buttonLeftText="";
		if(packageInfo.getTypeInt()==0){
			buttonLeftText = "已安装";
		}else if(packageInfo.getTypeInt()==1){
			buttonLeftText = "更新";
		}else if(packageInfo.getTypeInt()==2){
			buttonLeftText = "安装";
		}else{
			buttonLeftText = "安装";
		}
		
		String buttonMiddleText="删除";
		String buttonRightText="取消";
		
		LayoutInflater myInflater = LayoutInflater.from(this);
		View view = myInflater.inflate(R.layout.dialog, null);
		
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title_dialog);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content_dialog);
		Button buttonLeft = (Button) view.findViewById(R.id.button_left_dialog);
		Button buttonMiddle = (Button) view.findViewById(R.id.button_middle_dialog);
		Button buttonRight = (Button) view.findViewById(R.id.button_right_dialog);
		
		final Dialog dialog = new Dialog(this,R.style.dialog);
		dialog.setContentView(view);
		dialog.show();
		dialog.setCancelable(true);
		
		tvTitle.setText(""+title);
		tvContent.setText(message+"          ");
		buttonLeft.setText(""+buttonLeftText);
		buttonMiddle.setText(""+buttonMiddleText);
		buttonRight.setText(""+buttonRightText);
		
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				if(packageInfo.getTypeInt()==0){
					showToast("该软件已安装", Toast.LENGTH_SHORT);
				}else if(packageInfo.getTypeInt()==1){
					installPackage(packageInfo.getFilePath());
				}else if(packageInfo.getTypeInt()==2){
					installPackage(packageInfo.getFilePath());
				}else{
					installPackage(packageInfo.getFilePath());
				}
			}
		});
		buttonMiddle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				new PackageUtil(MainActivity.this).deleteFile(packageInfo.getFilePath());
				// index is the position captured when the row was tapped. The row is removed by
				// position, so the list must not have changed since the dialog opened.
				packageInfos.remove(index);
				// The totals drop by one file and its size. For example, 5 files totalling 40 MB,
				// less a 10 MB file, leave 4 files and 30 MB.
				countPackage--;
				sizePackage -= packageInfo.getSizeLong();
				
				showToast("本次为您清理了1个apk安装包，释放了"+packageInfo.getSizeStr()+"的空间", Toast.LENGTH_SHORT);
				
				tvCountPackage.setText("文件个数："+countPackage);
				tvSizePackage.setText("占用空间："+formateFileSize(sizePackage));
				// The selected count drops only if this row was marked.
				if(packageInfo.isSelected()){
					packageAdapter.setSelectedCount(packageAdapter.getSelectedCount()-1);
				}
				buttonLeftPackage.setText("删除已标记文件("+packageAdapter.getSelectedCount()+")");
				packageAdapter.notifyDataSetChanged();
			}
		});
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Opens the system installer for the file at path through ACTION_VIEW with the apk MIME type.
	 * The result arrives under CODEINSTALLPACKAGE and is only logged.
	 */
	private void installPackage(String path){
		Log.e("mine", "path="+path);
		Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(Uri.fromFile(new File(path)),"application/vnd.android.package-archive");
        startActivityForResult(installIntent,CODEINSTALLPACKAGE);
	}
	
	/**
	 * Turns a byte count into a short size text through the platform Formatter, using the current
	 * locale.
	 */
	public String formateFileSize(long size){
		String sizeStr = Formatter.formatFileSize(this, size);
		return sizeStr;
	}
	
	private void showToast(String text,int duration){
		Toast.makeText(this, text, duration).show();
	}
	
	/**
	 * Detail screens return the row's index and its new record count, and the total moves by the
	 * difference. For example, 50 records with a row of 8 that comes back as 3 gives 45. A count
	 * of 0 removes the row. The size check skips any index past the end of the list.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			if(requestCode == CODEFORCONTACTDETAIL){
				Bundle bundle = data.getExtras();
				if(bundle !=null){
					int index = bundle.getInt("index");
					int count = bundle.getInt("count");
					
					if(contactInfos!=null && contactInfos.size()>index){
						countContact = countContact + count - contactInfos.get(index).getCount();
						contactInfos.get(index).setCount(count);
						if(count==0){
							contactInfos.remove(index);
						}
						contactAdapter.notifyDataSetChanged();
						tvCountContact.setText("总通话记录："+countContact);
					}
				}
			}else if(requestCode == CODEFORMESSAGEDETAIL){
				Bundle bundle = data.getExtras();
				if(bundle !=null){
					int index = bundle.getInt("index");
					int count = bundle.getInt("count");
					
					if(messageInfos!=null && messageInfos.size()>index){
						countMessage = countMessage + count - messageInfos.get(index).getCount();
						messageInfos.get(index).setCount(count);
						if(count==0){
							messageInfos.remove(index);
						}
						messageAdapter.notifyDataSetChanged();
						tvCountMessage.setText("总信息数量："+countMessage);
					}
				}
			}else if(requestCode == CODEINSTALLPACKAGE){
				Log.e("mine", "kdkdkdkdkdkdkdkdk");
			}
		}else{
			if(requestCode == CODEINSTALLPACKAGE){
				Log.e("mine", "8888888888888888888888");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	protected void onDestroy() {
		super.onDestroy();
	}
	
	 /**
	  * The back key is consumed and opens the exit dialog instead of closing at once; other keys
	  * get the default handling.
	  */
	 public boolean onKeyDown(int keyCode, KeyEvent event) {  
		 boolean isInterepted = false;  
		 if(keyCode == KeyEvent.KEYCODE_BACK){  
			 showExitDialog();  
			 isInterepted = true;  
		 }else{  
		    isInterepted = super.onKeyDown(keyCode, event);  
		 }  
		 return isInterepted;  
	 }
	 
	 /**
	  * MobclickAgent is told about each pause, paired with the call in onResume.
	  */
	 protected void onPause() {
		 MobclickAgent.onPause(this);
		super.onPause();
	 }
	
	 protected void onResume() {
		 MobclickAgent.onResume(this);
		super.onResume();
		// refreshHandler is normally set in onCreate; this only covers a field that is null.
		if(refreshHandler == null){
			refreshHandler = new RefreshHandler(MainActivity.this);
		}
	}
	 
	/**
	 * Asks before leaving; confirming calls finish().
	 */
	private void showExitDialog(){
		String title = "温馨提示";
		String activityName = getString(R.string.title_app);
		String message = new StringBuilder().append("确定退出").append(activityName).append("吗?").toString();
		LayoutInflater myInflater = LayoutInflater.from(this);
		View view = myInflater.inflate(R.layout.dialog, null);
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title_dialog);
		TextView tvContent = (TextView) view.findViewById(R.id.tv_content_dialog);
		Button buttonLeft = (Button) view.findViewById(R.id.button_left_dialog);
		Button buttonMiddle = (Button) view.findViewById(R.id.button_middle_dialog);
		Button buttonRight = (Button) view.findViewById(R.id.button_right_dialog);
		
		buttonMiddle.setVisibility(View.GONE);
		
		final Dialog dialog = new Dialog(this,R.style.dialog);
		dialog.setContentView(view);
		dialog.show();
		dialog.setCancelable(true);
		
		tvTitle.setText(""+title);
		tvContent.setText(message+"          ");
		buttonLeft.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				finish();
			}
		});
		buttonRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Views of the recommend item, looked up in getAllViews and restyled on touch.
	 */
	private LinearLayout layoutRecommend;
	private ImageView imgRecommend;
	private TextView tvRecommend;
	
	/**
	 * Starts LoadBackgroundService with an explicit class and an action string;
	 * GETPACKAGECOMPLETED calls it.
	 */
	private void startBackgroundService(){
		Intent intent = new Intent();
		intent.setAction("com.melderio.dale.rubbishkiller.searchinbackground");
		intent.setClass(this,LoadBackgroundService.class);
		startService(intent);
	}
	
	/**
	 * Asks TheConnect for an update check. A result code of 0 shows its update dialog; any other
	 * code is ignored.
	 */
	private void initUpdateInterface(){
		TheConnect.getInstance(this).update(this, new IUpdateListener() {
			@Override
			public void onUpdateReturned(int resultCode) {
				switch (resultCode) {
					case 0:
						TheConnect.getInstance(MainActivity.this).showUpdateDialog(MainActivity.this);
						break;
					default:
						break;
				}
			}
		});
	}
	
}
