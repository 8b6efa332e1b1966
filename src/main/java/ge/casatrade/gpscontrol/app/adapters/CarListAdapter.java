/*
 * Fills a ListView row for each VehicleState, reusing inflated rows through a view holder stored
 * as the row's tag. The speed or duration text, the activity time and the status icon come from
 * GpsFormatHelper. The vehicle icon comes from a bitmap cache shared by the hosting MainPageTabbed
 * or, on a miss, from a Glide download that is scaled and then stored in that cache. The context
 * must be that activity, since getView casts it to reach the cache.
 */
package ge.casatrade.gpscontrol.app.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.events.VehicleState;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Binds VehicleState rows. Mode, speed, status duration, ignition and icon name feed the helper
 * formatters and the icon lookup as shown below.
 */
public class CarListAdapter extends ArrayAdapter<VehicleState> {

    /**
     * Kept for the helper calls, the cast that reaches the icon cache, and Glide.
     */
    private final Context context;

    /**
     * Looked up once per inflated row and kept in the row's default tag.
     */
    private static class CarViewHolder {
        TextView nameView;
        TextView speedView;
        TextView startView;
        ImageView iconView;
        ImageView engineStatusView;
    }

    public CarListAdapter(final Context context, final ArrayList<VehicleState> vehicles) {
        super(context, R.layout.item_car, vehicles);
        this.context = context;
    }


    @NonNull
    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        VehicleState car = null;
        // A position past the end leaves car null, and the row is then returned without its views
        // being touched.
        if (position < getCount()) {
            car = getItem(position);
        }

        CarViewHolder viewHolder;

        // A null convertView means there is no row to reuse, so one is inflated and its views are
        // cached; otherwise the holder from the first inflation is read back.
        if (convertView == null) {
            viewHolder = new CarViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.item_car, parent, false);

            viewHolder.nameView = convertView.findViewById(R.id.txt_name);
            viewHolder.speedView = convertView.findViewById(R.id.speed);
            viewHolder.iconView = convertView.findViewById(R.id.icon);
            viewHolder.engineStatusView = convertView.findViewById(R.id.engineStatus);
            viewHolder.startView = convertView.findViewById(R.id.txt_start);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CarViewHolder) convertView.getTag();
        }

        if (car != null) {
            TextView nameView = viewHolder.nameView;
            nameView.setText(car.getDeviceName());
            TextView speedView = viewHolder.speedView;
            speedView.setText(GpsFormatHelper.formatSpeedOrDuration(context, car.getMode(), car.getSpeed(), car.getStatusDuration()));
            TextView startView = viewHolder.startView;
            startView.setText(GpsFormatHelper.formatActivityTime(context, car.getStatusDuration(), car.getIgnition(), car.getSpeed()));
            String iconName = car.getIconName();
            // Resolves the drawable by name at runtime; Resources.getIdentifier returns 0 if no
            // such drawable exists.
            int placeholderRsc = context.getResources().getIdentifier("car_default_icon", "drawable", context.getPackageName());
            final HashMap<String, Bitmap> iconCache = ((MainPageTabbed) context).getIconCache();
            // The row keeps the icon name of the car it shows, so a load started for a car it
            // showed before leaves it alone.
            viewHolder.iconView.setTag(iconName);
            // A car without an icon name shows the placeholder. A name already in the cache is
            // shown at once, with no request.
            if (iconName != null) {
                if (iconCache.containsKey(iconName)) {
                    viewHolder.iconView.setImageBitmap(iconCache.get(iconName));
                } else {
                    final CarViewHolder finalViewHolder = viewHolder;
                    // The previous car's icon is not left on a reused row while this one loads.
                    viewHolder.iconView.setImageResource(placeholderRsc);
                    // Glide keeps the downloaded source data on disk (DiskCacheStrategy.DATA) and
                    // shows the placeholder while loading and on error.
                    Glide.with(context).asBitmap()
                            .load("https://fleet-tracker.example/system/images/gps/devices/markers/icons/" + iconName)
                            .error(placeholderRsc)
                            .placeholder(placeholderRsc)
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .fitCenter().into(new CustomTarget<Bitmap>() {

                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {

                        }

                        @Override
                        public void onLoadStarted(@Nullable Drawable placeholder) {
                            // Without this tag check, a slow request could paint its placeholder
                            // over a row already rebound to another car.
                            if (iconName.equals(finalViewHolder.iconView.getTag()))
                                finalViewHolder.iconView.setImageDrawable(placeholder);
                        }

                        @Override
                        public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                            // Scales the bitmap to a 35 dp square in pixels before caching, so
                            // every cached icon has the same size. The cache entry is stored even
                            // if the row has moved on, so later rows with this icon name hit the
                            // cache.
                            bitmap = Bitmap.createScaledBitmap(bitmap, GpsFormatHelper.dpToPx(35f, context), GpsFormatHelper.dpToPx(35f, context), true);
                            iconCache.put(iconName, bitmap);
                            if (iconName.equals(finalViewHolder.iconView.getTag()))
                                finalViewHolder.iconView.setImageBitmap(bitmap);
                        }
                    });
                }
            } else {
                viewHolder.iconView.setImageResource(placeholderRsc);
            }
            // The status icon is picked from the mode alone.
            viewHolder.engineStatusView.setImageResource(GpsFormatHelper.getStatusIconRes(car.getMode()));
            // Stores the car under a resource-id key, separate from the default tag that holds the
            // view holder, so code holding only the row view can read the car back.
            convertView.setTag(R.string.key_selected_car, car);

        }
        return convertView;
    }
}
