/*
 * Pairs a display name and an icon resource id, both fixed by the constructor, with a selection
 * flag; the flag is the only field that can change afterwards.
 */
package com.melderio.dale.rubbishkiller.domain;

/**
 * One kind of history record that can be marked for clearing.
 */
public class MarkInfo {

    private String name;

    //图标的资源id
    private int iconId;

    private boolean selected;

    public MarkInfo(String name, int iconId, boolean selected) {
        this.name = name;
        this.iconId = iconId;
        this.selected = selected;
    }

    public String getName() {
        return name;
    }

    public int getIconId() {
        return iconId;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
