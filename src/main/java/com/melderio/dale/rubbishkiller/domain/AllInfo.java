/*
 * Holds one storage summary for display: total, used, free and reclaimable sizes, each kept twice,
 * as ready-made text and as a long number. The two sides of each pair are separate fields and no
 * setter updates the other, so callers must set both themselves.
 */
package com.melderio.dale.rubbishkiller.domain;

public class AllInfo {

    //手机总容量
    private String phoneSize;

    //已使用的容量
    private String usedSize;

    //未使用的容量
    private String unusedSize;

    //可回收的容量
    private String rubbishSize;

    /**
     * Numeric twin of phoneSize; like the other long fields it stays 0 until set, and nothing here
     * keeps it in step with the text.
     */
    private long phoneSizeLong;

    private long usedSizeLong;

    private long unusedSizeLong;

    /**
     * Numeric twin of rubbishSize; a caller that sets only the text leaves this at 0.
     */
    private long rubbishSizeLong;

    public String getPhoneSize() {
        return phoneSize;
    }

    public void setPhoneSize(String phoneSize) {
        this.phoneSize = phoneSize;
    }

    public String getUsedSize() {
        return usedSize;
    }

    public void setUsedSize(String usedSize) {
        this.usedSize = usedSize;
    }

    public String getUnusedSize() {
        return unusedSize;
    }

    public void setUnusedSize(String unusedSize) {
        this.unusedSize = unusedSize;
    }

    public String getRubbishSize() {
        return rubbishSize;
    }

    public void setRubbishSize(String rubbishSize) {
        this.rubbishSize = rubbishSize;
    }

    public long getPhoneSizeLong() {
        return phoneSizeLong;
    }

    public void setPhoneSizeLong(long phoneSizeLong) {
        this.phoneSizeLong = phoneSizeLong;
    }

    public long getUsedSizeLong() {
        return usedSizeLong;
    }

    public void setUsedSizeLong(long usedSizeLong) {
        this.usedSizeLong = usedSizeLong;
    }

    public long getUnusedSizeLong() {
        return unusedSizeLong;
    }

    public void setUnusedSizeLong(long unusedSizeLong) {
        this.unusedSizeLong = unusedSizeLong;
    }

    public long getRubbishSizeLong() {
        return rubbishSizeLong;
    }

    public void setRubbishSizeLong(long rubbishSizeLong) {
        this.rubbishSizeLong = rubbishSizeLong;
    }
}
