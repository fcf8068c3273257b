package com.app.nowandroidapplive.model;

/**
 * One message as shown in the message list and stored in the local database.
 *
 * <p>Every value the server or the database hands over is kept as text, including the
 * coordinates and the read flag ("1" once read). {@code id} is the local database row id and
 * {@code msgId} the server's id of the message. {@code selected} is only the list's
 * multi-selection state and is never stored.
 */
public class Message {

    private String id;
    private String msgId;
    private String tag;
    private String message;
    private String imgURL;
    private String latitude;
    private String longitude;
    private String createdDate;
    private String channel;
    private String read;
    private String userName;
    private String photoPath;
    private String thumbnail;
    private String loc;
    private boolean annonymous;
    private boolean selected;
    private String androidDeviceID;
    private int locationOrder;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getMsgId() {
        return msgId;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getImgURL() {
        return imgURL;
    }

    public void setImgURL(String imgURL) {
        this.imgURL = imgURL;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getRead() {
        return read;
    }

    public void setRead(String read) {
        this.read = read;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPhotoPath() {
        return photoPath;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getLoc() {
        return loc;
    }

    public void setLoc(String loc) {
        this.loc = loc;
    }

    public boolean isAnnonymous() {
        return annonymous;
    }

    public void setAnnonymous(boolean annonymous) {
        this.annonymous = annonymous;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public String getAndroidDeviceID() {
        return androidDeviceID;
    }

    public void setAndroidDeviceID(String androidDeviceID) {
        this.androidDeviceID = androidDeviceID;
    }

    public int getLocationOrder() {
        return locationOrder;
    }

    public void setLocationOrder(int locationOrder) {
        this.locationOrder = locationOrder;
    }
}
