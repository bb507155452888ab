package com.alrefen.imcreader.data;

import com.j256.ormlite.field.DatabaseField;

/**
 * One carousel entry of the interface feed. delta is its index in the feed's carousel array;
 * fileId is the Download row of its image; action and link say what its button does.
 */
public class CarouselMedia {

    @DatabaseField(generatedId = true, columnName = "id")
    private Long id;
    @DatabaseField(columnName = "delta")
    private int delta;
    @DatabaseField(columnName = "fileid")
    private Long fileId;
    @DatabaseField(columnName = "link")
    private String link;
    @DatabaseField(columnName = "action")
    private String action;

    public Long getId() {
        return id;
    }

    public int getDelta() {
        return delta;
    }

    public void setDelta(int delta) {
        this.delta = delta;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }
}
