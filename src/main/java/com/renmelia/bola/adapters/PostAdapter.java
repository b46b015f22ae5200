/*
 * Puts one spacer row before the posts, so each adapter position is the list index plus one, and
 * the count is size + 1 even for an empty list. The view type depends on position 0 alone. Binding
 * skips the spacer and formats each post's epoch time in the default locale's date-time style.
 */
package com.renmelia.bola.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.renmelia.bola.R;
import com.renmelia.bola.models.Post;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

/**
 * Position 0 is an empty header row; the post at index i is at position i + 1, as the fragments
 * notify it. Each post shows its text and date. The extra arguments of the second constructor
 * show no use and are kept unused.
 */
public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View types: the spacer at position 0, and post rows at every other position.
     */
    private static final int HEADER = 0, POST = 1;
    private final Context context;
    private final List<Post> posts;

    public PostAdapter(Context context, List<Post> posts) {
        this.context = context;
        this.posts = posts;
    }

    public PostAdapter(Context context, List<Post> posts, boolean unused1, boolean unused2, String unusedUid) {
        this(context, posts);
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER : POST;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == HEADER) {
            // a small spacer: a row of no size would never count as shown, so the list could not
            // tell that it is at its start
            View header = new View(context);
            // 8dp converted to pixels. At xhdpi the density is 2, which gives 16 px; the cast
            // drops any fraction.
            int size = (int) (8 * context.getResources().getDisplayMetrics().density);
            header.setMinimumWidth(size);
            header.setMinimumHeight(size);
            // An anonymous holder is used, since the spacer has no views to bind.
            return new RecyclerView.ViewHolder(header) { };
        }
        return new PostHolder(LayoutInflater.from(context).inflate(R.layout.item_post, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The spacer has nothing to bind, and casting it to PostHolder would throw.
        if (position == 0) return;
        // Shifted by one for the spacer; for example, position 3 shows the post at index 2.
        Post post = posts.get(position - 1);
        ((PostHolder) holder).description.setText(post.getDescription());
        ((PostHolder) holder).date.setText(DateFormat.getDateTimeInstance().format(new Date(post.getTime())));
    }

    @Override
    public int getItemCount() {
        return posts.size() + 1;
    }

    static class PostHolder extends RecyclerView.ViewHolder {
        final TextView description, date;

        PostHolder(View view) {
            super(view);
            description = view.findViewById(R.id.postDescription);
            date = view.findViewById(R.id.postDate);
        }
    }
}
