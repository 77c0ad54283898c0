/*
 * Holds what is known about one apk file: the file facts, the parsed package facts, its
 * install-state type as both a code and a label, an icon path and the list selection. Fields are
 * set one by one through setters without checks. equal compares only the stored fields, so a
 * freshly parsed instance can be matched against a database row whose drawable and selection are
 * unset.
 */
package com.melderio.dale.rubbishkiller.domain;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

/**
 * One apk file found on external storage, as parsed and as stored in the "rubbishkiller" table.
 */
public class MyPackageInfo {

    //文件名
    private String fileName;

    //文件路径，数据库中每条记录按它区分
    private String filePath;

    /**
     * The raw byte count; sizeStr holds the text shown for it, and nothing here keeps the two in
     * step.
     */
    private long sizeLong;

    private String sizeStr;

    //文件修改时间
    private String date;

    private String packageName;

    //软件名称
    private String softName;

    private String versionName;

    private int versionCode;

    //0 已安装, 1 新版本, 2 未安装, 3 旧版本
    private int typeInt;

    /**
     * The label text for typeInt; the caller sets the two separately.
     */
    private String typeStr;

    //图标在存储卡上的路径
    private String iconPath;

    /**
     * A UI flag only: it is not part of the stored record, and equal ignores it.
     */
    private boolean selected;

    //安装包自带的图标，只在解析时有
    private Drawable icon;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public long getSizeLong() {
        return sizeLong;
    }

    public void setSizeLong(long sizeLong) {
        this.sizeLong = sizeLong;
    }

    public String getSizeStr() {
        return sizeStr;
    }

    public void setSizeStr(String sizeStr) {
        this.sizeStr = sizeStr;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getSoftName() {
        return softName;
    }

    public void setSoftName(String softName) {
        this.softName = softName;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getTypeInt() {
        return typeInt;
    }

    public void setTypeInt(int typeInt) {
        this.typeInt = typeInt;
    }

    public String getTypeStr() {
        return typeStr;
    }

    public void setTypeStr(String typeStr) {
        this.typeStr = typeStr;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public Drawable getIcon() {
        return icon;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    /**
     * True when every field that the table stores is the same as in other; the selection and the
     * icon are not stored and are not compared.
     */
    public boolean equal(MyPackageInfo other) {
        // Strings compare through TextUtils.equals, so two nulls count as equal. For example, a
        // record and a fresh parse that differ only in selected or icon give true, while a changed
        // sizeLong gives false. Because the method is named equal and takes a MyPackageInfo, it
        // does not override Object.equals, so hashCode and collections still use identity.
        return other != null
                && TextUtils.equals(fileName, other.getFileName())
                && TextUtils.equals(filePath, other.getFilePath())
                && sizeLong == other.getSizeLong()
                && TextUtils.equals(sizeStr, other.getSizeStr())
                && TextUtils.equals(date, other.getDate())
                && TextUtils.equals(packageName, other.getPackageName())
                && TextUtils.equals(softName, other.getSoftName())
                && TextUtils.equals(versionName, other.getVersionName())
                && versionCode == other.getVersionCode()
                && typeInt == other.getTypeInt()
                && TextUtils.equals(typeStr, other.getTypeStr())
                && TextUtils.equals(iconPath, other.getIconPath());
    }
}
