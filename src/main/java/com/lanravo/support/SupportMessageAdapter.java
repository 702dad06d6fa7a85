package com.lanravo.support;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lanravo.R;
import com.lanravo.activity.LanravoInternalActivity;
import com.lanravo.fragment.SupportMessageDetailsFragment;
import com.lanravo.model.SupportTicket;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The user's support tickets: subject, date and a marker for unread replies. A tap opens the
 * ticket's thread (SupportMessageDetailsFragment) in the hosting activity.
 * Row layout R.layout.skz_support_message_item: TextViews skz_message_details_subject and
 * skz_message_details_date, View skz_support_message_unread.
 */
public class SupportMessageAdapter extends RecyclerView.Adapter<SupportMessageAdapter.ViewHolder> {

    /**
     * Server timestamps are UTC ISO 8601; anything after the seconds (milliseconds, 'Z') is
     * ignored.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String DISPLAY_DATE_FORMAT = "MMM d, yyyy";

    private final List<SupportTicket> mTickets;

    public SupportMessageAdapter(List<SupportTicket> tickets) {
        mTickets = tickets;
    }

    /**
     * "2024-03-05T17:20:00.000Z" becomes "Mar 5, 2024" in the device's time zone and language.
     * A value that cannot be read is returned unchanged ("" for null).
     */
    public static String formatDate(String createdAt) {
        if (createdAt == null) {
            return "";
        }
        SimpleDateFormat parser = new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US);
        parser.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = parser.parse(createdAt, new ParsePosition(0));
        if (date == null) {
            return createdAt;
        }
        return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.getDefault()).format(date);
    }

    @Override
    public int getItemCount() {
        return mTickets.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final SupportTicket ticket = mTickets.get(position);

        holder.subject.setText(ticket.getSubject());
        holder.date.setText(formatDate(ticket.getCreated_at()));
        holder.unread.setVisibility(Boolean.TRUE.equals(ticket.getHas_unread_comments()) ? View.VISIBLE : View.INVISIBLE);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the internal activities (home included) can push a screen.
                Context context = v.getContext();
                if (context instanceof LanravoInternalActivity) {
                    ((LanravoInternalActivity) context).navigateTo(SupportMessageDetailsFragment.newInstance(ticket));
                }
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.skz_support_message_item, parent, false);
        return new ViewHolder(view);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView subject;
        final TextView date;
        final View unread;

        ViewHolder(View itemView) {
            super(itemView);
            subject = itemView.findViewById(R.id.skz_message_details_subject);
            date = itemView.findViewById(R.id.skz_message_details_date);
            unread = itemView.findViewById(R.id.skz_support_message_unread);
        }
    }
}
