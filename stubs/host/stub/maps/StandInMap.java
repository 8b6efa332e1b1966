// Stand-in for Google Play services' map host (not the app's code); see MapHost for what it does.
package stub.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzab;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzc;
import com.google.android.gms.maps.internal.zzh;
import com.google.android.gms.maps.internal.zzn;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Google Play services' map host: the plain map behind a {@link GoogleMap} (its
 * IGoogleMapDelegate). It draws nothing; it keeps the markers, polylines (and other shapes), the
 * camera, the map type, the listeners and whatever else is set, so a run can read them back.
 * Camera updates are applied on a flat projection (256 * 2^zoom px per 360 degrees, both axes) of
 * the map view's size; an animation ends at once, on the next turn of the main looper, and then
 * the camera-idle listener is told, as the map does after it settles.
 */
public final class StandInMap extends Props {
    static final float MIN_ZOOM = 2, MAX_ZOOM = 21;

    final IGoogleMapDelegate delegate = proxy(IGoogleMapDelegate.class, this);
    private final IUiSettingsDelegate ui = proxy(IUiSettingsDelegate.class, new Props());
    private final List<Shape> shapes = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0, 0);
    private int lastId;
    View view;

    StandInMap() {
        values.put("MapType", GoogleMap.MAP_TYPE_NORMAL);
    }

    /** A GoogleMap over this map, as the app's onMapReady got it. */
    public GoogleMap googleMap() {
        return new GoogleMap(delegate);
    }

    public CameraPosition camera() {
        return camera;
    }

    public int mapType() {
        return (Integer) values.get("MapType");
    }

    /** The markers on the map (added and not removed), oldest first. */
    public List<Marker> markers() {
        List<Marker> markers = new ArrayList<>();
        for (Shape shape : shapes)
            if (shape.proxy instanceof zzt)
                markers.add(new Marker((zzt) shape.proxy));
        return markers;
    }

    public List<Polyline> polylines() {
        List<Polyline> lines = new ArrayList<>();
        for (Shape shape : shapes)
            if (shape.proxy instanceof zzz)
                lines.add(new Polyline((zzz) shape.proxy));
        return lines;
    }

    /** What the marker's BitmapDescriptor stands for: a Bitmap, a resource id, a hue, a path, or null (default marker). */
    public Object icon(Marker marker) {
        return shape(marker).get("Icon");
    }

    /** The info window view the app's InfoWindowAdapter gave for the marker, if it is shown. */
    public View infoWindow(Marker marker) {
        return (View) shape(marker).get("InfoWindow");
    }

    /** A tap on the marker: the click listener first; unless it consumes the tap, the map centres the marker and shows its info window. */
    public boolean clickMarker(Marker marker) throws Exception {
        Shape shape = shape(marker);
        Object listener = values.get("OnMarkerClickListener");
        if (listener != null && ((zzar) listener).zza((zzt) shape.proxy))
            return true;
        delegate.animateCamera(ObjectWrapper.wrap(new Update("newLatLng", new Object[]{marker.getPosition()})));
        showInfoWindow(shape);
        return false;
    }

    /** A tap on the marker's info window. */
    public void clickInfoWindow(Marker marker) throws Exception {
        Object listener = values.get("OnInfoWindowClickListener");
        if (listener != null)
            ((zzab) listener).zze((zzt) shape(marker).proxy);
    }

    private Shape shape(Marker marker) {
        for (Shape shape : shapes)
            if (shape.proxy instanceof zzt && marker.equals(new Marker((zzt) shape.proxy)))
                return shape;
        throw new IllegalArgumentException("not on this map: " + marker);
    }

    private void showInfoWindow(Shape shape) throws Exception {
        Object adapter = values.get("InfoWindowAdapter");
        View view = null;
        if (adapter != null) // getInfoWindow, else getInfoContents
            view = (View) ObjectWrapper.unwrap(((zzh) adapter).zzh((zzt) shape.proxy));
        if (adapter != null && view == null)
            view = (View) ObjectWrapper.unwrap(((zzh) adapter).zzi((zzt) shape.proxy));
        shape.put("InfoWindow", view);
        shape.values.put("InfoWindowShown", true);
    }

    @Override
    Object call(Object proxy, Method method, Object[] args) throws Exception {
        switch (method.getName()) {
            case "getCameraPosition":
                return camera;
            case "getMaxZoomLevel":
                // A fixed 21; the real map's maximum zoom depends on the camera's location and the
                // map type.
                return MAX_ZOOM;
            case "getMinZoomLevel":
                return MIN_ZOOM;
            case "moveCamera":
                camera = apply(args[0]);
                main.post(this::settled);
                return null;
            case "animateCamera":
            case "animateCameraWithCallback":
            // The duration argument is ignored and no frames are animated: the camera jumps to its
            // target on the next looper turn. Afterwards onFinish always runs and never onCancel,
            // since nothing here interrupts an animation.
            case "animateCameraWithDurationAndCallback":
                CameraPosition to = apply(args[0]);
                Object callback = args.length > 1 ? args[args.length - 1] : null;
                main.post(() -> {
                    camera = to;
                    try {
                        if (callback != null)
                            ((zzc) callback).onFinish();
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                    settled();
                });
                return null;
            case "clear":
                shapes.clear();
                return null;
            case "getUiSettings":
                return ui;
            case "getProjection":
                return projection(camera);
            case "getMapAsync":
                MapHost.deliver(this, (zzap) args[0]);
                return null;
        }
        if (method.getName().startsWith("add")) {
            Shape shape = new Shape(method.getReturnType(), ++lastId, args[0]);
            shapes.add(shape);
            return shape.proxy;
        }
        return NONE;
    }

    private void settled() {
        try {
            Object listener = values.get("OnCameraIdleListener");
            if (listener != null)
                ((zzn) listener).onCameraIdle();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private int width() {
        // Until the view is laid out, 1080 by 1920 pixels are assumed; the real map throws
        // IllegalStateException for a bounds update made before layout.
        return view != null && view.getWidth() > 0 ? view.getWidth() : 1080;
    }

    private int height() {
        return view != null && view.getHeight() > 0 ? view.getHeight() : 1920;
    }

    private static double pxPerDegree(float zoom) {
        // A linear scale on both axes, where the real map uses a Mercator projection whose
        // latitude spacing grows toward the poles; zoom 0 gives 256/360, about 0.711 px per
        // degree, and zoom 10 about 728 px.
        return 256 * Math.pow(2, zoom) / 360;
    }

    /** The camera a CameraUpdate (made by MapHost's CameraUpdateFactory delegate) leads to from the current one. */
    private CameraPosition apply(Object wrapped) throws Exception {
        Update update = (Update) ObjectWrapper.unwrap((IObjectWrapper) wrapped);
        Object[] a = update.args;
        CameraPosition now = camera;
        LatLng target = now.target;
        float zoom = now.zoom;
        switch (update.kind) {
            case "newCameraPosition":
                return (CameraPosition) a[0];
            case "zoomIn":
                zoom++;
                break;
            case "zoomOut":
                zoom--;
                break;
            case "zoomTo":
                zoom = (Float) a[0];
                break;
            case "zoomBy":
            case "zoomByWithFocus":
                // The focus point of zoomByWithFocus is ignored and the target stays put, where
                // the real map keeps the focus point fixed on screen.
                zoom += (Float) a[0];
                break;
            case "scrollBy":
                target = projection(now).fromScreenLocation(ObjectWrapper.wrap(new android.graphics.Point(
                        width() / 2 + Math.round((Float) a[0]), height() / 2 + Math.round((Float) a[1]))));
                break;
            case "newLatLngZoom":
                zoom = (Float) a[1];
            case "newLatLng":
                target = (LatLng) a[0];
                break;
            default: // newLatLngBounds(bounds, padding), newLatLngBoundsWithSize(bounds, width, height, padding)
                LatLngBounds bounds = (LatLngBounds) a[0];
                int padding = (Integer) a[a.length - 1];
                int w = a.length == 4 ? (Integer) a[1] : width(), h = a.length == 4 ? (Integer) a[2] : height();
                double lng = (bounds.northeast.longitude - bounds.southwest.longitude + 360) % 360;
                double lat = bounds.northeast.latitude - bounds.southwest.latitude;
                double scale = Math.min((w - 2 * padding) / Math.max(lng, 1e-9), (h - 2 * padding) / Math.max(lat, 1e-9));
                zoom = (float) (Math.log(scale / pxPerDegree(0)) / Math.log(2));
                target = bounds.getCenter();
        }
        return new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)), now.tilt, now.bearing);
    }

    /** A flat projection of the given camera over the map view (a snapshot, as the map's is). */
    private IProjectionDelegate projection(CameraPosition at) {
        double scale = pxPerDegree(at.zoom);
        int w = width(), h = height();
        return proxy(IProjectionDelegate.class, new Props() {
            @Override
            Object call(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "toScreenLocation":
                        LatLng p = (LatLng) args[0];
                        return ObjectWrapper.wrap(new android.graphics.Point(
                                (int) Math.round(w / 2.0 + (p.longitude - at.target.longitude) * scale),
                                (int) Math.round(h / 2.0 - (p.latitude - at.target.latitude) * scale)));
                    case "fromScreenLocation":
                        android.graphics.Point s = (android.graphics.Point) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                        return at(s.x, s.y);
                    case "getVisibleRegion":
                        LatLng nearLeft = at(0, h), farRight = at(w, 0);
                        // The visible region is always an axis-aligned rectangle, because tilt and
                        // bearing, which the real projection accounts for, are ignored.
                        return new VisibleRegion(nearLeft, at(w, h), at(0, 0), farRight, new LatLngBounds(nearLeft, farRight));
                }
                return NONE;
            }

            LatLng at(int x, int y) {
                return new LatLng(at.target.latitude - (y - h / 2.0) / scale, at.target.longitude + (x - w / 2.0) / scale);
            }
        });
    }

    /** A camera move as the CameraUpdateFactory delegate made it: the factory method's name and arguments. */
    static final class Update {
        final String kind;
        final Object[] args;

        Update(String kind, Object[] args) {
            this.kind = kind;
            this.args = args;
        }
    }

    /** A marker, polyline, circle, polygon or overlay: the values of its options, then what is set on it. */
    final class Shape extends Props {
        final Object proxy;
        final int id;

        Shape(Class<?> type, int id, Object options) throws Exception {
            this.id = id;
            this.proxy = proxy(type, this);
            for (Method getter : options.getClass().getMethods())
                if (getter.getParameterCount() == 0 && getter.getDeclaringClass() == options.getClass()
                        && getter.getName().matches("(get|is)[A-Z].*"))
                    put(getter.getName().replaceFirst("^(get|is)", ""), getter.invoke(options));
        }

        @Override
        Object call(Object proxy, Method method, Object[] args) throws Exception {
            String name = method.getName();
            Class<?>[] params = method.getParameterTypes();
            if (name.equals("remove"))
                shapes.remove(this);
            else if (name.equals("getId"))
                return "m" + id;
            else if (name.equals("showInfoWindow"))
                showInfoWindow(this);
            else if (name.equals("hideInfoWindow"))
                values.remove("InfoWindowShown");
            else if (!name.startsWith("zz"))
                return NONE;
            else if (params.length == 1 && params[0].isInstance(proxy)) // equals
                return proxy == args[0];
            else if (params.length == 0 && method.getReturnType() == int.class) // hashCode
                return id;
            else if (params.length == 0 && method.getReturnType() == IObjectWrapper.class) // getTag
                return ObjectWrapper.wrap(values.get("Tag"));
            else if (params.length == 1 && params[0] == IObjectWrapper.class) // setTag (zze), setIcon/setImage
                put(name.equals("zze") ? "Tag" : "Icon", args[0]);
            return null;
        }
    }
}
