/*
 * Carries one call-log entry as plain mutable fields, each with a getter and setter and no checks.
 * An instance is filled field by field after the no-argument constructor, so anything left unset
 * stays null, 0 or false.
 */
package com.melderio.dale.rubbishkiller.domain;

import java.io.Serializable;

/**
 * One call-log record, or one number's group of records with their count; passed to the detail
 * screen in an Intent, hence Serializable.
 */
public class ContactInfo implements Serializable {

    /**
     * The explicit value fixes the serialization stream identifier, so Java does not compute one
     * from the shape of the class.
     */
    private static final long serialVersionUID = 1L;

    private int id;

    private String name;

    private String number;

    private String date;

    //通话时长
    private String duration;

    //1 已接, 2 已拨, 其余未接
    private int type;

    //该号码的通话记录条数
    private int count;

    /**
     * This field is not transient, so the selection state travels with the object when it is
     * serialized into an Intent.
     */
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
