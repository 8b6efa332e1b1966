/*
 * Supplies the inner contents of the Google Maps info window for markers tagged with a MapMarker.
 * It fills one layout that is inflated once in the constructor and reused for every marker. Mode 1
 * markers get a formatted point summary, while other modes get an activity status line, an icon
 * chosen by ignition and a prompt to tap for more. Because the view is shared, each call rewrites
 * every field that either mode touches.
 */
package ge.casatrade.gpscontrol.app.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.events.MapMarker;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;

import java.util.Locale;

public class CarInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    /**
     * One view serves all markers: it is filled again on each getInfoContents call.
     */
    private final View infoView;
    private final Activity activity;

    @SuppressLint("InflateParams")
    public CarInfoWindowAdapter(Activity activity) {
        this.activity = activity;
        // Inflated with no parent because the map, not a view group, hosts the result, so layout
        // parameters on the layout's root are not applied.
        this.infoView = activity.getLayoutInflater().inflate(R.layout.item_car_info, null);
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame and makes the map call
        // getInfoContents for the inner view.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // With no tag, null is returned, so the map shows its default window.
        MapMarker mapMarker = (MapMarker)marker.getTag();

        if(mapMarker != null) {
            TextView txtCarName = infoView.findViewById(R.id.txt_car_name);

            // Mode 1 shows speed, date and details and hides the status row. Other modes show the
            // status, its icon and a prompt.
            if(mapMarker.getMode() == 1) {
                TextView txtAditInfo = infoView.findViewById(R.id.txt_adit_info);
                txtAditInfo.setText(
                        String.format(Locale.getDefault(), "%s", GpsFormatHelper.formatPointInfo(activity, mapMarker.getSpeed(), mapMarker.getTimestamp(), mapMarker.getDetails()))
                );

                infoView.findViewById(R.id.txt_status).setVisibility(View.GONE);
                infoView.findViewById(R.id.ic_status_icon).setVisibility(View.GONE);
            } else {
                TextView txtStatusInfo = infoView.findViewById(R.id.txt_status);
                ImageView imgViewStatusIcon = infoView.findViewById(R.id.ic_status_icon);
                TextView txtAditInfo = infoView.findViewById(R.id.txt_adit_info);
                txtAditInfo.setText(activity.getString(R.string.click_for_more_info));

                // Duration, ignition and speed together decide the status text, and ignition alone
                // picks the icon.
                txtStatusInfo.setText(GpsFormatHelper.formatActivityTime(activity, mapMarker.getStatusDuration(), mapMarker.getIgnition(), mapMarker.getSpeed()));
                imgViewStatusIcon.setImageResource(GpsFormatHelper.getStatusIconRes(mapMarker.getIgnition()));

                // These are made visible again because a mode 1 marker may have hidden them on the
                // shared view.
                infoView.findViewById(R.id.txt_status).setVisibility(View.VISIBLE);
                infoView.findViewById(R.id.ic_status_icon).setVisibility(View.VISIBLE);
            }

            txtCarName.setText(mapMarker.getLabel());

            return infoView;
        }

        return null;
    }
}
