/*
 * Wraps one ExoPlayer bound to a PlayerView. load sets an HLS source read over HTTP and prepares
 * it; start and resume turn play-when-ready on, and pause turns it off. stop returns the player to
 * idle, which start handles by preparing again. After release the object must not be used again.
 */
package com.renmelia.bola.player;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/**
 * Plays an HLS stream with ExoPlayer on the given PlayerView. The third constructor argument is
 * taken and not used: nothing shows what it is for.
 */
public class HlsPlayer {
    private final SimpleExoPlayer player;

    public HlsPlayer(Context context, PlayerView playerView, Uri unused) {
        player = new SimpleExoPlayer.Builder(context).build();
        playerView.setPlayer(player);
    }

    public void load(Uri uri) {
        player.setMediaSource(new HlsMediaSource.Factory(new DefaultHttpDataSource.Factory())
                .createMediaSource(MediaItem.fromUri(uri)));
        player.prepare();
    }

    /** Plays, preparing again after a stop. */
    public void start() {
        // A stopped player sits in STATE_IDLE and will not play until it is prepared again; the
        // source that load set is kept.
        if (player.getPlaybackState() == Player.STATE_IDLE) player.prepare();
        player.setPlayWhenReady(true);
    }

    public void resume() {
        // Unlike start, it never prepares, so after stop it sets the flag but nothing plays.
        player.setPlayWhenReady(true);
    }

    public void pause() {
        player.setPlayWhenReady(false);
    }

    public void stop() {
        player.stop();
    }

    public void release() {
        player.release();
    }
}
