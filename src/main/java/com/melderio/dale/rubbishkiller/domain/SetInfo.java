package com.melderio.dale.rubbishkiller.domain;

/**
 * One row of the menu screen: a name and its content.
 */
public class SetInfo {

    private String name;

    /**
     * Null on the about row, which SetAdapter draws without reading it.
     */
    private String content;

    public SetInfo(String name, String content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public String getContent() {
        return content;
    }
}
