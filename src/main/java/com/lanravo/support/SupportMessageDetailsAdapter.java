/*
 * Shows a ticket's comments in a RecyclerView. The adapter holds the caller's list itself, not a
 * copy, so changes to that list appear only after the caller notifies the adapter.
 * onCreateViewHolder inflates a row, and its ViewHolder looks up the three views once.
 * onBindViewHolder then fills them for each position, with the date formatted by
 * SupportMessageAdapter.formatDate.
 */
package com.lanravo.support;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanravo.R;
import com.lanravo.model.SupportTicket;

import java.util.List;

/**
 * The comments of one support ticket, oldest first as the server sends them: author, text and
 * date.
 * Row layout R.layout.skz_support_message_details_item: TextViews skz_message_details_from,
 * skz_support_message_body and skz_message_details_date.
 */
public class SupportMessageDetailsAdapter extends RecyclerView.Adapter<SupportMessageDetailsAdapter.ViewHolder> {

    /**
     * getItemCount and onBindViewHolder read this list directly, so it must not be null.
     */
    private final List<SupportTicket> mComments;

    public SupportMessageDetailsAdapter(List<SupportTicket> comments) {
        mComments = comments;
    }

    @Override
    public int getItemCount() {
        return mComments.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        SupportTicket comment = mComments.get(position);

        holder.from.setText(comment.getFrom());
        holder.body.setText(comment.getMessage());
        // formatDate gives "" for a null date and the raw string when the date cannot be parsed,
        // so a comment with an unreadable timestamp still shows text.
        holder.date.setText(SupportMessageAdapter.formatDate(comment.getCreated_at()));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is passed
        // only so that the row's layout params apply.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.skz_support_message_details_item, parent, false);
        return new ViewHolder(view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView from;
        final TextView body;
        final TextView date;

        ViewHolder(View itemView) {
            super(itemView);
            from = itemView.findViewById(R.id.skz_message_details_from);
            body = itemView.findViewById(R.id.skz_support_message_body);
            date = itemView.findViewById(R.id.skz_message_details_date);
        }
    }
}
