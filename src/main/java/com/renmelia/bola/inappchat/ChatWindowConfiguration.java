/*
 * Bundles the values that ChatWindowView turns into URL query parameters. The fields are final and
 * package-private, so a change needs a new object. customParams must not be null, because
 * initialize iterates it.
 */
package com.renmelia.bola.inappchat;

import java.util.Map;

/**
 * What the chat window opens with: the chat licence and group, the visitor's name and email
 * (either may be null) and custom parameters.
 */
public class ChatWindowConfiguration {
    final String licence, group, visitorName, visitorEmail;
    final Map<String, String> customParams;

    public ChatWindowConfiguration(String licence, String group, String visitorName, String visitorEmail, Map<String, String> customParams) {
        this.licence = licence;
        this.group = group;
        this.visitorName = visitorName;
        this.visitorEmail = visitorEmail;
        this.customParams = customParams;
    }
}
