/*
 * Turns a list of news entries into rows with image, title and date, loading each image through
 * Glide with the app logo as placeholder. Tapping a row starts HtmlViewer with the entry's HTML
 * under the key EXTRA_TABLE_HTML, so the viewer must read that exact key.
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
import com.renmelia.bola.activities.HtmlViewer;
import com.renmelia.bola.models.NewsFeed;
import com.renmelia.bola.utils.GlideApp;

import java.util.List;

/**
 * One item per news entry: image, title and date. A tap opens the entry's HTML in HtmlViewer.
 * The int argument shows no use and is kept unused.
 */
public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.ViewHolder> {
    private final Context context;
    private final List<NewsFeed> news;

    public NewsAdapter(Context context, List<NewsFeed> news, int unused) {
        this.context = context;
        this.news = news;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_news, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        NewsFeed entry = news.get(position);
        holder.title.setText(entry.getTitle());
        holder.date.setText(entry.getPublishDate());
        GlideApp.with(context).load(entry.getImage()).placeholder(R.drawable.app_logo).into(holder.image);
        // The entry is captured at bind time. If the list changes without a notify, a tap opens
        // the entry that was bound, not the one now at that index.
        holder.itemView.setOnClickListener(v -> context.startActivity(new Intent(context, HtmlViewer.class)
                .putExtra("EXTRA_TABLE_HTML", entry.getDescription())));
    }

    @Override
    public int getItemCount() {
        return news.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title, date;

        ViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.newsImage);
            title = view.findViewById(R.id.newsTitle);
            date = view.findViewById(R.id.newsDate);
        }
    }
}
