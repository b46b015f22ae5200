/*
 * Filled by mapping a stored document, which needs the no-argument constructor; the document id
 * comes from DocumentId.
 */
package com.renmelia.bola.models;

/**
 * A live comment under Channels/{title}/comments: its time (epoch ms), its text and its author's uid.
 */
public class Chat extends DocumentId {
    private String uid, description;
    private long time;

    public Chat() {
    }

    public String getDescription() {
        return description;
    }

    public long getTime() {
        return time;
    }
}
