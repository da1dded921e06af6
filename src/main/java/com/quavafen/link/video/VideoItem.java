/*
 * Holds one page's level and URL; VideoAdapter copies the level into the page's holder and hands
 * the URL to the preloader.
 */
package com.quavafen.link.video;

/**
 * One page of the pager.
 */
public class VideoItem {

    private int level;

    private String url;

    private String playUrl;

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPlayUrl(String playUrl) {
        this.playUrl = playUrl;
    }
}
