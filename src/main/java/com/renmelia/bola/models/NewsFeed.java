/*
 * Immutable news entry. The publish date stays display text and is never parsed, and the
 * description holds the HTML that a tap opens.
 */
package com.renmelia.bola.models;

/**
 * One news entry: title, publish date as shown, its HTML, image URL and link.
 */
public class NewsFeed {
    private final String title, publishDate, description, image, link;

    public NewsFeed(String title, String publishDate, String description, String image, String link) {
        this.title = title;
        this.publishDate = publishDate;
        this.description = description;
        this.image = image;
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public String getPublishDate() {
        return publishDate;
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }
}
