/*
 * userExist is false when the start screen's sign-out menu posts this.
 */
package com.renmelia.bola.models;

/**
 * Tells the profile tab whether a user is still signed in, posted on EventBus.
 */
public class SessionUpdateStatus {
    public final boolean userExist;

    public SessionUpdateStatus(boolean userExist) {
        this.userExist = userExist;
    }
}
