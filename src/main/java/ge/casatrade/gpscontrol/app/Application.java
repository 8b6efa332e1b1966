/*
 * Binds to ConnectRegular as soon as the process starts and keeps the service instance once the
 * binder arrives, so other code can reach it through getService; that returns null until the
 * connection callback has run.
 */
package ge.casatrade.gpscontrol.app;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

public class Application extends android.app.Application
{

    private ConnectRegular service;
    boolean bound;

    public ConnectRegular getService()
    {
        return this.service;
    }

    private final ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d("Application", "Service Created " + name.getShortClassName());
            // Only a connection whose short class name matches ConnectRegular is cast to its
            // LocalBinder; any other component is logged and ignored.
            if (name.getShortClassName().equals(".app.ConnectRegular"))
            {
                Log.d("Application", "Service variable is not null anymore");
                ConnectRegular.LocalBinder binder = (ConnectRegular.LocalBinder) service;
                Application.this.service = binder.getService();
                Application.this.bound = true;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            Application.this.bound = false;
        }
    };

    @Override
    public void onCreate()
    {
        super.onCreate();
        Log.d("Application", "App being created");

        Intent intent = new Intent(this, ConnectRegular.class);
        // BIND_AUTO_CREATE lets the bind itself create the service; onServiceConnected then
        // arrives asynchronously, not inside this call.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
    }
}
