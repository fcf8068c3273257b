package com.app.nowandroidapplive.model;

/**
 * One block word as stored in the local database: its row id, the word itself, the date it was
 * added (already formatted for display) and whether it is selected in the list.
 */
public class BlockWords {

    private String id;
    private String blockWord;
    private String createdDate;
    private boolean selected;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBlockWord() {
        return blockWord;
    }

    public void setBlockWord(String blockWord) {
        this.blockWord = blockWord;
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
