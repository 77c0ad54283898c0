/*
 * Shows MyPackageInfo entries (icon, name, size and install-state type) in a list and lets the
 * user toggle each item's selection by tapping its selection area, keeping a running count on an
 * external button. Icons come from ImageManager: a cached bitmap is used at once, otherwise a
 * shared default icon is shown and an asynchronous load starts. When that load finishes,
 * imageLoaded finds the ImageView in the list by the tag iconPath + position. setButton must be
 * called before any toggle or image callback, because addCount, cutCount and imageLoaded use the
 * button and list view it stores.
 */
package com.melderio.dale.rubbishkiller.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.melderio.dale.rubbishkiller.R;
import com.melderio.dale.rubbishkiller.domain.MyPackageInfo;
import com.melderio.dale.rubbishkiller.service.ImageManager;

import java.io.File;
import java.util.List;

public class MyPackageAdapter extends ArrayAdapter implements ImageManager.ImageDownloaderCallback {
	private Context context;
	private LayoutInflater inflater;
	private List<MyPackageInfo> packageInfos;
	/**
	 * Changed only by row toggles and setSelectedCount; it is never recomputed from the items'
	 * selected flags, so a caller whose list starts with selected items must set it to match.
	 */
	private int selectedCount = 0;
	private Button button;
	private ListView listview;
	private ImageManager imageManager;
	private Drawable drawableDefault;
	/**
	 * Directory under external storage, used both as ImageManager's storage root and as the folder
	 * for icon paths built from package names.
	 */
	private String baseUrl;

	public MyPackageAdapter(Context context, List<MyPackageInfo> packageInfos) {
		super(context,0, packageInfos);
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		this.packageInfos = packageInfos;
		File saveFile = Environment.getExternalStorageDirectory();
		baseUrl = saveFile.getAbsolutePath() + "/dami/rubbishkiller";
		imageManager = new ImageManager(context, baseUrl, 15);
		// A single placeholder instance is shared by every row whose icon is still loading.
		drawableDefault = new BitmapDrawable(BitmapFactory.decodeResource(
				context.getResources(), R.drawable.ic_launcher));
	}

	/**
	 * Stores the button whose label shows the count and the list view that imageLoaded searches.
	 */
	public void setButton(Button button, ListView listview) {
		this.button = button;
		this.listview = listview;
	}

	@Override
	public int getCount() {
		return packageInfos.size();
	}

