/*
 * Shows one card per HistoryRecord in a RecyclerView, with start and end addresses and full
 * date-times, short start and stop badges, distance, trip duration, average and maximum speed, and
 * a highlight for the selected position. The adapter and every view holder share the same items
 * list, so a change the caller makes to it is seen by both once the adapter is notified. A tap on
 * the card, its start area or its stop area posts a HistoryEntry on the default EventBus carrying
 * side -1, 0 or 1 and the tapped record.
 */
package ge.casatrade.gpscontrol.app.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.events.HistoryEntry;
import ge.casatrade.gpscontrol.app.events.HistoryRecord;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;

import org.greenrobot.eventbus.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder> {

    private final ArrayList<HistoryRecord> items;
    /**
     * Set in onCreateViewHolder and read in onBindViewHolder. RecyclerView creates a holder before
     * binding it, so this is set before the first bind.
     */
    private Context context;
    /**
     * NO_POSITION (-1) leaves every card white. setSelectedPosition does not notify the adapter,
     * so a new highlight shows only once the affected cards are rebound.
     */
    private int selectedPosition = RecyclerView.NO_POSITION;
    private final SimpleDateFormat dateTimeFormat;
    private final SimpleDateFormat timeFormat;

    public HistoryAdapter(ArrayList<HistoryRecord> _items) {
        items = _items;

        // Both formats use the default locale and the time zone that is current when the adapter
        // is built. A start at 14:07 local time shows as "14:07" in the badge and with its day,
        // month and year in front in the subtitle.
        dateTimeFormat = new SimpleDateFormat("dd/MM/yyyy - HH:mm", Locale.getDefault());
        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
    }

    @Override
    public HistoryViewHolder onCreateViewHolder(ViewGroup parent, final int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_history, parent, false);

        HistoryViewHolder holder = new HistoryViewHolder(v);
        holder.setItems(items);

        context = parent.getContext();

        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    public void setSelectedPosition(int _selectedPosition) {
        selectedPosition = _selectedPosition;
    }

    @Override
    public void onBindViewHolder(final HistoryViewHolder holder, int position) {
        String startTimeDateFormatted = dateTimeFormat.format(new Date(items.get(position).getStartTime()));
        String endTimeDateFormatted = dateTimeFormat.format(new Date(items.get(position).getEndTime()));

        String startTimeFormatted = timeFormat.format(new Date(items.get(position).getStartTime()));
        String endTimeFormatted = timeFormat.format(new Date(items.get(position).getEndTime()));

        HistoryRecord item = items.get(position);

        holder.startTitle.setText(String.format(Locale.getDefault(), "%s", item.getStartAddress()));
        holder.stopTitle.setText(String.format(Locale.getDefault(), "%s", item.getEndAddress()));
        holder.stopSub.setText(endTimeDateFormatted);
        holder.startSub.setText(startTimeDateFormatted);

        final String meters = context.getString(R.string.m_meters);
        final float distance = item.getDistance();

        // Units switch only above 1000. A distance of 1500 gives "1.50" (in the locale's decimal
        // style) followed by the km string. Exactly 1000 stays in meters and prints as "1000.0",
        // because %s formats the float with its decimal part.
        if (distance > 1000) {
            final String kiloMeters = context.getString(R.string.km);
            holder.distanceText.setText(String.format(Locale.getDefault(), "%.2f %s", (distance / 1000), kiloMeters));
        } else {
            holder.distanceText.setText(String.format(Locale.getDefault(), "%s %s", distance, meters));
        }

        // A start of 0 and an end of 90000 milliseconds pass 90000 to formatDuration.
        final long durationMillis = item.getEndTime() - item.getStartTime();

        final String formattedDuration = GpsFormatHelper.formatDuration(context, durationMillis);
        holder.avgSpeedText.setText(String.format(Locale.getDefault(), "%s %s", item.getAverageSpeed(), context.getString(R.string.km_h)));
        holder.maxSpeedText.setText(String.format(Locale.getDefault(), "%s %s", item.getMaxSpeed(), context.getString(R.string.km_h)));
        holder.timeText.setText(String.format(Locale.getDefault(), "%s", formattedDuration));

        holder.startTimeText.setText(String.format(Locale.getDefault(), "%s: %s", context.getString(R.string.start), startTimeFormatted));
        holder.stopTimeText.setText(String.format(Locale.getDefault(), "%s: %s", context.getString(R.string.stop), endTimeFormatted));

        holder.cardView.setCardBackgroundColor(selectedPosition == position ?
                                            androidx.core.content.ContextCompat.getColor(context, R.color.selected_item_color) : Color.WHITE);
        // The record is stored under a keyed tag, which is separate from the plain integer tags
        // that onClick reads.
        holder.cardView.setTag(R.string.key_selected_history_object, item);
    }

    public static class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private ArrayList<HistoryRecord> items;

        CardView cardView;
        TextView startTitle;
        TextView startSub;
        TextView stopTitle;
        TextView stopSub;
        TextView distanceText;
        TextView maxSpeedText;
        TextView timeText;
        TextView avgSpeedText;
        TextView startTimeText;
        TextView stopTimeText;
        CheckBox deselectCheckBox;

        RelativeLayout startHolder;
        RelativeLayout stopHolder;

        HistoryViewHolder(View v) {
            super(v);

            // The root and the two holders each get an integer tag because onClick unboxes the tag
            // of whichever view was tapped: -1 for the card, 0 for the start side and 1 for the
            // stop side.
            v.setOnClickListener(this);
            v.setTag(-1);

            cardView = v.findViewById(R.id.cv);
            startTitle = v.findViewById(R.id.start_title);
            startSub = v.findViewById(R.id.start_sub);
            stopTitle = v.findViewById(R.id.stop_title);
            stopSub = v.findViewById(R.id.stop_subtitle);

            distanceText = v.findViewById(R.id.distance_val);
            maxSpeedText = v.findViewById(R.id.max_speed_val);
            timeText = v.findViewById(R.id.time_val);
            avgSpeedText = v.findViewById(R.id.avg_speed_val);

            startTimeText = v.findViewById(R.id.badge_start_time);
            stopTimeText = v.findViewById(R.id.badge_end_time);

            deselectCheckBox = v.findViewById(R.id.checkbox_deselect);

            startHolder = v.findViewById(R.id.start_holder);
            startHolder.setTag(0);

            stopHolder = v.findViewById(R.id.stop_holder);
            stopHolder.setTag(1);

            startHolder.setOnClickListener(this);
            stopHolder.setOnClickListener(this);
        }

        /**
         * Receives the adapter's own list, so the clamping in onClick sees its current size.
         */
        public void setItems(ArrayList<HistoryRecord> items) {
            this.items = items;
        }

        @Override
        public void onClick(View v) {
            int viewSide = (int)v.getTag();

            // Checked on every tap, including taps dropped by the early return below.
            deselectCheckBox.setChecked(true);

            int index = getAdapterPosition();
            // An index at or past the end is clamped to the last record. The event still carries
            // the unclamped adapter position.
            index = index >= items.size() ? items.size() - 1 : index;
            // No position (a card being replaced) or no records: there is nothing to select.
            if (index < 0) return;

            // The first argument is the tag read above, so a tap on the card itself reports side
            // -1. The record comes from the clamped index.
            EventBus.getDefault().post(new HistoryEntry(viewSide, getAdapterPosition(), items.get(index), true));
        }
    }
}
