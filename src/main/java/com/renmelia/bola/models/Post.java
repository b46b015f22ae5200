/*
 * Shaped like Chat, and filled the same way from a stored document through the no-argument
 * constructor.
 */
package com.renmelia.bola.models;

/**
 * A post in the posts collection: its author's uid, its time (epoch ms) and its text.
 */
public class Post extends DocumentId {
    private String uid, description;
    private long time;

    public Post() {
    }

    public String getDescription() {
        return description;
    }

    public long getTime() {
        return time;
    }
}
