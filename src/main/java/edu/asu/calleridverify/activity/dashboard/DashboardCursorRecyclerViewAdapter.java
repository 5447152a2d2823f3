/*
 * A RecyclerView adapter that owns one cursor at a time: swapCursor closes the previous cursor and
 * redraws the list. Each bind moves the cursor to its row and copies that row's columns into an
 * Intent for the feedback screen. The same Intent's extras fill the item's views through setViews,
 * which the feedback screen also uses for its own header.
 */
package edu.asu.calleridverify.activity.dashboard;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import edu.asu.calleridverify.R;

/**
 * Shows the dashboard rows of a cursor, each as a layout_dashboard_item. Picking a call alert
 * (types 1 to 3) opens the feedback screen for it.
 */
public class DashboardCursorRecyclerViewAdapter extends RecyclerView.Adapter<DashboardCursorRecyclerViewAdapter.ViewHolder> {

    /**
     * Holds only the item view, so binding looks up the child views afresh each time.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }

    private final Context context;
    /**
     * Null means no rows: getItemCount then reports 0, so no item is bound.
     */
    private Cursor cursor;

    public DashboardCursorRecyclerViewAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    /** Shows the rows of a new cursor and closes the old one. */
    public void swapCursor(Cursor newCursor) {
        // Closing here means the adapter owns every cursor it is given, so a caller must not close
        // a cursor after handing it over.
        if (cursor != null) {
            cursor.close();
        }
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_dashboard_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The row must be selected first, because the getters below read from the cursor's current
        // position.
        cursor.moveToPosition(position);
        final Intent intent = new Intent(context, GetFeedbackActivity.class);
        intent.putExtra("msg_uuid", cursor.getString(cursor.getColumnIndex("msg_uuid")));
        intent.putExtra("msg_sender", cursor.getString(cursor.getColumnIndex("msg_sender")));
        intent.putExtra("msg_type", cursor.getInt(cursor.getColumnIndex("msg_type")));
        intent.putExtra("msg_title", cursor.getString(cursor.getColumnIndex("msg_title")));
        intent.putExtra("msg_body", cursor.getString(cursor.getColumnIndex("msg_body")));
        intent.putExtra("msg_time", cursor.getLong(cursor.getColumnIndex("msg_time")));

        // Read back from the Intent so the views and the click use exactly the values the Intent
        // will carry.
        final int type = intent.getIntExtra("msg_type", -1);
        setViews(context, holder.itemView, type, intent.getStringExtra("msg_title"), intent.getStringExtra("msg_body"),
                intent.getLongExtra("msg_time", 0L));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only call alerts, types 1 to 3, open the feedback screen. Plain messages ignore
                // the click, though the listener is still set.
                if (type >= 1 && type <= 3) {
                    context.startActivity(intent);
                }
            }
        });
    }

    /**
     * Fills a layout_dashboard_item: title, body, the time relative to now, and a background colour
     * for the type (1 secure, 2 caution, 3 warning, anything else a plain message).
     */
    public static void setViews(Context context, View view, int type, String title, String body, long time) {
        ((TextView) view.findViewById(R.id.tv_item_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_item_body)).setText(body);
        ((TextView) view.findViewById(R.id.tv_item_time)).setText(
                DateUtils.getRelativeTimeSpanString(time, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS));

        // Holds a colour resource id, which ContextCompat.getColor below turns into an actual
        // colour; for example, type 2 picks call_caution.
        int color;
        if (type == 1) {
            color = R.color.call_secure;
        } else if (type == 2) {
            color = R.color.call_caution;
        } else if (type == 3) {
            color = R.color.call_warning;
        } else {
            color = R.color.call_message;
        }
        view.setBackgroundColor(ContextCompat.getColor(context, color));
    }
}
