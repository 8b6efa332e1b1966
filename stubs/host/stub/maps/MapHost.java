// Stand-in for Google Play services' map host (not the app's code); see MapHost for what it does.
package stub.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IMapFragmentDelegate;
import com.google.android.gms.maps.internal.zzap;
import com.google.android.gms.maps.internal.zze;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for Google Play services' map host. On a device the maps SDK (play-services-maps) asks
 * Play services for its "Creator" (the maps module), which initialises CameraUpdateFactory and
 * BitmapDescriptorFactory (MapsInitializer) and makes the delegate behind every SupportMapFragment;
 * the fragment's getMapAsync then gets its GoogleMap from that delegate. {@link #install()} puts a
 * stand-in Creator where the SDK keeps the one it loaded, so the app's own MapsInitializer and
 * getMapAsync calls run as on a device, over a {@link StandInMap} per fragment (delivered to
 * onMapReady on the main looper). Read a run's map back with {@link #lastMap()}.
 */
public final class MapHost {
    private static volatile StandInMap last;
    private static volatile boolean withheld;

    private MapHost() {
    }

    /** The map of the SupportMapFragment created last, or null if none was. */
    public static StandInMap lastMap() {
        return last;
    }

    /** From now on getMapAsync never calls back, as on a device without Play services. */
    public static void withholdMaps() {
        withheld = true;
    }

    /** The host's part, done once the Application starts: hands the maps SDK its Creator. */
    public static void install() {
        withheld = false;
        try {
            Field creator = Class.forName("com.google.android.gms.maps.internal.zzbz").getDeclaredField("zzcl");
            creator.setAccessible(true);
            creator.set(null, Props.proxy(zze.class, new Props() {
                @Override
                Object call(Object proxy, Method method, Object[] args) {
                    Class<?> type = method.getReturnType();
                    if (type == IMapFragmentDelegate.class)
                        return fragment();
                    if (type == ICameraUpdateFactoryDelegate.class) // CameraUpdateFactory: the move itself
                        return Props.proxy(ICameraUpdateFactoryDelegate.class, new Props() {
                            @Override
                            Object call(Object proxy, Method method, Object[] args) {
                                // The factory only records the method name and arguments, and
                                // StandInMap.apply works out the camera; the real factory builds
                                // an update that the map host carries out.
                                return ObjectWrapper.wrap(new StandInMap.Update(method.getName(), args));
                            }
                        });
                    if (type == com.google.android.gms.internal.maps.zze.class) // BitmapDescriptorFactory: its argument
                        return Props.proxy(com.google.android.gms.internal.maps.zze.class, new Props() {
                            @Override
                            Object call(Object proxy, Method method, Object[] args) {
                                // No image is ever loaded: the descriptor just wraps the Bitmap,
                                // resource id, hue or path the app passed.
                                return ObjectWrapper.wrap(args.length > 0 ? args[0] : null);
                            }
                        });
                    return null; // MapView, street view: not hosted
                }
            }));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("play-services-maps is not the version this stand-in knows", e);
        }
    }

    /** The delegate of one SupportMapFragment: its view is a plain FrameLayout, its map a StandInMap. */
    private static IMapFragmentDelegate fragment() {
        StandInMap map = new StandInMap();
        last = map;
        return Props.proxy(IMapFragmentDelegate.class, new Props() {
            @Override
            Object call(Object proxy, Method method, Object[] args) {
                switch (method.getName()) {
                    case "getMap":
                        return map.delegate;
                    case "isReady":
                        return true;
                    case "onCreateView":
                        LayoutInflater inflater = (LayoutInflater) ObjectWrapper.unwrap((IObjectWrapper) args[0]);
                        map.view = new FrameLayout(inflater.getContext());
                        return ObjectWrapper.wrap(map.view);
                    case "getMapAsync":
                        if (!withheld)
                            deliver(map, (zzap) args[0]);
                        return null;
                }
                return null; // lifecycle calls: nothing to do
            }
        });
    }

    static void deliver(StandInMap map, zzap callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                callback.zza(map.delegate);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}
