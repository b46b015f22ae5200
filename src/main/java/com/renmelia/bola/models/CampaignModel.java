/*
 * Keeps process-wide settings in static fields with plain getters and setters. Nothing guards
 * them: a value read before it is set is null or false, and a later set replaces it for every
 * reader. Each setting is a string or a flag, so any structure inside one, such as the banner
 * JSON, is left for the reader to parse.
 */
package com.renmelia.bola.models;

/**
 * The campaign settings: where channels, news, the live score page and the chat come from, the
 * banners, the uid whose posts are announcements, and the ad and target switches. The start loads
 * them from the settings resource (res/values/settings.xml).
 */
public class CampaignModel {
    /**
     * Static fields last only while the process lives, so they must be set again after a restart;
     * MainActivity.onCreate does this on each creation.
     */
    private static String CHANNELS, NEWS, LiveScore, LiveChat, BANNERS, UID;
    private static boolean FetchAds, TARGET;

    public static String getCHANNELS() {
        return CHANNELS;
    }

    public static void setCHANNELS(String channels) {
        CHANNELS = channels;
    }

    public static String getNEWS() {
        return NEWS;
    }

    public static void setNEWS(String news) {
        NEWS = news;
    }

    public static String getLiveScore() {
        return LiveScore;
    }

    public static void setLiveScore(String liveScore) {
        LiveScore = liveScore;
    }

    /** The chat licence. */
    public static String getLiveChat() {
        return LiveChat;
    }

    public static void setLiveChat(String liveChat) {
        LiveChat = liveChat;
    }

    /** A JSON array of {"url", "redirect"} objects. */
    public static String getBANNERS() {
        return BANNERS;
    }

    public static void setBANNERS(String banners) {
        BANNERS = banners;
    }

    /** The uid whose posts are the announcements. */
    public static String getUID() {
        return UID;
    }

    public static void setUID(String uid) {
        UID = uid;
    }

    public static boolean isFetchAds() {
        return FetchAds;
    }

    public static void setFetchAds(boolean fetchAds) {
        FetchAds = fetchAds;
    }

    public static boolean isTARGET() {
        return TARGET;
    }

    public static void setTARGET(boolean target) {
        TARGET = target;
    }
}
