/*
 * Describes one app's cache entry for a list: a display name, the cache size as text and as a
 * number, an icon and a system-app flag. copy lets one instance take over all five values of
 * another.
 */
package com.melderio.dale.rubbishkiller.domain;

import android.graphics.drawable.Drawable;

public class BufferInfo {

    //名称
    private String name;

    //缓存大小
    private String cacheSize;

    //缓存大小
    private long cacheSizeLong;

    //图标
    private Drawable drawable;

    //是否是系统应用
    private boolean isSystemApp;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(String cacheSize) {
        this.cacheSize = cacheSize;
    }

    public boolean isSystemApp() {
        return isSystemApp;
    }

    public void setSystemApp(boolean systemApp) {
        isSystemApp = systemApp;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(Drawable drawable) {
        this.drawable = drawable;
    }

    /**
     * Copies all five fields by plain assignment, so the Drawable object is shared between both
     * instances rather than duplicated.
     */
    public void copy(BufferInfo bufferFileInfo) {
        this.name = bufferFileInfo.getName();
        this.cacheSize = bufferFileInfo.getCacheSize();
        this.drawable = bufferFileInfo.getDrawable();
        this.isSystemApp = bufferFileInfo.isSystemApp();
        this.cacheSizeLong = bufferFileInfo.getCacheSizeLong();
    }

    public long getCacheSizeLong() {
        return cacheSizeLong;
    }

    public void setCacheSizeLong(long cacheSizeLong) {
        this.cacheSizeLong = cacheSizeLong;
    }
}
