/*
 * position counts from 0 in tab order; a value out of range is ignored by the receiver.
 */
package com.renmelia.bola.models;

/**
 * Asks the start to select the tab at position, posted on EventBus.
 */
public class TabMovePosition {
    public final int position;

    public TabMovePosition(int position) {
        this.position = position;
    }
}
