/*
 * Holds one chat message as the page reported it: author, text and time, all passed through as
 * plain strings without parsing.
 */
package com.renmelia.bola.inappchat.models;

/**
 * A message that the chat page reports.
 */
public class ChatMessage {
    public final String author, text, time;

    public ChatMessage(String author, String text, String time) {
        this.author = author;
        this.text = text;
        this.time = time;
    }
}
