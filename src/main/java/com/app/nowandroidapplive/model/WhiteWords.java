package com.app.nowandroidapplive.model;

/**
 * One white word as stored in the local database: its row id, the word itself, the date it was
 * added (already formatted for display) and whether it is selected in the list.
 */
public class WhiteWords {

    private String id;
    private String whiteWord;
    private String createdDate;
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getWhiteWord() {
        return whiteWord;
    }

    public void setWhiteWord(String whiteWord) {
        this.whiteWord = whiteWord;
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
