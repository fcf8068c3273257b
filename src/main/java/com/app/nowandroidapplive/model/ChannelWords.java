package com.app.nowandroidapplive.model;

/**
 * One channel word as stored in the local database: its row id, the word itself, the date it was
 * added (already formatted for display) and whether it is selected in the list.
 */
public class ChannelWords {

    private String id;
    private String channelWord;
    private String createdDate;
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getChannelWord() {
        return channelWord;
    }

    public void setChannelWord(String channelWord) {
        this.channelWord = channelWord;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
