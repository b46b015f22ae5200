/*
 * Immutable value for one stream: URL, title, description, cover image and a full-screen flag held
 * as an int. Being Serializable lets a list of channels travel in an Intent extra, so every field
 * must stay serializable.
 */
package com.renmelia.bola.models;

import java.io.Serializable;

/**
 * One stream of the channel list; passed to the player inside an ArrayList extra.
 */
public class Channel implements Serializable {
    private final String url, title, description, cover;
    private final int isFullscreen;

    public Channel(String url, String title, String description, String cover, int isFullscreen) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.cover = cover;
        this.isFullscreen = isFullscreen;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getCover() {
        return cover;
    }
}
