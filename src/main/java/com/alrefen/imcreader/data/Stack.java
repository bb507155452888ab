package com.alrefen.imcreader.data;

import java.util.List;

/**
 * A stack of pages at one reading position of a manifest issue. Every page of a stack carries the
 * same portrait and landscape positions. Built by JsonHelper.processIssueManifest; not persisted.
 */
public class Stack implements Comparable<Stack> {

    public static final int LEFT_PAGE = 0;
    public static final int RIGHT_PAGE = 1;

    private Long id;
    private Long stackId;
    private boolean leftPage;
    private List<Page> pages;

    public void setId(Long id) {
        this.id = id;
    }

    public void setStackId(Long stackId) {
        this.stackId = stackId;
    }

    public boolean isLeftPage() {
        return leftPage;
    }

    public void setLeftPage(boolean leftPage) {
        this.leftPage = leftPage;
    }

    public List<Page> getPages() {
        return pages;
    }

    public void setPages(List<Page> pages) {
        this.pages = pages;
    }

    /**
     * Portrait viewer position of the stack, taken from its first page; -1 when it has no page.
     */
    public int portraitPosition() {
        if (pages == null || pages.isEmpty()) {
            return -1;
        }
        return pages.get(0).getPortraitPosition();
    }

    /**
     * Landscape viewer position of the stack, taken from its first page; -1 when it has no page.
     */
    public int landscapePosition() {
        if (pages == null || pages.isEmpty()) {
            return -1;
        }
        return pages.get(0).getLandscapePosition();
    }

    /**
     * Stacks keep manifest order: ids are given 0, 1, 2 ... within a section as they are read.
     */
    @Override
    public int compareTo(Stack another) {
        return id.compareTo(another.id);
    }
}
