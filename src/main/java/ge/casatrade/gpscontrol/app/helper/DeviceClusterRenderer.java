/*
 * Draws device markers on a Google map through the android-maps-utils clustering library. Clusters
 * get one fixed blue and their plain item count, and each single device gets an icon chosen by its
 * snippet. Icons come from a bitmap cache owned by the hosting MainPageTabbed activity. On a cache
 * miss, a Glide download runs; its result is scaled to 35 dp, stored in the cache and then set on
 * the marker already on the map. GpsFormatHelper.loadMarkerIcon fills the same cache, so an icon
 * loaded by either path serves the other.
 */
package ge.casatrade.gpscontrol.app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.model.BitmapDescriptor;

import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.events.MapMarker2;

import java.util.HashMap;

public class DeviceClusterRenderer extends com.google.maps.android.clustering.view.DefaultClusterRenderer<MapMarker2> {

    /**
     * Maps a snippet (icon name) to its 35 dp bitmap; this is the activity's map, not a copy, so
     * entries persist across renderers and are shared with list views.
     */
    private final HashMap<String, Bitmap> iconCache;
    private final Context context;

    public DeviceClusterRenderer(Context context, com.google.android.gms.maps.GoogleMap map,
                                 com.google.maps.android.clustering.ClusterManager<MapMarker2> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        // The cast requires the renderer to be built with a MainPageTabbed context, otherwise a
        // ClassCastException is thrown here.
        this.iconCache = ((MainPageTabbed)this.context).getObjectIconCache();
    }

    @Override
    protected String getClusterText(int size) {
        return String.valueOf(size);
    }

    @Override
    protected int getColor(int size) {
        // Every cluster gets the same opaque blue, whatever its size.
        return Color.argb(255, 0, 140, 255);
    }

    @Override
    protected void onBeforeClusterItemRendered(MapMarker2 item, com.google.android.gms.maps.model.MarkerOptions markerOptions) {
        super.onBeforeClusterItemRendered(item, markerOptions);
        // The default icon is looked up by name at run time and serves as the icon for items
        // without a snippet and as Glide's placeholder and error image.
        int defaultIconId = context.getResources().getIdentifier("object_default_icon", "drawable", context.getPackageName());
        final BitmapDescriptor icon;
        // There are three paths: no snippet uses the bundled default, a cached snippet uses its
        // bitmap at once, and an uncached snippet starts a download and returns early.
        if (item.getSnippet() != null) {
            // Two items with the same uncached snippet rendered before the first load finishes
            // each start a load; the later put simply overwrites the same key.
            if (!iconCache.containsKey(item.getSnippet())) {
                // Tied to the application, since the renderer may still draw once the screen is
                // gone, and a load cannot start for a destroyed activity.
                RequestBuilder<Bitmap> request = com.bumptech.glide.Glide.with(context.getApplicationContext()).asBitmap();
                request.load("https://tracking.example/system/images/devices/markers/icons/" + item.getSnippet());

                // A failed load reaches only the target's failure callback, which this target
                // leaves as the default, so nothing is cached and a later render of that item
                // tries again.
                request.error(defaultIconId).placeholder(defaultIconId).diskCacheStrategy(DiskCacheStrategy.DATA).fitCenter().into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                    @Override
                    public void onLoadCleared(Drawable placeholder) {

                    }

                    @Override
                    public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                        Bitmap baked = Bitmap.createScaledBitmap(resource, GpsFormatHelper.dpToPx(35, context),
                                GpsFormatHelper.dpToPx(35, context), true);
                        // This mostly runs after the marker was made from these options, so the
                        // icon goes onto that marker too. The cached bitmap serves later renders
                        // of the same snippet.
                        iconCache.put(item.getSnippet(), baked);
                        BitmapDescriptor bakedIcon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(baked);
                        markerOptions.icon(bakedIcon);
                        // getMarker returns null when the item is not currently drawn as its own
                        // marker, for example after it was merged into a cluster; then only the
                        // cache and options keep the icon.
                        com.google.android.gms.maps.model.Marker marker = getMarker(item);
                        if (marker != null)
                            marker.setIcon(bakedIcon);
                    }
                });
                // Returning here skips the shared icon assignment below, so the marker is first
                // shown with the library's default icon until the download finishes.
                return;
            } else {
                icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(iconCache.get(item.getSnippet()));
            }
        } else {
            icon = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(defaultIconId);
        }
        markerOptions.icon(icon);
    }

    @Override
    protected void onClusterItemRendered(MapMarker2 item, com.google.android.gms.maps.model.Marker marker) {
        super.onClusterItemRendered(item, marker);

    }
}
