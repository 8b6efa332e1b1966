package stub.host;

import android.content.ComponentName;
import android.content.Intent;

import com.google.firebase.provider.FirebaseInitProvider;

import ge.casatrade.gpscontrol.app.ConnectRegular;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

/**
 * Stand-in for the part of the Android host that Robolectric leaves out: before the app's own
 * Application binds ConnectRegular, the service is created as Android would create it and its
 * binder is handed to the binding; the content provider that starts Firebase is created first, as
 * Android creates the providers of the manifest; the maps SDK gets the Creator Play services would
 * load (stub.maps.MapHost). Everything else is the app's Application.
 */
public class HostApplication extends ge.casatrade.gpscontrol.app.Application {

    @Override
    public void onCreate() {
        stub.maps.MapHost.install();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        ConnectRegular service = Robolectric.buildService(ConnectRegular.class).create().get();
        Intent intent = new Intent(this, ConnectRegular.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, ConnectRegular.class), service.onBind(intent));
        super.onCreate();
    }
}
