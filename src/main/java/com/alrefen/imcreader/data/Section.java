package com.alrefen.imcreader.data;

import java.util.List;

/**
 * A section of a manifest issue: an ordered list of stacks sharing one orientation mode. Built by
 * JsonHelper.processIssueManifest; not persisted.
 */
public class Section implements Comparable<Section> {

    /** Manifest "orientationMode" value of a section whose stacks are shown two up in landscape. */
    public static final int ORIENTATION_SPREAD = 1;

    private Long id;
    private Long sectionId;
    private String title;
    private String description;
    private int orientation;
    private List<Stack> stacks;

    public void setId(Long id) {
        this.id = id;
    }

    public void setSectionId(Long sectionId) {
        this.sectionId = sectionId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public List<Stack> getStacks() {
        return stacks;
    }

    public void setStacks(List<Stack> stacks) {
        this.stacks = stacks;
    }

    /**
     * Sections keep manifest order: ids are given 0, 1, 2 ... as they are read.
     */
    @Override
    public int compareTo(Section another) {
        return id.compareTo(another.id);
    }
}
