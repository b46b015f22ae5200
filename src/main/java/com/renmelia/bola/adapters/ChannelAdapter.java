/*
 * Binds a list of channels to rows with a cover and a title, and marks one row as selected. A tap
 * acts according to inPlayer. Inside the player it moves the mark and reports the new index over
 * EventBus; elsewhere it starts FullScreenPlayer with a copy of the whole list and the tapped
 * index. The list is held by reference, so its owner must notify the adapter after changing it.
 */
package com.renmelia.bola.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renmelia.bola.R;
import com.renmelia.bola.activities.FullScreenPlayer;
import com.renmelia.bola.models.Channel;
import com.renmelia.bola.models.LastSelectedChannel;
import com.renmelia.bola.utils.GlideApp;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * One item per channel: its cover and title, the selected one marked. In the player a tap posts
 * LastSelectedChannel; elsewhere it opens the player on the tapped channel.
 */
public class ChannelAdapter extends RecyclerView.Adapter<ChannelAdapter.ViewHolder> {
    private final List<Channel> channels;
    private final Context context;
    private final boolean inPlayer;
    /**
     * Index of the marked row. A negative value or one past the end marks no row, since no
     * position equals it.
     */
    private int selectedIndex;

    public ChannelAdapter(List<Channel> channels, Context context, int selectedIndex, boolean inPlayer) {
        this.channels = channels;
        this.context = context;
        this.selectedIndex = selectedIndex;
        this.inPlayer = inPlayer;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_channel, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Channel channel = channels.get(position);
        holder.title.setText(channel.getTitle());
        GlideApp.with(context).load(channel.getCover()).placeholder(R.drawable.app_logo).into(holder.cover);
        holder.itemView.setSelected(position == selectedIndex);
        // The position is read at tap time and not captured at bind time, because rows can move
        // after binding without being bound again.
        holder.itemView.setOnClickListener(v -> open(holder.getAdapterPosition()));
    }

    private void open(int position) {
        // NO_POSITION comes while the row is being removed or before layout has caught up with a
        // data change; the tap is then dropped.
        if (position == RecyclerView.NO_POSITION) return;
        if (inPlayer) {
            selectedIndex = position;
            // The whole list is redrawn so that both the previously marked row and the newly
            // marked row update.
            notifyDataSetChanged();
            EventBus.getDefault().post(new LastSelectedChannel(position));
        } else {
            // The list is copied into an ArrayList, which is Serializable like Channel, so it can
            // travel as an extra. The keys are string resources, so the player must read them
            // through the same resources.
            context.startActivity(new Intent(context, FullScreenPlayer.class)
                    .putExtra(context.getString(R.string.exo_item_list), new ArrayList<>(channels))
                    .putExtra(context.getString(R.string.itemId), position)
                    .putExtra(context.getString(R.string.project_id), context.getString(R.string.project_id)));
        }
    }

    @Override
    public int getItemCount() {
        return channels.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;

        ViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.channelCover);
            title = view.findViewById(R.id.channelTitle);
        }
    }
}
