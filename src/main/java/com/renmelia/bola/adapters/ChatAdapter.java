/*
 * Shows each comment of a list as one text row. The list is held by reference, so the caller must
 * notify the adapter after changing it.
 */
package com.renmelia.bola.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renmelia.bola.R;
import com.renmelia.bola.models.Chat;

import java.util.List;

/**
 * One row per live comment, showing its text.
 */
public class ChatAdapter extends RecyclerView.Adapter<ChatAdapter.ViewHolder> {
    private final Context context;
    private final List<Chat> comments;

    public ChatAdapter(Context context, List<Chat> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The cast requires item_chat's root view to be a TextView; otherwise a ClassCastException
        // is thrown when the first row is created.
        return new ViewHolder((TextView) LayoutInflater.from(context).inflate(R.layout.item_chat, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // A null description is shown as empty text, because TextView treats a null text as empty.
        holder.text.setText(comments.get(position).getDescription());
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ViewHolder(TextView text) {
            super(text);
            this.text = text;
        }
    }
}