	@Override
	public Object getItem(int position) {
		return position < packageInfos.size() ? packageInfos.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position < packageInfos.size() ? position : -1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		PackageViewHolder holder = null;
		MyPackageInfo packageInfo = null;

		if (packageInfos != null) {
			packageInfo = packageInfos.get(position);
		}

		if (null == convertView) {
			holder = new PackageViewHolder();
			convertView = inflater.inflate(R.layout.item_package, parent, false);
			holder.img = (ImageView) convertView.findViewById(R.id.img_item);
			holder.name = (TextView) convertView.findViewById(R.id.tv_name_item);
			holder.size = (TextView) convertView.findViewById(R.id.tv_size_item);
			holder.type = (TextView) convertView.findViewById(R.id.tv_type_item);
			holder.tvSelected = (TextView) convertView
					.findViewById(R.id.tv_selected_item);
			holder.cb = (CheckBox) convertView.findViewById(R.id.checkbox_item);
			holder.layoutSelected = (LinearLayout) convertView
					.findViewById(R.id.layout_selected_item);
			convertView.setTag(holder);
		} else {
			holder = (PackageViewHolder) convertView.getTag();
		}

		if (packageInfo != null) {
			// The colour is set in both branches so a recycled row never keeps the colour of its
			// previous item.
			if (packageInfo.getTypeInt() == 2) {// 2代表未安装
				holder.type.setTextColor(context.getResources().getColor(
						R.color.uninstalled));
			} else {// 0代表已安装,1代表新版本,3代表旧版本
				holder.type
						.setTextColor(context.getResources().getColor(R.color.content));
			}

			// Concatenating with "" turns a null field into the text "null" instead of throwing.
			holder.size.setText("" + packageInfo.getSizeStr());
			holder.name.setText("" + packageInfo.getSoftName());
			holder.cb.setChecked(packageInfo.isSelected());
			holder.type.setText("" + packageInfo.getTypeStr());
			if (packageInfo.isSelected()) {
				holder.tvSelected.setTextColor(context.getResources().getColor(
						R.color.myred));
				holder.tvSelected.setText("已标记");
			} else {
				holder.tvSelected.setTextColor(context.getResources().getColor(
						R.color.myblue));
				holder.tvSelected.setText("未标记");
			}

			// The listener is replaced on every bind, so a recycled row toggles the item it now
			// shows, not the one it was created for.
			final MyPackageInfo clickedInfo = packageInfo;
			holder.layoutSelected.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The flag flips first, then every visible row redraws, then the count moves.
					// For example, with a count of 3, tapping an unselected item marks it, the
					// count becomes 4 and the button reads "(4)".
					clickedInfo.setSelected(!clickedInfo.isSelected());
					getAdapter().notifyDataSetChanged();
					if (clickedInfo.isSelected()) {
						addCount();
					} else {
						cutCount();
					}
				}
			});

			// Tagging with path plus position lets imageLoaded find exactly this row. If the row
			// is rebound to another item before the load ends, its tag changes, the lookup fails
			// and the late bitmap is dropped.
			holder.img.setTag(packageInfo.getIconPath() + position);
			if (packageInfo.getIconPath() != null
					&& !packageInfo.getIconPath().equals("")) {
				Bitmap bitmap = imageManager.getBitmapFromCache(packageInfo
						.getIconPath());// 此处使用存储到本地的路径作为key取回缓存
				// Showing the placeholder at once keeps a recycled row from showing the previous
				// item's icon while the load runs.
				if (bitmap == null) {
					holder.img.setBackgroundDrawable(drawableDefault);
					imageManager.loadImage(packageInfo.getIconPath(), position, this);
				} else {
					holder.img.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			} else {// 没有图标路径时使用本地存储的路径
				// With no icon path one is built from the package name and written back to the
				// item, so later calls hit the cache with the same key; the image is tagged again
				// with it, so imageLoaded finds the view.
				packageInfo.setIconPath(baseUrl + "/"
						+ packageInfo.getPackageName() + ".png");
				holder.img.setTag(packageInfo.getIconPath() + position);
				Bitmap bitmap = imageManager.getBitmapFromCache(packageInfo
						.getIconPath());
				if (bitmap == null) {// 缓存中没有对应的图片
					holder.img.setBackgroundDrawable(drawableDefault);
					imageManager.loadImage(packageInfo.getIconPath(), position, this);
				} else {
					holder.img.setBackgroundDrawable(new BitmapDrawable(bitmap));
				}
			}
		}
		return convertView;
	}

	/**
	 * Lets the anonymous click listener reach the adapter, since `this` inside the listener is the
	 * listener itself.
	 */
	private MyPackageAdapter getAdapter() {
		return this;
	}

	/**
	 * Caches one row's child views in the row's tag, so only newly inflated rows call
	 * findViewById.
	 */
	protected class PackageViewHolder {
		public ImageView img;
		public TextView name;
		public TextView size;
		public TextView type;
		public TextView tvSelected;
		public CheckBox cb;
		public LinearLayout layoutSelected;
	}

	public void setSelectedCount(int selectedCount) {
		this.selectedCount = selectedCount;
	}

	public int getSelectedCount() {
		return selectedCount;
	}

	/**
	 * Called after a row becomes selected. For example, a count of 2 becomes 3 and the button
	 * label ends in "(3)".
	 */
	private void addCount() {
		selectedCount++;
		button.setText("删除已标记文件(" + selectedCount + ")");
	}

	/**
	 * Called after a row is unselected; it lowers the count by one and rewrites the button label.
	 */
	private void cutCount() {
		selectedCount--;
		button.setText("删除已标记文件(" + selectedCount + ")");
	}

	@Override
	public void imageLoaded(Bitmap bitmap, String imageUrl, int itemid) {
		// findViewWithTag searches only the list's current child views, so it returns null once
		// the row has scrolled away or been rebound.
		ImageView img = (ImageView) listview.findViewWithTag(imageUrl + itemid);
		if (bitmap != null && img != null) {
			// The bitmap is applied only when both the image and a matching row exist.
			img.setBackgroundDrawable(new BitmapDrawable(bitmap));
		}
	}

	@Override
	public void imageSearchComplected(Bitmap bitmap, String imagePath) {

	}

	@Override
	public void imageUpdateProgress(String progress, int itemid) {

	}
}
