/*
 * Carries one SMS entry as plain mutable fields. They are filled through setters after the
 * no-argument constructor, with no checks, so unset strings stay null and unset numbers stay 0.
 */
package com.melderio.dale.rubbishkiller.domain;

import java.io.Serializable;

/**
 * One SMS, or one conversation thread with its message count; passed to the detail screen in an
 * Intent, hence Serializable.
 */
public class MessageInfo implements Serializable {

    /**
     * The explicit value fixes the serialization stream identifier, so Java does not compute one
     * from the shape of the class.
     */
    private static final long serialVersionUID = 1L;

    private int id;

    /**
     * Messages of one conversation share this value, while each message keeps its own id.
     */
    private int threadId;

    //联系人姓名，没有时为号码
    private String name;

    private String address;

    private String body;

    private String date;

    //1 收到的短信，其余为发出的
    private int type;

    //会话中的短信条数
    private int count;

    /**
     * This field is not transient, so the selection is serialized along with the message data.
     */
    private boolean selected;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getThreadId() {
        return threadId;
    }

    public void setThreadId(int threadId) {
        this.threadId = threadId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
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
