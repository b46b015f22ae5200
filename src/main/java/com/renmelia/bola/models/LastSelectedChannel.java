/*
 * Index into the adapter's channel list; the receiver must read it against that same list.
 */
package com.renmelia.bola.models;

/**
 * The channel picked in the player's strip, posted on EventBus.
 */
public class LastSelectedChannel {
    public final int index;

    public LastSelectedChannel(int index) {
        this.index = index;
    }
}
