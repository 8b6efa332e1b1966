// Stand-in for the Android host's part that Robolectric leaves out (not the app's code).
package stub.host;

import android.content.ComponentName;
import android.content.Intent;

import app.connection.ConnectService;

import com.google.firebase.provider.FirebaseInitProvider;

import ge.casatrade.gpscontrol.app.ConnectRegular;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Stand-in for the part of the Android host that Robolectric leaves out: before the app's own
 * Application binds ConnectRegular, the service is created as Android would create it and its
 * binder is handed to the binding; the content provider that starts Firebase is created first, as
 * Android creates the providers of the manifest; the maps SDK gets the Creator Play services would
 * load (stub.maps.MapHost). Robolectric runs every test in one JVM, so each test first gets what a
 * new process would have: no event bus, queued packets, writer thread or socket left from the last.
 * Everything else is the app's Application.
 */
public class HostApplication extends ge.casatrade.gpscontrol.app.Application {

    @Override
    public void onCreate() {
        freshProcess();
        stub.maps.MapHost.install();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, getPackageName() + ".firebaseinitprovider");
        // The service is created and bound before the Application's own onCreate, with an intent
        // made here; on Android a process's Application is created before any of its services.
        ConnectRegular service = Robolectric.buildService(ConnectRegular.class).create().get();
        Intent intent = new Intent(this, ConnectRegular.class);
        Shadows.shadowOf(this).setComponentNameAndServiceForBindService(
                new ComponentName(this, ConnectRegular.class), service.onBind(intent));
        super.onCreate();
    }

    private static void freshProcess() {
        try {
            field(EventBus.class, "defaultInstance").set(null, null);
            ((List<?>) field(ConnectService.class, "pendingPackets").get(null)).clear();
            ExecutorService writer = (ExecutorService) field(ConnectService.class, "executor").get(null);
            if (writer != null)
                writer.shutdownNow();
            field(ConnectService.class, "executor").set(null, null);
            Socket socket = (Socket) field(ConnectService.class, "socket").get(null);
            if (socket != null)
                socket.close();
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
