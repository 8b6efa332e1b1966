package ge.casatrade.gpscontrol.app.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.h;
import com.bumptech.glide.load.o.j;
import com.google.android.gms.maps.model.a_2;

import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.events.MapMarker2;

import java.util.HashMap;

/**
 * Cluster renderer for MapMarker2 items. It takes icons from the activity's shared cache and
 * fetches missing ones by snippet.
 */
public class DeviceClusterRenderer extends c.a.c.a.e.e.b_2<MapMarker2> {

    private final HashMap<String, Bitmap> iconCache;
    private final Context context;

    public DeviceClusterRenderer(Context context, com.google.android.gms.maps.c_2 map,
                                 c.a.c.a.e.c_2<MapMarker2> clusterManager) {
        super(context, map, clusterManager);
        this.context = context;
        // The context must be a MainPageTabbed. This is the same cache
        // GpsFormatHelper.loadMarkerIcon fills, holding 35 dp bitmaps keyed by path.
        this.iconCache = ((MainPageTabbed)this.context).getTrailIconCache();
    }

    @Override
    protected String G(int size) {
        return String.valueOf(size);
    }

    @Override
    protected int H(int size) {
        // Every cluster gets the same opaque color, whatever its size.
        return Color.argb(255, 0, 140, 255);
    }

    @Override
    protected void M(MapMarker2 item, com.google.android.gms.maps.model.f_2 markerOptions) {
        super.M(item, markerOptions);
        int defAvaId = context.getResources().getIdentifier("object_default_icon", "drawable", context.getPackageName());
        final a_2 icon;
        // The snippet doubles as the icon path and cache key.
        if (item.getSnippet() != null) {
            if (!iconCache.containsKey(item.getSnippet())) {
                h<Bitmap> request = com.bumptech.glide.b_2.u(context).l();
                request.t0("https://tracking.example/system/images/devices/markers/icons/" + item.getSnippet());

                request.k(defAvaId).R(defAvaId).f(j.c).l().o0(new com.bumptech.glide.p.j.a_2<Bitmap>() {
                    @Override
                    public void f(Drawable placeholder) {

                    }

                    @Override
                    public void c(Bitmap resource, com.bumptech.glide.p.k.b_2<? super Bitmap> transition) {
                        Bitmap baked = Bitmap.createScaledBitmap(resource, GpsFormatHelper.dpToPx(35, context),
                                GpsFormatHelper.dpToPx(35, context), true);
                        // This runs after the method has already returned. The cached bitmap
                        // serves later renders of the same snippet.
                        iconCache.put(item.getSnippet(), baked);
                        markerOptions.A(com.google.android.gms.maps.model.b_2.a(baked));
                    }
                });
                // On a cache miss no icon is set on this pass, not even the default.
                return;
            } else {
                icon = com.google.android.gms.maps.model.b_2.a(iconCache.get(item.getSnippet()));
            }
        } else {
            icon = com.google.android.gms.maps.model.b_2.b(defAvaId);
        }
        markerOptions.A(icon);
    }

    @Override
    protected void O(MapMarker2 item, com.google.android.gms.maps.model.e_2 marker) {
        super.O(item, marker);

    }
}
