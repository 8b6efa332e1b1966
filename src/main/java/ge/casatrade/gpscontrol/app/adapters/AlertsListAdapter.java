/*
 * Feeds a RecyclerView with alert rows held in one list, where a null entry stands for a loading
 * row at the bottom. getItemViewType maps null to type 1 and an alert to type 0, and
 * onCreateViewHolder inflates the matching layout. onBindViewHolder hands each alert to
 * AlertViewHolder.bind, which writes the name, a description built from the alert's kind, the
 * formatted time, the address and the read-state colours. Callers grow the list with addAlerts,
 * add and remove the loading row around a load, flag rows with markRead and reset with
 * clearAlerts, and each change sends the matching RecyclerView notification. A row click passes
 * the alert and its position to the hosting MainPageTabbed, so the context must be that activity.
 */
package ge.casatrade.gpscontrol.app.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.events.MapPoint;

import java.text.DateFormat;
import java.util.ArrayList;

public class AlertsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used for inflating rows, for resource lookups in bind and as the MainPageTabbed host on row
     * clicks.
     */
    private final Context context;
    /**
     * Backing list in display order; it may hold one null entry, the loading row, which must be
     * the last element for removeLoadingItem to work.
     */
    private final ArrayList<MapPoint> alerts = new ArrayList<>();

    public AlertsListAdapter(Context context) {
        this.context = context;
    }
    /**
     * Looks up the row's views once per inflated layout; strings are only resolved later in bind,
     * through the context passed there.
     */
    public static class AlertViewHolder extends RecyclerView.ViewHolder {
        private final TextView nameView;
        private final TextView descriptionView;
        private final TextView timeView;
        private final TextView addressView;
        private final ImageView iconView;
        private final ImageView timeImageView;
        private final ImageView locationImageView;
        /**
         * Set at the start of each bind and read by getResourceString, so buildDescription and the
         * reason lookups must run after that assignment.
         */
        private Context context;

        public AlertViewHolder(View view) {
            super(view);
            nameView = view.findViewById(R.id.alert_name);
            descriptionView = view.findViewById(R.id.alert_description);
            timeView = view.findViewById(R.id.alert_time);
            addressView = view.findViewById(R.id.alert_address);
            iconView = view.findViewById(R.id.alert_icon);
            timeImageView = view.findViewById(R.id.time_image);
            locationImageView = view.findViewById(R.id.location_image);
        }

        /**
         * Maps a numeric reason code held as text to a localised label. For example "2" gives the
         * being_late string, while any number outside 1 to 5 gives an empty string. Text that is
         * not an integer makes Integer.parseInt throw NumberFormatException.
         */
        private String getReasonText(String value) {
            int reason = Integer.parseInt(value);
            int resourceId;
            switch (reason) {
                case 1:
                    resourceId = R.string.come_early;
                    break;
                case 2:
                    resourceId = R.string.being_late;
                    break;
                case 3:
                    resourceId = R.string.movin_while_parked;
                    break;
                case 4:
                    resourceId = R.string.go_early;
                    break;
                case 5:
                    resourceId = R.string.go_late;
                    break;
                default:
                    return "";
            }
            return getResourceString(resourceId);
        }

        /**
         * Starts from the alert's subtitle and appends details that depend on the kind. The
         * generic fields plate, ownerName, driver and notes carry different values per kind, which
         * is why the same getter gets a different label in each case. For example, kind 6 with
         * plate "15" appends " - ", the park_time label, ": 15 " and the min unit. Kinds with no
         * case, such as 10 or 12, leave the subtitle unchanged.
         */
        private String buildDescription(MapPoint alert) {
            String description = alert.getSubtitle();
            switch (alert.getKind()) {
                case 1:
                    description += " - " + getResourceString(R.string.status) + ": " + alert.getPlate() + " | " +
                            getResourceString(R.string.object_name) + ": " + alert.getOwnerName();
                    break;
                case 2:
                    description += " - " + getResourceString(R.string.status) + ": " + alert.getPlate() + " | " +
                            getResourceString(R.string.zone_name) + ": " + alert.getOwnerName();
                    break;
                // Kinds 3 and 20 share one layout, as do 4 and 21 below; the two pairs differ only
                // in whether plate is labelled as an object name or a zone name.
                case 3:
                case 20:
                    description += " - " + getResourceString(R.string.object_name) + ": " + alert.getPlate() + " | " +
                            getResourceString(R.string.stop_time) + ": " + alert.getOwnerName() + " " + getResourceString(R.string.min);
                    break;
                case 4:
                case 21:
                    description += " - " + getResourceString(R.string.zone_name) + ": " + alert.getPlate() + " | " +
                            getResourceString(R.string.stop_time) + ": " + alert.getOwnerName() + " " + getResourceString(R.string.min);
                    break;
                case 5:
                    description +=
                            " - " + getResourceString(R.string.zone_name) + ": " + alert.getPlate() + " | " +
                                    getResourceString(R.string.max_speed) + ": " + alert.getOwnerName() + " " + getResourceString(R.string.km_h) + " | " +
                                    getResourceString(R.string.period) + ": " + alert.getDriver() + " " + getResourceString(R.string.sec) + " | " +
                                    getResourceString(R.string.allowed_speed) + ": " + alert.getNotes();
                    break;
                case 6:
                case 8:
                    description += " - " + getResourceString(R.string.park_time) + ": " + alert.getPlate() + " " + getResourceString(R.string.min);
                    break;
                case 7:
                    description +=
                            " - " + getResourceString(R.string.max_speed) + ": " + alert.getPlate() + " " + getResourceString(R.string.km_h) + " | " +
                                    getResourceString(R.string.period) + ": " + alert.getOwnerName() + " " + getResourceString(R.string.sec) + " | " +
                                    getResourceString(R.string.limit) + ": " + alert.getDriver() + " " + getResourceString(R.string.km_h);
                    break;
                case 9:
                    description += " - " + getResourceString(R.string.moving_period) + ": " + alert.getPlate() + " " + getResourceString(R.string.min);
                    break;
                // Plate acts as a direction flag here: exactly "1" selects the over label and any
                // other value selects the under label.
                case 11:
                    description += " - " + getResourceString(R.string.temperature) + ": " +
                            ((alert.getPlate().equals("1")) ? getResourceString(R.string.over) : getResourceString(R.string.under)) + " | " +
                            getResourceString(R.string.limit) + ": " + alert.getOwnerName() + " °C | "
                            + getResourceString(R.string.measured_temp) + ": " + alert.getDriver() + " °C";
                    break;
                // Kinds 13 and 14 turn ownerName into a reason label through getReasonText, so a
                // non-numeric ownerName throws there.
                case 13:
                    description += " - " + getResourceString(R.string.object_name) + ": " + alert.getPlate() + " | " +
                            getResourceString(R.string.alert_type) + ": " + getReasonText(alert.getOwnerName());
                    break;
                case 14:
                    description += " - " + getResourceString(R.string.zone_name) + ": " + alert.getPlate() + " | " +
                            getResourceString(R.string.alert_type) + ": " + getReasonText(alert.getOwnerName());
                    break;
                case 15:
                    description += " - " + getResourceString(R.string.park_time) + ": " + alert.getPlate();
                    break;
                // An ownerName of "0" means deceleration and anything else means acceleration.
                // Kind 17 below reads the same flag from plate instead, which shifts the remaining
                // values one getter earlier.
                case 16:
                    description +=
                            " - " + getResourceString(R.string.zone_name) + ": " + alert.getPlate() + " | " +
                                    ((alert.getOwnerName().equals("0")) ? getResourceString(R.string.deceleration) : getResourceString(R.string.acceleration_alarm)) + ": " +
                                    alert.getDriver() + " " + getResourceString(R.string.km_h) + " | " +
                                    getResourceString(R.string.limit) + ": " + alert.getNotes() + " " + getResourceString(R.string.km_h);
                    break;
                case 17:
                    description +=
                            " - " + ((alert.getPlate().equals("0")) ? getResourceString(R.string.deceleration) : getResourceString(R.string.acceleration_alarm)) + ": " +
                                    alert.getOwnerName() + " " + getResourceString(R.string.km_h) + " | " +
                                    getResourceString(R.string.limit) + ": " + alert.getDriver() + " " + getResourceString(R.string.km_h);
                    break;
                case 18:
                    description +=
                            " - " + getResourceString(R.string.zone_name) + ": " + alert.getPlate() + " | " +
                                    getResourceString(R.string.curving_angle) + ": " + alert.getOwnerName() + " ° | " +
                                    getResourceString(R.string.limit) + ": " + alert.getDriver() + " °";
                    break;
                case 19:
                    description +=
                            " - " + getResourceString(R.string.curving_angle) + ": " + alert.getPlate() + " ° | " +
                                    getResourceString(R.string.limit) + ": " + alert.getOwnerName() + " °";
                    break;
                // Kind 23 carries a sub-type in plate, which buildExtraDescription resolves.
                case 23:
                    description += buildExtraDescription(alert);
                    break;
                default:
                    break;
            }
            // Logs every built description at info level.
            Log.i("AlertsListAdapter", "Alarm Description: " + description);
            return description;


        }

        /**
         * Returns the suffix for kind 23 by parsing plate as a sub-type. 1 gives speed details, 2
         * gives engine-speed details, and 3, 6 and 7 all give temperature details. Any other
         * number gives an empty suffix, and a non-numeric plate throws NumberFormatException.
         */
        private String buildExtraDescription(MapPoint alert) {
            int reason = Integer.parseInt(alert.getPlate());
            switch (reason) {
                case 1: {
                    return " - " + getResourceString(R.string.max_speed_exceed) + ": " + alert.getOwnerName() + " " + getResourceString(R.string.km_h) + " | " +
                            getResourceString(R.string.period) + ": " + alert.getDriver() + " " + getResourceString(R.string.sec) + " | " +
                            getResourceString(R.string.allowed_speed) + ": " + alert.getNotes() + " " + getResourceString(R.string.km_h);
                }
                case 2: {
                    return " - " + getResourceString(R.string.max_rpm_exceed) + ": " + alert.getOwnerName() + " | " +
                            getResourceString(R.string.period) + ": " + alert.getDriver() + " " + getResourceString(R.string.sec) + " | " +
                            getResourceString(R.string.allowed_rpm) + ": " + alert.getNotes();
                }
                case 3:
                case 6:
                case 7: {
                    return " - " + getResourceString(R.string.max_temp_exceeded) + ": " + alert.getOwnerName() + " °C | " +
                            getResourceString(R.string.period) + ": " + alert.getDriver() + " " + getResourceString(R.string.sec) + " | " +
                            getResourceString(R.string.allowed_temp) + ": " + alert.getNotes() + " °C";
                }
            }
            return "";
        }


        /**
         * Needs the context set by bind; it is null until the first bind.
         */
        private String getResourceString(int id) {
            return context.getString(id);
        }

        /**
         * Fills every view of the row from one alert, so a recycled holder keeps nothing from its
         * previous alert. The context is stored first because buildDescription resolves its
         * strings through it.
         */
        public void bind(MapPoint alert, Context context) {
            this.context = context;
            nameView.setText(alert.getLabel());
            descriptionView.setText(buildDescription(alert));

            // Uses a short date with a medium time in the device's default locale, and builds a
            // new formatter on each bind.
            DateFormat formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
            timeView.setText(formatter.format(alert.getTime()));

            addressView.setText(alert.getAddress());
            // One tint is shared by the read icon, the time and location glyphs, and the address
            // and time text.
            int mapColor = ResourcesCompat.getColor(context.getResources(), R.color.map_color, null);
            // An unread alert is shown with a red unread icon. Both branches set the background
            // and the filter, so a recycled holder never keeps the previous row's state.
            if (!alert.isRead()) {
                iconView.setBackgroundResource(R.drawable.ic_unread);
                iconView.setColorFilter(
                        ResourcesCompat.getColor(context.getResources(), R.color.red, null)
                );
            } else {
                iconView.setBackgroundResource(R.drawable.ic_read);
                iconView.setColorFilter(mapColor);
            }
            timeImageView.setColorFilter(mapColor);
            locationImageView.setColorFilter(mapColor);
            addressView.setTextColor(mapColor);
            timeView.setTextColor(mapColor);
        }
    }

    /**
     * Row shown while more alerts load; it binds no data, since onBindViewHolder only fills
     * AlertViewHolder.
     */
    private static class LoadingViewHolder extends RecyclerView.ViewHolder {


        public LoadingViewHolder(View view) {
            super(view);
            view.findViewById(R.id.progressBar);
        }
    }

    /**
     * Remove loading item from bottom of list
     */
    public void removeLoadingItem() {
        // Assumes the last entry is the loading row added by addLoadingItem. On an empty list the
        // position is -1 and remove throws IndexOutOfBoundsException.
        int position = getItemCount() - 1;
        alerts.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * add loading item to the bottom of the list
     */
    public void addLoadingItem() {
        // getItemViewType reports this null entry as type 1, which gives the progress layout.
        alerts.add(null);
        notifyItemInserted(alerts.size() - 1);
    }

    /**
     * Mark alert as read when selected
     *
     * @param index - alert index which has been selected by user
     */
    public void markRead(int index) {
        // Updates the model and rebinds only that row, which switches its icon to the read state.
        // The index must point at an alert, not at the null loading row.
        alerts.get(index).setRead(true);
        notifyItemChanged(index);
    }

    /**
     * Add alerts to list and notify recycler view
     *
     * @param newAlerts array of new alerts
     */
    public void addAlerts(ArrayList<MapPoint> newAlerts) {
        // An empty list gets a full refresh; otherwise only the appended range is announced. For
        // example, 20 existing entries plus 10 new ones gives an insert at position 20 of 10
        // items. New alerts go after whatever is last, so a loading row still present would end up
        // above them.
        if (alerts.size() == 0) {
            alerts.addAll(newAlerts);
            notifyDataSetChanged();
        } else {
            int prevSize = alerts.size();
            alerts.addAll(newAlerts);
            notifyItemRangeInserted(prevSize, alerts.size() - prevSize);
        }
    }

    /**
     * delete all alerts from the list
     */
    public synchronized void clearAlerts() {
        // Empties the list, including any loading row, and redraws every row.
        alerts.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return alerts.size();
    }


    @Override
    public int getItemViewType(int position) {
        // Null marks the loading row (type 1); every real alert is type 0.
        return (alerts.get(position) == null) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        // Loading rows need no binding, so only alert holders are filled.
        if (holder instanceof AlertViewHolder) {
            AlertViewHolder viewHolder = (AlertViewHolder) holder;
            // Passes the adapter's context, which the holder keeps for its string lookups.
            viewHolder.bind(alerts.get(position), context);
            // The listener captures the position at bind time and is replaced on every bind, so a
            // reused view never keeps an older row's listener.
            viewHolder.itemView.setOnClickListener(v -> onRowClick(position, v));
        }
    }

    /**
     * Pass the selected alert to the main screen
     *
     * @param position alert index which user have selected
     * @param view     view
     */
    private void onRowClick(int position, View view) {
        ((MainPageTabbed) context).openAlert(alerts.get(position), position);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 0 is an alert row and any other type is the loading row. Layouts are inflated
        // without attaching to the parent, so RecyclerView can add them itself.
        if (viewType == 0) {   // Alert item layout
            View view = LayoutInflater.from(context).inflate(R.layout.row_alert_list, parent, false);
            return new AlertViewHolder(view);
        } else {   // View type 1 :loading last element of list
            View view = LayoutInflater.from(context).inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(view);
        }
    }
}
