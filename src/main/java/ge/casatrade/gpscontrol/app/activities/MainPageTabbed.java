/*
 * Shows tracked vehicles on a Google Map, with a sliding-up panel holding a five-page pager chosen
 * through a bottom navigation bar. Server replies arrive as EventBus events, registered in onStart
 * and unregistered in onStop. A group list triggers a status request for the selected group, and
 * the returned device states become clustered markers on a worker thread before the camera is
 * fitted on the UI thread. Object pages are requested one after another until a reply shows no
 * further page, and trip positions become a route with start and end markers. While one device's
 * details are open, a dedicated car marker and a growing track polyline replace the device
 * clusters, and a main-looper handler repeats the status request every 15 seconds between onResume
 * and onPause.
 */
package ge.casatrade.gpscontrol.app.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.tasks.Task;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.collections.MarkerManager;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.Application;
import ge.casatrade.gpscontrol.app.ConnectRegular;
import ge.casatrade.gpscontrol.app.adapters.CarInfoWindowAdapter;
import ge.casatrade.gpscontrol.app.adapters.ToolbarSpinnerAdapter;
import ge.casatrade.gpscontrol.app.adapters.TripPagerAdapter;
import ge.casatrade.gpscontrol.app.fragments.AlertsFragment;
import ge.casatrade.gpscontrol.app.fragments.CarDetailsFragment;
import ge.casatrade.gpscontrol.app.fragments.CarInfoFragment;
import ge.casatrade.gpscontrol.app.fragments.CarListFragment;
import ge.casatrade.gpscontrol.app.fragments.ListAndDetailsFragment;
import ge.casatrade.gpscontrol.app.fragments.NavigationFragment;
import ge.casatrade.gpscontrol.app.fragments.ObjectListFragment;
import ge.casatrade.gpscontrol.app.fragments.ReportsFragment;
import ge.casatrade.gpscontrol.app.events.BytePair;
import ge.casatrade.gpscontrol.app.events.CodedText;
import ge.casatrade.gpscontrol.app.events.DeviceStatus;
import ge.casatrade.gpscontrol.app.events.HistoryEntry;
import ge.casatrade.gpscontrol.app.events.HistoryRecord;
import ge.casatrade.gpscontrol.app.events.MapMarker2;
import ge.casatrade.gpscontrol.app.events.MapPoint;
import ge.casatrade.gpscontrol.app.events.MapMarker;
import ge.casatrade.gpscontrol.app.events.MarkerList;
import ge.casatrade.gpscontrol.app.events.Position;
import ge.casatrade.gpscontrol.app.events.PositionList;
import ge.casatrade.gpscontrol.app.events.StatusReport;
import ge.casatrade.gpscontrol.app.events.VehicleId;
import ge.casatrade.gpscontrol.app.events.VehicleState;
import ge.casatrade.gpscontrol.app.events.VehicleStateList;
import ge.casatrade.gpscontrol.app.helper.AlertClusterRenderer;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import ge.casatrade.gpscontrol.app.helper.DeactivableViewPager;
import ge.casatrade.gpscontrol.app.helper.DeviceClusterRenderer;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;
import ge.casatrade.gpscontrol.app.helper.MarkerClusterRenderer;
import ge.casatrade.gpscontrol.app.packet.Packet;
import ge.casatrade.gpscontrol.app.packet.PacketFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the callback target for its fragments, the map and the list's swipe refresh. EventBus
 * handlers run either on the main thread or, with ThreadMode.ASYNC, on a background thread, so
 * each handler's thread mode decides whether it may touch views directly.
 */
public class MainPageTabbed extends LocaleBaseActivity implements CarListFragment.CarListListener, OnMapReadyCallback, CarDetailsFragment.DetailsListener, CarInfoFragment.ScrollListener, NavigationFragment.NavigationListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Holds the bottom navigation item id of the current tab, or 0 until onCreate sets
     * action_main; onCreateOptionsMenu, onBackPressed and updateScreenOn all branch on it.
     */
    private int selectedTabId = 0;
    private GoogleMap googleMap;
    private int languagePref = 0;
    /**
     * Starts higher than any zoom the map reports, so the first non-empty device list always
     * refits the camera in onDevicesLoaded.
     */
    private float minZoomLevel = 30;
    /**
     * Cleared when a history item is picked; while it is false, receivedDetailedHistory removes
     * the previous route before drawing the new one.
     */
    private volatile boolean historyActive = false;
    /**
     * Cleared once the server refuses the objects command, so showMapMode stops showing the
     * objects button again.
     */
    private volatile boolean objectsButtonVisible = true;

    /**
     * Bound to the main looper, so refreshRunnable and its packet sends start on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Set by showDevices and cleared at the end of onDevicesLoaded, so a device list that arrives
     * while markers are still being built is dropped rather than queued.
     */
    private volatile boolean loadingDevices = false;
    /**
     * The three cluster managers and the renderer stay null until setupMapListeners runs from
     * onMapReady, which is why several methods check them before use.
     */
    private ClusterManager<MapMarker> deviceClusterManager;
    private DeviceClusterRenderer objectRenderer;
    private ClusterManager<MapMarker2> objectClusterManager;
    private ClusterManager<MapPoint> alertClusterManager;
    private SlidingUpPanelLayout slidingPanel;
    /**
     * The device bounds last fitted by onDevicesLoaded; zoomToBounds refits to them when the map
     * tab opens.
     */
    private LatLngBounds mapBounds;
    /**
     * The trip route drawn by receivedDetailedHistory, removed when the list page returns or a new
     * device list is drawn.
     */
    private Polyline routePolyline;

    private Toolbar toolbar;
    /**
     * The default car icon is decoded and scaled once and then shared by every marker whose own
     * icon is not yet cached.
     */
    private Bitmap carIcon = null;
    private BitmapDescriptor carIconDescriptor = null;
    /**
     * Holds the start and end markers of the last trip; created empty in setupPanel, so the list
     * is non-null after onCreate.
     */
    private ArrayList<Marker> historyMarkers;
    /**
     * Objects gathered over all pages of the current paging run; emptied when page 0 arrives.
     */
    private ArrayList<MapMarker2> objects;
    /**
     * The device whose details are open; showDeviceToolbar reads its name and note and
     * onSelectedHistoryItem reads its id.
     */
    private VehicleState currentDevice;
    private CodedText selectedGroup;
    private MapMarker2 selectedObject;
    /**
     * A copy of the list given to the spinner adapter, in the same order, so the spinner listener
     * can index it by position.
     */
    private volatile ArrayList<CodedText> groups;
    /**
     * The device list last passed to showDevices; showMainScreen and showMapMode redraw from it.
     */
    private ArrayList<VehicleState> devices;
    private CarListFragment carListFragment;
    private ListAndDetailsFragment infoFragment;
    private NavigationFragment notificationsFragment;
    private ReportsFragment reportsFragment;
    private ObjectListFragment objectsFragment;
    private AlertsFragment alertsFragment;
    private BottomNavigationView bottomNavigation;
    private AlertDialog exitDialog;
    private View detailsToolbarView, listToolbarView;
    /**
     * Keyed by icon name and filled by the Glide callback in toMapDevice, so each icon is
     * downloaded once per activity instance.
     */
    private HashMap<String, Bitmap> iconCache;
    private HashMap<String, Bitmap> objectIconCache;
    /**
     * Single marker used instead of the device clusters while one device's details are shown; null
     * when no device is open.
     */
    private Marker carMarker;
    /**
     * Live track of the open device; updateCarMarker appends a point on each position change.
     */
    private Polyline historyPolyline;
    /**
     * When true, each car update also moves the camera to the new position.
     */
    private boolean followCamera;
    private ConnectRegular connection;
    /**
     * Zoom used when centring on the open device; reset to 16 whenever the details view is left.
     */
    private float zoomLevel = 16;
    /**
     * The alert shown alone on the map; while it is non-null, back returns to the alert list and
     * the toolbar shows an up arrow.
     */
    private MapPoint selectedAlert;
    /**
     * Each run sends a status request for the selected group, except while device details are
     * showing and the map tab is not selected. The device list's reply then arrives as
     * receivedDevices.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (connection != null) {
                if (!infoFragment.isDetailsShowing() || bottomNavigation.getSelectedItemId() != R.id.action_map) {
                    if (selectedGroup != null) {
                        connection.sendPacketWithListen(PacketFactory.createStatusPacket(selectedGroup.getCode()), Boolean.TRUE);
                    }
                }
            }

            // Reposts itself even when nothing was sent, so the 15-second loop only stops when
            // onPause or onRefresh removes it.
            handler.postDelayed(this, 15000);
        }
    };

    /**
     * Zero-based index of the next objects page to request; onResume resets it and receivedObjects
     * advances it.
     */
    private int objectsPage = 0;

    /**
     * Dispatched from the navigation fragment's menu. The objects item sets the toolbar, switches
     * to pager page 3 and rebuilds the menu so onCreateOptionsMenu adds the objects items.
     */
    @Override
    public void onMenuItemSelected(int itemId) {
        if (itemId == R.id.nav_logout) {
            logout();
        } else if (itemId == R.id.nav_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.nav_about) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.nav_privacy) {
            Intent intent = new Intent(this, PrivacyActivity.class);
            startActivity(intent);
        } else if (itemId == R.id.nav_billing) {
            Intent intent = new Intent(this, WebViewActivity.class);
            intent.putExtra("title", R.string.billing);
            // The billing page gets the stored token as a query parameter, so the web view opens
            // already signed in.
            intent.putExtra("url", "https://tracker.example/gps/billing/?token=" + AppPrefs.getTokenText(this));
            startActivity(intent);
        } else if (itemId == R.id.nav_objects) {
            showObjectsToolbar();
            showPanelPage(3);
            invalidateOptionsMenu();
        }
    }

    /**
     * Runs once the list fragment's view exists: it keeps the screen flag, pins the panel expanded
     * and starts the chain groups request, groupsReceived, status request, receivedDevices.
     */
    @Override
    public void onListViewReady(CarListFragment fragment) {
        updateScreenOn();
        observeMenuChanges();
        slidingPanel.setTouchEnabled(false);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
        }

        carListFragment = fragment;
        requestDeviceUpdates();

        // The panel needs the list as its scrollable view, or dragging the list would move the
        // panel instead of scrolling.
        if (carListFragment != null && carListFragment.getListView() != null)
            slidingPanel.setScrollableView(carListFragment.getListView());

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void connectionEstablished(VehicleId statusEvent) {
        // Values other than these four pass through the switch with no effect.
        switch (statusEvent.getValue()) {
            // For these two codes unregister and register are called in the same order as onStop
            // and onStart call them.
            case 1478:
                Log.i("MainPageTabbed", "Connection successfully established");
                EventBus.getDefault().unregister(this);
                EventBus.getDefault().register(this);
                break;
            case 1480:
                Log.e("MainPageTabbed", "Socket listen failed");
                EventBus.getDefault().unregister(this);
                EventBus.getDefault().register(this);
                break;
            case 1788:
                Log.e("MainPageTabbed", "Connection did not establish, it has failed.");
                break;
            case 1479:
                Log.e("MainPageTabbed", "Data not written into socket");
                break;
        }
    }

    /**
     * The pair carries the error code first and the command second, as the log line labels them.
     * Error 10 is logged as missing rights: for command 0x0F the objects entry and button are
     * hidden, and for 0x09 the alerts tab is hidden. Any other error is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void errorReceived(BytePair pair) {
        Log.e("MainPageTabbed", "SOCKET: Error received. Command: " + pair.getSecond() + ", Error Code: " + pair.getFirst());
        if (pair.getFirst() == 10) {
            if (pair.getSecond() == 0x0F) {
                objectsButtonVisible = false;
                notificationsFragment.hideObjectsItem();
                findViewById(R.id.objects_btn).setVisibility(View.GONE);
            } else if (pair.getSecond() == 0x09){
                bottomNavigation.getMenu().findItem(R.id.action_alerts).setVisible(false);
            }

            Log.e("MainPageTabbed", "NO RIGHTS: " + pair.getSecond());
        }
    }

    /**
     * Page 1 stops camera following and expands the panel. Any other page recentres on the car
     * marker, if there is one, and removes the trip markers and route.
     */
    @Override
    public void onPageSelected(int position, View view) {
        invalidateOptionsMenu();
        if (position == 1) {
            followCamera = false;
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            if (carMarker != null) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLng(carMarker.getPosition()));
                if (historyMarkers != null) {
                    for (int i = 0; i < historyMarkers.size(); i++) {
                        historyMarkers.get(i).remove();
                    }

                    historyMarkers.clear();
                }


                if (routePolyline != null)
                    routePolyline.remove();
            }
        }

        slidingPanel.setScrollableView(view);
    }

    /**
     * Runs on a background thread. An "all" entry with code 0 is inserted at index 0 of the
     * received list before it is handed to the UI thread, so index 0 is always that entry.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void groupsReceived(ArrayList<CodedText> groups) {
        groups.add(0, new CodedText((short) 0, getString(R.string.all)));
        // setGroups touches views, so it is posted to the UI thread. The status request below is
        // sent at once and does not wait for it.
        runOnUiThread(() -> setGroups(groups));

        if (selectedGroup == null) {
            // With no group chosen yet, devices are requested for the inserted "all" entry.
            connection.sendPacketWithListen(PacketFactory.createStatusPacket(groups.get(0).getCode()), Boolean.TRUE);
        } else {
            connection.sendPacketWithListen(PacketFactory.createStatusPacket(selectedGroup.getCode()), Boolean.TRUE);
        }
    }

    /**
     * Moves an existing marker to a new fix. The first camera post keeps the view following even
     * when the fix is unchanged. On a real move the track gets the new point, a zoomed animation
     * is posted after the plain one, and the heading is applied.
     */
    public void updateCarMarker(Marker marker, float heading, LatLng newPos) {
        LatLng oldPos = marker.getPosition();
        if (followCamera)
            runOnUiThread(() -> moveCamera(newPos));

        // An exact match on latitude and longitude leaves the marker and its heading untouched. A
        // camera move may already have been posted above.
        if (oldPos.latitude == newPos.latitude && oldPos.longitude == newPos.longitude)
            return;

        marker.setPosition(newPos);
        if (historyPolyline != null) {
            // The point list is extended and written back through setPoints, so the drawn track
            // includes the new point.
            List<LatLng> track = historyPolyline.getPoints();
            track.add(newPos);
            historyPolyline.setPoints(track);
        }

        if (followCamera)
            runOnUiThread(() -> animateCameraWithZoom(newPos));

        marker.setRotation(heading);
    }

    /**
     * Called when the details scroll view is ready. It zooms to 20 and anchors the panel at 40% of
     * the screen, so the map stays visible above the details.
     */
    @Override
    public void onScrollViewReady(ScrollView view) {
        updateScreenOn();
        if (googleMap != null) {
            googleMap.animateCamera(CameraUpdateFactory.zoomTo(20));
        }

        slidingPanel.setTouchEnabled(true);
        slidingPanel.setAnchorPoint(0.4f);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        slidingPanel.setScrollableView(view);
        slidingPanel.setCoveredFadeColor(Color.TRANSPARENT);
    }

    /**
     * Returns the cache object itself, so callers see icons added later by toMapDevice.
     */
    public HashMap<String, Bitmap> getIconCache() {
        return iconCache;
    }

    /**
     * Does nothing until infoFragment exists. currentDevice is set before the details are shown,
     * because the toolbar built for them reads it.
     */
    @Override
    public void onCarSelected(VehicleState record) {
        if (infoFragment != null) {
            currentDevice = record;
            infoFragment.showCarDetails(record);
            slidingPanel.setTouchEnabled(true);
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        }
    }

    /**
     * On the objects page (3), the first back drops a focused object and stays; with nothing
     * focused it returns to page 2. On any other page the first back shows the exit dialog, and
     * the default back runs only if the dialog is already showing; that path skips the menu
     * rebuild.
     */
    public void handleBack() {
        if (fragmentPager.getCurrentItem() == 3) {
            if (selectedObject != null) {
                clearSelectedObject();
                showPanelPage(3);
            } else {
                showPanelPage(2);
            }
        } else {
            if (exitDialog.isShowing()) {
                super.onBackPressed();
            } else {
                exitDialog.show();
            }

            return;
        }

        invalidateOptionsMenu();
    }

    public HashMap<String, Bitmap> getObjectIconCache() {
        return objectIconCache;
    }

    /**
     * Builds a cluster item from one device state. Its icon comes from iconCache by icon name.
     * Otherwise the default car icon is used, and a Glide download later replaces the icon and
     * fills the cache. Mode 1 icons go through updateIcon with the moving flag, and other modes
     * get a plain descriptor.
     */
    public MapMarker toMapDevice(VehicleState deviceRecord, Activity context) {
        MapMarker marker = new MapMarker(deviceRecord.getLatitude(), deviceRecord.getLongitude());
        marker.setLabel(deviceRecord.getDeviceName());
        marker.setIgnition(deviceRecord.getIgnition());
        marker.setDetails(deviceRecord.getNote());
        marker.setMode(deviceRecord.getMode());

        // Applied only when getRendered() is true. Example: a direction of 90 becomes 0, and 0
        // becomes -90, stored as a short.
        if (marker.getRendered())
            marker.setRotation((short) (deviceRecord.getDirection() - 90));

        marker.setIconName(deviceRecord.getIconName());
        marker.setDetails(deviceRecord.getNote());

        // Load markers for devices
        if (carIcon == null || carIconDescriptor == null) {
            // The default icon is looked up by resource name at run time and scaled to 35 dp on
            // each side, the same size as downloaded icons.
            int id = context.getResources().getIdentifier("car_default_icon", "drawable", context.getPackageName());
            carIcon = BitmapFactory.decodeResource(context.getResources(), id);
            carIcon = Bitmap.createScaledBitmap(carIcon, GpsFormatHelper.dpToPx(35, context), GpsFormatHelper.dpToPx(35, context), true);
            carIconDescriptor = BitmapDescriptorFactory.fromBitmap(carIcon);
        }

        // Cached bitmaps were already scaled to 35 dp in onResourceReady, so they are used as they
        // are.
        if (iconCache.containsKey(deviceRecord.getIconName())) {
            // Mode 1 goes through updateIcon with the moving state; every other mode gets a
            // plain descriptor.
            if (deviceRecord.getMode() == 1)
                marker.updateIcon(iconCache.get(deviceRecord.getIconName()), deviceRecord.isMoving(), context);
            else
                marker.setIcon(BitmapDescriptorFactory.fromBitmap(iconCache.get(deviceRecord.getIconName())));
        } else {
            // Load default car image
            if (deviceRecord.getMode() == 1)
                marker.updateIcon(this.carIcon, deviceRecord.isMoving(), context);
            else
                marker.setIcon(carIconDescriptor);

            // Default resource
            int res = context.getResources().getIdentifier("car_default_icon", "drawable", context.getPackageName());

            // Asynchronously load car image
            Glide.with(context).asBitmap().load("https://tracker.example/system/images/gps/devices/markers/icons/" +
                    deviceRecord.getIconName()).error(res).placeholder(res).diskCacheStrategy(DiskCacheStrategy.DATA).fitCenter().into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                    // Runs when the download (or the default fallback on error) is ready. The same
                    // 35 dp scaling and mode rule as the cached branch are applied to the marker
                    // built by this call.
                    bitmap = Bitmap.createScaledBitmap(bitmap, GpsFormatHelper.dpToPx(35, context), GpsFormatHelper.dpToPx(35, context), true);
                    if (deviceRecord.getMode() == 1) {
                        marker.updateIcon(bitmap, deviceRecord.isMoving(), context);
                    } else {
                        BitmapDescriptor descriptor = BitmapDescriptorFactory.fromBitmap(bitmap);
                        marker.setIcon(descriptor);
                    }

                    // Once stored, later calls for the same icon name take the cached branch and
                    // skip the download.
                    iconCache.put(deviceRecord.getIconName(), bitmap);
                }

                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {
                }
            });
        }

        return marker;
    }

    /**
     * Order matters: showMapMode clears the focused object and redraws devices, then the alert
     * cluster is refilled with this alert only.
     */
    public void openAlert(MapPoint alert, int adapterId) {
        connection.sendPacket(PacketFactory.createMarkReadPacket(alert.getPointId()));
        alertsFragment.refreshItem(adapterId);
        // -1 tells setAlertBadge to take one off the current count.
        setAlertBadge(-1);
        showMapMode(true);
        LatLng position = new LatLng(alert.getLatitude(), alert.getLongitude());
        selectedAlert = alert;
        alertClusterManager.clearItems();
        alertClusterManager.addItem(alert);
        invalidateOptionsMenu();
        // animateCamera reclusters the alert manager before moving, so the single alert item added
        // above appears on the map.
        runOnUiThread(() -> animateCamera(position));
    }

    public CodedText getSelectedGroup() {
        return selectedGroup;
    }

    /**
     * Records the group, syncs both pickers to it, requests that group's devices and reclusters
     * the current markers. The reply arrives as receivedDevices.
     */
    public void selectGroup(CodedText group) {
        selectedGroup = group;
        // Keeps the toolbar's spinner and the list's group picker on the chosen group.
        if (listToolbarView != null)
            ((Spinner) listToolbarView.findViewById(R.id.spinner_nav)).setSelection(groups.indexOf(group), false);
        if (carListFragment != null)
            carListFragment.setGroupList(groups);

        // The reply to this request replaces the device markers through receivedDevices and
        // showDevices.
        connection.sendPacketWithListen(PacketFactory.createStatusPacket(group.getCode()), Boolean.TRUE);


        if (deviceClusterManager != null) {
            deviceClusterManager.cluster();
        }
    }

    /**
     * On the main tab, when the fragment's handleBackPressed returns false, the single-device
     * marker is removed, the zoom is reset to 16 and handling stops. When it returns true,
     * handling falls through to handleBack. With an alert open on the alerts tab, back returns to
     * the alert list page (4) and empties the alert cluster. Any exception is printed and
     * handleBack still runs.
     */
    @Override
    public void onBackPressed() {
        try {
            if (selectedTabId == R.id.action_main && infoFragment != null) {
                if (!infoFragment.handleBackPressed()) {
                    if (carMarker != null) {
                        carMarker.remove();
                        carMarker = null;
                    }

                    zoomLevel = 16;

                    return;
                }
            } else if (selectedTabId == R.id.action_alerts && selectedAlert != null) {
                showPanelPage(4);
                clearAlertCluster();
                invalidateOptionsMenu();
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        handleBack();
    }

    /**
     * Order matters: the maps SDK is initialised and the icon caches are created before any marker
     * is built. setupPanel fetches the connection and requests the map before the bottom
     * navigation and the pager are wired.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MapsInitializer.initialize(getApplicationContext());

        iconCache = new HashMap<>();
        objectIconCache = new HashMap<>();

        setContentView(R.layout.activity_main);
        // Set before the first options menu is built, since onCreateOptionsMenu branches on it.
        selectedTabId = R.id.action_main;
        toolbar = findViewById(R.id.toolbar);
        languagePref = AppPrefs.getLanguage(this);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        setupPanel(savedInstanceState);
        setupBottomNav();
        setupViewPager();
    }

    /**
     * Builds the toolbar and menu for the current tab. On the main tab a missing infoFragment, or
     * an IllegalStateException from its fragments, ends in logout. The alert cluster is emptied on
     * every rebuild outside the alerts tab.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (selectedTabId == R.id.action_main) {
            if (infoFragment == null) {
                logout();
                return false;
            }

            // setDisplayOptions replaces every display flag, leaving only home and title shown.
            if (getSupportActionBar() != null)
                getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
            try {
                if (infoFragment.isDetailsShowing()) {
                    if (infoFragment.getDetailsFragment() != null) {
                        showDeviceToolbar();

                        infoFragment.getDetailsFragment().createMenu(menu, getMenuInflater());
                    }
                } else if (infoFragment.getCarListFragment() != null) {
                    updateInfoToolbar();

                    infoFragment.getCarListFragment().buildOptionsMenu(menu, getMenuInflater());
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
                logout();
            }
        } else if (selectedTabId == R.id.action_reports) {
            showReportsToolbar();
        } else if (selectedTabId == R.id.action_profile) {
            showProfileToolbar();

            // Inside the profile tab, page 3 is the objects list; with an object focused, every
            // menu item it added is hidden.
            if (fragmentPager != null && objectsFragment != null && fragmentPager.getCurrentItem() == 3) {
                showObjectsToolbar();

                objectsFragment.buildOptionsMenu(menu, getMenuInflater());

                if (selectedObject != null) {
                    for (int i = 0; i < menu.size(); i++) {
                        menu.getItem(i).setVisible(false);
                    }
                }
            }
        } else if (selectedTabId == R.id.action_map) {
            showMapToolbar();
        } else if (selectedTabId == R.id.action_alerts) {
            showAlertsToolbar();

            // The alerts menu is built only on the list, not while one alert is open on the map.
            if (selectedAlert == null)
                if (alertsFragment != null)
                    alertsFragment.createMenu(menu, getMenuInflater());
        }

        // Leaving the alerts tab therefore drops any opened alert and its marker the next time the
        // menu is rebuilt.
        if (selectedTabId != R.id.action_alerts)
            clearAlertCluster();

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The map item toggles the panel between expanded and collapsed; the home button behaves like
     * back.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_map) {
            if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            } else {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        } else if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Stops the refresh loop; onResume restarts it.
     */
    @Override
    public void onPause() {
        super.onPause();

        handler.removeCallbacks(refreshRunnable);
    }

    /**
     * Request code 1 is the one sent from onMapReady. The SecurityException is caught because
     * setMyLocationEnabled needs the location permission at call time.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (googleMap != null) {
                    try {
                        googleMap.setMyLocationEnabled(true);
                    } catch (SecurityException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onResume() {
        // Zero delay sends the first status request straight away instead of after 15 seconds.
        handler.postDelayed(refreshRunnable, 0);

        // languagePref holds the language preference; a change since the last resume recreates the
        // activity.
        if (languagePref != AppPrefs.getLanguage(this)) {
            languagePref = AppPrefs.getLanguage(this);
            this.recreate();
        }

        // Each resume restarts object paging from page 0, so receivedObjects rebuilds the object
        // list.
        objectsPage = 0;
        // The send runs on a new thread, off the UI thread.
        new Thread(this::requestObjectsPage).start();

        super.onResume();
    }

    /**
     * Runs on a background thread and requests the trip positions between the record's start and
     * end times for the open device. The reply arrives as receivedDetailedHistory. currentDevice
     * must be set by then.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onSelectedHistoryItem(HistoryEntry event) {
        Log.d("MainPageTabbed", "Selected history item");
        historyActive = false;
        HistoryRecord record = event.getRecord();
        long startTime = record.getStartTime();
        long endTime = record.getEndTime();
        Packet p = PacketFactory.createTripRequestPacket(startTime, endTime, currentDevice.getDeviceId());
        connection.sendPacketWithListen(p, Boolean.TRUE);
    }

    /**
     * Registration here and unregistration in onStop keep the handlers live only while the
     * activity is visible; connectionEstablished repeats this same pair.
     */
    @Override
    public void onStart() {
        super.onStart();

        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);

        super.onStop();
    }

    /**
     * Order matters: showMapMode clears any earlier focus and redraws devices without refitting.
     * Setting selectedObject then stops refreshObjectMarkers from restoring all objects. The
     * object cluster is emptied and refilled with this object alone, and a worker thread waits for
     * its marker to open the info window.
     */
    public void focusOnObject(MapMarker2 object) {
        showMapMode(true);
        selectedObject = object;
        invalidateOptionsMenu();
        findViewById(R.id.objects_btn).setVisibility(View.GONE);
        clearObjectMarkers();
        runOnUiThread(() -> focusObject(object));
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(object.getLatitude(), object.getLongitude()), 16f));
        new Thread(() -> waitForObjectMarker(object)).start();
    }

    /**
     * Restarts the refresh loop at once; removing first leaves only one pending run. The list's
     * spinner stops at once, without waiting for the reply.
     */
    @Override
    public void onRefresh() {
        handler.removeCallbacks(refreshRunnable);
        handler.postDelayed(refreshRunnable, 0);

        carListFragment.stopRefreshing();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void reLoginReceived(StatusReport event) {
        Log.i("MainPageTabbed", "ReLogin Result Received: " + event.getStatus());
        // Any status other than 1 is treated as a failed re-login. Preferences are reset, the
        // Firebase installation is deleted on a separate thread, the login screen opens, every
        // activity in the task finishes and the connection is closed.
        if (event.getStatus() != 1) {
            new Thread(() -> FirebaseInstallations.getInstance().delete()).start();
            AppPrefs.resetPreferences(this);

            Intent loginIntent = new Intent(MainPageTabbed.this, LoginActivity.class);
            startActivity(loginIntent);
            finishAffinity();
            connection.disconnect();
        }
    }

    /**
     * Draws one trip. The list must hold at least one position: get(0) and bounds.build() both
     * fail on an empty list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedDetailedHistory(PositionList pl) {
        Log.d("MainPageTabbed", "Received detailed history info");
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);

        // routePolyline is left set after removal, so it always refers to the last route drawn.
        if (routePolyline != null && !historyActive)
            routePolyline.remove();

        for (Marker marker : historyMarkers) {
            marker.remove();
        }

        historyMarkers.clear();

        PolylineOptions routeOptions = new PolylineOptions();
        for (Position pos : pl.getPositions()) {
            routeOptions.add(new LatLng(pos.getLatitude(), pos.getLongitude()));
        }

        LatLng startPos = new LatLng(pl.getPositions().get(0).getLatitude(), pl.getPositions().get(0).getLongitude());
        LatLng endPos = new LatLng(pl.getPositions().get(pl.getPositions().size() - 1).getLatitude(), pl.getPositions().get(pl.getPositions().size() - 1).getLongitude());
        MarkerOptions endMarkerOptions = new MarkerOptions();

        endMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_history_finish));
        endMarkerOptions.position(endPos);

        Marker endMarker = googleMap.addMarker(endMarkerOptions);

        MarkerOptions startMarkerOptions = new MarkerOptions();
        startMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_history_start));
        startMarkerOptions.position(startPos);

        Marker startMarker = googleMap.addMarker(startMarkerOptions);

        historyMarkers.add(startMarker);

        historyMarkers.add(endMarker);

        // Every position goes into the bounds, so the whole trip is in view, not just its ends.
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();

        for (Position pos : pl.getPositions()) {
            bounds.include(new LatLng(pos.getLatitude(), pos.getLongitude()));
        }

        LatLngBounds routeBounds = bounds.build();
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels;
        // The padding is 20% of the screen height on each side. On a 2000 px tall screen that is
        // 400 px, fitted inside the full display width and height.
        int padding = (int) (height * 0.2);
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(routeBounds, width, height, padding);

        googleMap.animateCamera(cameraUpdate);

        // The route is drawn after the camera call and replaces the reference to any previous
        // route.
        routePolyline = googleMap.addPolyline(routeOptions);
    }

    /**
     * Redraws markers unless device details are open outside the map tab. The list always gets the
     * new states, on a separate thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedDevices(VehicleStateList deviceList) {
        Log.d("MainPageTabbed", "Received grouped devices info");

        if (!infoFragment.isDetailsShowing() || bottomNavigation.getSelectedItemId() == R.id.action_map)
            showDevices(deviceList.getStates());

        new Thread(() -> forwardDevices(deviceList)).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedObjects(MarkerList objectList) {
        Log.d("MainPageTabbed", "Received objects info");

        // Page 0 starts a new paging run, so the fragment and the accumulated list are emptied
        // first.
        if (objectsPage == 0) {
            objectsFragment.clearObjects();

            if (objects == null)
                objects = new ArrayList<>();
            else
                objects.clear();
        }

        // The reply does not say its page, so a page asked for twice (a second resume before the
        // replies) comes twice: an object already held, by name and place, is not added again.
        Iterator<MapMarker2> page = objectList.getMarkers().iterator();
        while (page.hasNext()) {
            MapMarker2 marker = page.next();
            for (MapMarker2 held : objects)
                if (Objects.equals(held.getName(), marker.getName()) && held.getPosition().equals(marker.getPosition())) {
                    page.remove();
                    break;
                }
        }

        // getCount is compared with 50 times the number of pages received so far, counting this
        // one. While that quotient is non-zero, another page is requested. For a count of 120:
        // page 0 gives 120/50 = 2 and page 1 gives 120/100 = 1, so both ask for more; page 2 gives
        // 120/150 = 0 and stops. A count of 0 stops at once.
        int n = objectList.getCount();
        if ((n / (50 * (objectsPage + 1))) != 0) {
            objectsPage += 1;
            objectsFragment.onObjectsAdded(objectList);
            objects.addAll(objectList.getMarkers());
            // Markers are refreshed after every page, so objects appear on the map page by page.
            refreshObjectMarkers();
            requestObjectsPage();
        } else {
            objectsFragment.onObjectsAdded(objectList);
            objects.addAll(objectList.getMarkers());
            refreshObjectMarkers();
        }
    }

    /**
     * Runs once the map fragment is ready. The stored map type 0 means normal, and any other value
     * means satellite. The cluster managers are created here, before any device can be drawn.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        this.googleMap = map;

        if (googleMap != null) {
            map.getUiSettings().setZoomControlsEnabled(true);
            map.getUiSettings().setMapToolbarEnabled(false);
            map.getUiSettings().setCompassEnabled(false);
            map.setMapType(AppPrefs.getMapType(this) == 0 ? GoogleMap.MAP_TYPE_NORMAL : GoogleMap.MAP_TYPE_SATELLITE);

            setupMapListeners();
            updateLayersButton();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                // Request code 1 must match the check in onRequestPermissionsResult, which calls
                // setMyLocationEnabled(true) once access is granted.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                googleMap.setMyLocationEnabled(false);
            } else{
                googleMap.setMyLocationEnabled(true);
            }

            // The map runs its own centring only when this listener returns false, so the value
            // from checkLocationSettings decides that.
            googleMap.setOnMyLocationButtonClickListener(() -> checkLocationSettings());
        }
    }

    /**
     * Cycles normal, hybrid, terrain. A satellite map, set from preferences in onMapReady, goes
     * back to normal.
     */
    public void toggleMapType(View view) {
        switch (googleMap.getMapType()) {
            case GoogleMap.MAP_TYPE_NORMAL:
                googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                break;

            case GoogleMap.MAP_TYPE_HYBRID:
                googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
                break;

            case GoogleMap.MAP_TYPE_SATELLITE:
            case GoogleMap.MAP_TYPE_TERRAIN:
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                break;
        }

        // Keeps the layers button image in step with the new type.
        updateLayersButton();
    }

    public void toggleObjects(View view) {
        // The preference is flipped and then read back, so the branch follows the stored value.
        AppPrefs.setShowObjects(this, !AppPrefs.getShowObjects(this));

        if (AppPrefs.getShowObjects(this)) {
            refreshObjectMarkers();
        } else {
            clearObjectMarkers();
        }
    }

    /**
     * Cycles collapsed, anchored, expanded and back to collapsed. Any other state, such as hidden,
     * goes to collapsed.
     */
    public void togglePanelDetails(View view) {
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        } else if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        } else {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public void onCarInfoLoaded(DeviceStatus status, Boolean followCamera) {
        Log.d("MainPageTabbed", "Car info received");
        // Converted twice, so currentDevice and rec are separate objects; the parked flag set in
        // showDeviceOnMap lands only on rec.
        currentDevice = GpsFormatHelper.toDeviceRecord(status);
        final VehicleState rec = GpsFormatHelper.toDeviceRecord(status);
        this.followCamera = followCamera;

        // Status updates for other tabs update currentDevice but draw nothing.
        if (selectedTabId == R.id.action_main)
            showDeviceOnMap(rec, followCamera);

        // A panel hidden by map mode is reopened at the anchor when details load on the main tab.
        if (selectedTabId == R.id.action_main && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
        }
    }

    /**
     * Shows a count on the alerts tab. Values above 100 are shown as 99, so 150 shows 99 while 100
     * shows 100. 0 hides and clears the badge.
     */
    public void setAlertBadge(int notificationCount) {
        BadgeDrawable badge = bottomNavigation.getOrCreateBadge(R.id.action_alerts);
        badge.setBadgeTextColor(Color.WHITE);

        if (notificationCount > 100) {
            notificationCount = 99;
        } else if (notificationCount == 0) {
            badge.setVisible(false);
            badge.clearNumber();

            return;
        } else if (notificationCount == -1) {
            if (badge.getNumber() > 0)
                notificationCount = badge.getNumber() - 1;
            else {
                badge.setVisible(false);
                badge.clearNumber();

                return;
            }
        }

        badge.setVisible(true);
        badge.setNumber(notificationCount);
    }

    /**
     * Must run on the UI thread because it builds and attaches the spinner view.
     */
    private void setGroups(ArrayList<CodedText> groups) {
        if (carListFragment != null) {
            carListFragment.setGroupList(groups);
        }

        // The copy is stored before the spinner is set up, since the spinner listener indexes this
        // field by position.
        this.groups = new ArrayList<>(groups);

        setupGroupSpinner(groups);
    }

    /**
     * The up arrow is shown only while an alert is open, since back then returns to the list.
     */
    private void showAlertsToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(selectedAlert != null);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.alerts);
            getSupportActionBar().setSubtitle(null);
        }

        removeToolbarViews();
    }

    /**
     * Replaces the toolbar content with a custom view for the open device: its name as title, plus
     * either its note on details page 0 or a history label on other pages. The navigation icon
     * acts as back. It needs currentDevice to be set.
     */
    private void showDeviceToolbar() {
        toolbar.setNavigationOnClickListener(this::onNavigationClick);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            removeToolbarViews();

            View v = getLayoutInflater().inflate(R.layout.toolbar_device_details, null);
            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT);

            TextView title = v.findViewById(R.id.toolbar_title);
            TextView subtitle = v.findViewById(R.id.toolbar_subtitle);

            title.setText(currentDevice.getDeviceName());
            subtitle.setVisibility(View.GONE);

            if (infoFragment.getCurrentIndex() == 0) {
                if (currentDevice.getNote() != null && currentDevice.getNote().length() > 0) {
                    subtitle.setVisibility(View.VISIBLE);
                    subtitle.setText(currentDevice.getNote());
                    // A non-empty note also clears the toolbar's menu items.
                    toolbar.getMenu().clear();
                }
            } else {
                subtitle.setVisibility(View.VISIBLE);
                subtitle.setText(R.string.history);
            }

            // Kept so showDetailsToolbar and removeToolbarViews can find this view again.
            detailsToolbarView = v;

            actionBar.setCustomView(v, lp);
        }
    }

    /**
     * Reselecting the main tab while details are open expands the panel and goes back toward the
     * list.
     */
    private void onMainReselected(MenuItem item) {
        if (infoFragment.isDetailsShowing()) {
            if (item.getItemId() == R.id.action_main) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                onBackPressed();
            }
        }
    }

    /**
     * Hides the action bar's own title and home, then attaches the details view or the group list
     * view, whichever the fragment shows.
     */
    private void updateInfoToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setSubtitle(null);
        }

        if (infoFragment.isDetailsShowing()) {
            showDetailsToolbar();
        } else {
            showListToolbar();
        }
    }

    /**
     * The map tab reuses the list toolbar, so the group spinner stays available over the map.
     */
    private void showMapToolbar() {
        // Hide home icon and title on the toolbar
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setSubtitle(null);
        }

        showListToolbar();
    }

    /**
     * Pager pages are 0 list and details, 1 reports, 2 navigation, and 4 alerts; the map tab shows
     * no page and hides the panel instead. The tab id is stored first, because the page methods
     * and the menu rebuild read it. The panel is made visible and touchable here, and
     * showPanelPage disables touch again.
     */
    private boolean onNavigationItemSelected(@NonNull MenuItem item) {
        selectedTabId = item.getItemId();
        slidingPanel.setVisibility(View.VISIBLE);
        slidingPanel.setTouchEnabled(true);

        if (item.getItemId() == R.id.action_main) {
            showMainScreen(0);
        } else if (item.getItemId() == R.id.action_reports) {
            showPanelPage(1);
        } else if (item.getItemId() == R.id.action_profile) {
            showPanelPage(2);
        } else if (item.getItemId() == R.id.action_map) {
            showMapMode(false);
        } else if (item.getItemId() == R.id.action_alerts) {
            showPanelPage(4);
        }

        invalidateOptionsMenu();
        return true;
    }

    private void showObjectsToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.objects);
            getSupportActionBar().setSubtitle(null);
        }

        removeToolbarViews();
    }

    private void showProfileToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(AppPrefs.getUsername(this));
            getSupportActionBar().setSubtitle(null);
        }

        removeToolbarViews();
    }

    /**
     * Back inside the exit dialog sends the user to the home screen, finishes this activity and
     * ends the process. Returning true consumes every key, so other keys do nothing while the
     * dialog is up.
     */
    private boolean onExitKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();
            System.exit(0);
        }

        return true;
    }

    private void showReportsToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(R.string.reports);
            getSupportActionBar().setSubtitle(null);
        }

        removeToolbarViews();
    }

    /**
     * Creates the three cluster managers on one shared MarkerManager and wires renderers, clicks,
     * info windows and camera-idle reclustering. The camera starts at a fixed point at zoom 10
     * until devices are fitted.
     */
    private void setupMapListeners() {
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(51.503186, -0.126446), 10f));
        MarkerManager markerManager = new MarkerManager(googleMap);
        deviceClusterManager = new ClusterManager<>(this, googleMap, markerManager);
        objectClusterManager = new ClusterManager<>(this, googleMap, markerManager);
        alertClusterManager = new ClusterManager<>(this, googleMap, markerManager);
        // This listener is replaced by the last call in this method, so marker clicks end up with
        // the device cluster manager.
        googleMap.setOnMarkerClickListener(markerManager);
        objectRenderer = new DeviceClusterRenderer(this, googleMap, objectClusterManager);
        deviceClusterManager.setRenderer(new MarkerClusterRenderer(this, googleMap, deviceClusterManager));
        objectClusterManager.setRenderer(objectRenderer);
        alertClusterManager.setRenderer(new AlertClusterRenderer(this, googleMap, alertClusterManager));
        deviceClusterManager.setOnClusterClickListener(this::zoomToDeviceCluster);
        objectClusterManager.setOnClusterClickListener(this::zoomToObjectCluster);
        // Info windows are routed through the shared marker manager, and the device marker
        // collection then uses CarInfoWindowAdapter for its markers.
        googleMap.setInfoWindowAdapter(deviceClusterManager.getMarkerManager());
        deviceClusterManager.getMarkerCollection().setInfoWindowAdapter(new CarInfoWindowAdapter(this));
        deviceClusterManager.getMarkerCollection().setOnInfoWindowClickListener(this::onDeviceMarkerClick);
        // The click listener returns true only on the main tab; that consumes the click there, and
        // other tabs keep the default info window.
        deviceClusterManager.setOnClusterItemClickListener(this::shouldHandleDeviceClick);
        // Camera-idle events go to all three managers, so each reclusters after every pan or zoom.
        googleMap.setOnCameraIdleListener(this::notifyCameraIdle);
        googleMap.setOnMarkerClickListener(deviceClusterManager);
    }

    private void addToolbarViewOnUi(View view) {
        // Adding the view is always posted to the UI thread, whichever thread calls this.
        runOnUiThread(() -> attachToolbarView(view));
    }

    /**
     * The first call inflates the group spinner, tints it, preselects the current group, hooks
     * selection to selectGroup and attaches it. Later calls only swap the adapter and reselect on
     * the existing spinner. Groups are matched by code, and if codes repeat the last match wins.
     */
    @SuppressLint("InflateParams")
    private void setupGroupSpinner(ArrayList<CodedText> groups) {
        ToolbarSpinnerAdapter adapter = new ToolbarSpinnerAdapter(this, groups);

        if (listToolbarView == null) {
            View v = getLayoutInflater().inflate(R.layout.toolbar_list, null);
            Spinner spinner = v.findViewById(R.id.spinner_nav);
            spinner.setAdapter(adapter);
            spinner.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(ContextCompat.getColor(this, R.color.black), BlendModeCompat.SRC_ATOP));
            if (selectedGroup != null) {
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).getCode() == selectedGroup.getCode()) {
                        spinner.setSelection(i);
                    }
                }
            }

            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the stored copy, which is in the same order as the adapter's list.
                    selectGroup(MainPageTabbed.this.groups.get(position));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            addToolbarViewOnUi(v);
        } else {
            // Reuses the spinner already attached, so its listener stays in place.
            Spinner spinner = listToolbarView.findViewById(R.id.spinner_nav);
            spinner.setAdapter(adapter);

            if (selectedGroup != null) {
                for (int i = 0; i < groups.size(); i++) {
                    if (groups.get(i).getCode() == selectedGroup.getCode()) {
                        spinner.setSelection(i);
                    }
                }
            }
        }
    }

    /**
     * Runs on the UI thread after buildDeviceMarkers. The single-device marker is hidden but kept,
     * so showDeviceOnMap can reuse it, and the trip markers, track and route are removed.
     */
    private void onDevicesLoaded(ArrayList<VehicleState> deviceRecords, LatLngBounds.Builder boundsBuilder) {
        if (carMarker != null)
            carMarker.setVisible(false);

        if (historyMarkers != null) {
            for (int i = 0; i < historyMarkers.size(); i++) {
                historyMarkers.get(i).remove();
            }

            historyMarkers.clear();
        }

        if (historyPolyline != null) {
            historyPolyline.remove();
            historyPolyline = null;
        }

        if (routePolyline != null) {
            routePolyline.remove();
        }

        if (deviceClusterManager != null)
            deviceClusterManager.cluster();

        // minZoomLevel starts at 30 and is reset to the camera's zoom after each fit. Later
        // loads refit only while the zoom is below that value.
        if (googleMap.getCameraPosition().zoom < minZoomLevel) {
            if (deviceRecords.size() > 0) {
                LatLngBounds deviceBounds = boundsBuilder.build();
                // Fits all devices with 100 px padding. The zoom read straight after the call
                // becomes the new threshold.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(deviceBounds, 100));
                minZoomLevel = googleMap.getCameraPosition().zoom;
                mapBounds = deviceBounds;
            }
        }

        // Cleared only now, after the markers are on the map, so showDevices accepts the next
        // list.
        loadingDevices = false;

        // Objects are redrawn after devices.
        refreshObjectMarkers();
    }

    private void setupViewPager() {
        // Fragments are created only when any of them is missing. The adapter order below fixes
        // the page indexes used elsewhere: 0 info, 1 reports, 2 notifications, 3 objects, 4
        // alerts.
        if (infoFragment == null || notificationsFragment == null || reportsFragment == null || objectsFragment == null || alertsFragment == null) {
            infoFragment = ListAndDetailsFragment.newInstance();
            notificationsFragment = NavigationFragment.newInstance(R.menu.menu_more_details);
            reportsFragment = ReportsFragment.newInstance();
            objectsFragment = ObjectListFragment.newInstance();
            alertsFragment = AlertsFragment.newInstance();
        }

        fragmentPager = findViewById(R.id.fragment_holder);
        fragmentPager.setPagingEnabled(false); // disable swiping
        // A limit of 5 keeps all five pages alive, so the fragment fields stay attached when pages
        // change.
        fragmentPager.setOffscreenPageLimit(5);

        TripPagerAdapter adapter = new TripPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(infoFragment, getString(R.string.info));
        adapter.addFragment(reportsFragment, getString(R.string.reports));
        adapter.addFragment(notificationsFragment, getString(R.string.notifications));
        adapter.addFragment(objectsFragment, getString(R.string.objects));
        adapter.addFragment(alertsFragment, getString(R.string.alerts));

        fragmentPager.setAdapter(adapter);
    }

    private void updateLayersButton() {
        ImageButton button = findViewById(R.id.layers_btn);

        // A satellite map matches no case, so the button keeps its previous image.
        switch (googleMap.getMapType()) {
            case GoogleMap.MAP_TYPE_HYBRID:
                button.setImageResource(R.drawable.ic_map_satellite);
                break;

            case GoogleMap.MAP_TYPE_NORMAL:
                button.setImageResource(R.drawable.ic_map_black);
                break;

            case GoogleMap.MAP_TYPE_TERRAIN:
                button.setImageResource(R.drawable.ic_map_terrain);
                break;
        }
    }

    /**
     * Reclusters the alert manager, then animates to the position at zoom 16 over 1000 ms.
     */
    private void animateCamera(LatLng position) {
        alertClusterManager.cluster();
        Log.e("MainPageTabbed", "ANIMATE CAMERA: " + position);
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16f), 1000, null);
    }

    /**
     * Disabled for swiping in setupViewPager, so pages change only through setCurrentItem calls in
     * this class.
     */
    private DeactivableViewPager fragmentPager;

    /**
     * Non-map pages fill the screen: the panel is expanded and locked against dragging.
     */
    private void showPanelPage(int page) {
        slidingPanel.setTouchEnabled(false);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        fragmentPager.setCurrentItem(page);

        updateScreenOn();
    }

    /**
     * With details open and a device known, the single device is redrawn and followed. Otherwise,
     * once a device list is known, the car marker and track are dropped, the zoom is reset to 16
     * and all devices are redrawn.
     */
    private void showMainScreen(int page) {
        fragmentPager.setCurrentItem(page);

        Log.d("MainPageTabbed", "Switching to main screen");

        if (infoFragment.isDetailsShowing() && currentDevice != null) {
            slidingPanel.setTouchEnabled(true);
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
            showDeviceOnMap(currentDevice, true);
        } else {
            if (devices != null) {
                if (carMarker != null)
                    carMarker.remove();

                zoomLevel = 16f;

                carMarker = null;

                if (historyPolyline != null)
                    historyPolyline.remove();

                historyPolyline = null;

                slidingPanel.setTouchEnabled(false);
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);

                showDevices(devices);
            }
        }

        updateScreenOn();

        if (infoFragment.getCurrentView() != null) {
            slidingPanel.setScrollableView(infoFragment.getCurrentView());
        }
    }

    /**
     * Puts only the focused object into the already emptied object cluster and zooms to it at 16.
     */
    private void focusObject(MapMarker2 object) {
        objectClusterManager.addItem(object);
        objectClusterManager.cluster();
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(object.getLatitude(), object.getLongitude()), 16f));
    }

    /**
     * true keeps the current camera, as for a focused alert or object; false refits to the last
     * device bounds. The panel is hidden only when a device list is known.
     */
    private void showMapMode(boolean zoomed) {
        if (objectsButtonVisible)
            findViewById(R.id.objects_btn).setVisibility(View.VISIBLE);

        clearSelectedObject();

        if (devices != null) {
            if (!zoomed) {
                zoomToBounds();
            }

            showDevices(devices);
            slidingPanel.setTouchEnabled(true);
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);

        }

        updateScreenOn();
    }

    /**
     * Runs on a worker thread because the renderer creates markers after cluster() returns. It
     * polls every 200 ms up to 100 times, about 20 seconds, and any exception counts as one try.
     * The info window is opened on the UI thread.
     */
    private void waitForObjectMarker(MapMarker2 object) {
        int retries = 100;

        while (retries != 0) {
            try {
                Marker marker = objectRenderer.getMarker(object);

                if (marker != null) {
                    runOnUiThread(marker::showInfoWindow);

                    return;
                }

                Thread.sleep(200);
            } catch (Exception ignored) {
            }

            retries -= 1;
        }
    }

    private void forwardDevices(VehicleStateList deviceRecords) {
        // Called on a worker thread from receivedDevices.
        if (carListFragment != null)
            carListFragment.setDeviceGroup(deviceRecords);
    }

    private void onNavigationClick(View view) {
        onBackPressed();
    }

    /**
     * Forwarded to all three managers, because the map accepts only one idle listener.
     */
    private void notifyCameraIdle() {
        deviceClusterManager.onCameraIdle();
        objectClusterManager.onCameraIdle();
        alertClusterManager.onCameraIdle();
    }

    /**
     * Fits the cluster's members with 100 px padding. Returning true consumes the click, so the
     * library's default cluster handling does not run.
     */
    private boolean zoomToDeviceCluster(Cluster<MapMarker> cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (MapMarker device : cluster.getItems()) {
            builder.include(device.getPosition());
        }

        LatLngBounds bounds = builder.build();
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

        return true;
    }

    /**
     * Same fitting as for device clusters, applied to an object cluster.
     */
    private boolean zoomToObjectCluster(Cluster<MapMarker2> cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();

        for (MapMarker2 device : cluster.getItems()) {
            builder.include(device.getPosition());
        }

        LatLngBounds bounds = builder.build();
        googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 100));

        return true;
    }

    private void onDeviceMarkerClick(Marker marker) {
        // The device is read back from the marker's tag.
        MapMarker device =  (MapMarker) marker.getTag();

        if (device != null) {
            // Only markers with ignition 0 open device details; the others are ignored here.
            if (device.getIgnition() == 0) {
                VehicleState rec = new VehicleState();
                rec.setDeviceName(device.getLabel());
                rec.setDeviceId(device.getDeviceId());
                rec.setNote(device.getDetails());
                // The marker's position is stored through setLatitude and setLongitude, the same
                // pair toMapDevice reads back to build a MapMarker.
                rec.setLatitude((float) device.getPosition().latitude);
                rec.setLongitude((float) device.getPosition().longitude);
                rec.setDirection(device.getRotation());
                rec.setIconName(device.getIconName());
                onCarSelected(rec);
                // Switching to the main tab shows the details that onCarSelected just opened.
                bottomNavigation.setSelectedItemId(R.id.action_main);
            }
        }
    }

    /**
     * Builds markers on a worker thread, and onDevicesLoaded finishes on the UI thread.
     */
    private void showDevices(ArrayList<VehicleState> devices) {
        if (loadingDevices)
            return;

        loadingDevices = true;

        // Without a map or device cluster manager, StartActivity is started with the "huawei"
        // extra and this activity finishes without drawing the devices.
        if (googleMap == null || deviceClusterManager == null) {
            Intent intent = new Intent(this, StartActivity.class);
            intent.putExtra("huawei", true);
            startActivity(intent);
            finish();
            return;
        }

        // Stored before the build starts, so showMainScreen and showMapMode redraw this list.
        this.devices = devices;

        new Thread(() ->  buildDeviceMarkers(devices)).start();
    }

    /**
     * Consumes item clicks only on the main tab; elsewhere the default handling runs.
     */
    private boolean shouldHandleDeviceClick(MapMarker device) {
        return bottomNavigation.getSelectedItemId() == R.id.action_main;
    }

    /**
     * Redraws all objects only when the manager exists, objects are loaded, the show-objects
     * preference is on and no object is focused. A focused object keeps the map to that single
     * item. The cluster call is posted to the UI thread.
     */
    private void refreshObjectMarkers() {
        if (objectClusterManager != null && objects != null && AppPrefs.getShowObjects(this)) {
            if (selectedObject == null) {
                objectClusterManager.clearItems();
                objectClusterManager.addItems(objects);
                runOnUiThread(this::clusterObjects);
            }
        }
    }

    private void attachToolbarView(View view) {
        // Fails fast if called before onCreate has set the toolbar.
        Objects.requireNonNull(toolbar);

        if (listToolbarView != null) {
            toolbar.removeView(listToolbarView);
        }

        // The new view replaces the previous list view, and listToolbarView then refers to it.
        toolbar.addView(view);

        listToolbarView = view;
    }

    /**
     * Asks the settings client whether high-accuracy location is available; handleLocationResult
     * handles the answer when the task completes. The value returned is the flag as it stands when
     * this method returns.
     */
    private boolean checkLocationSettings() {
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
        builder.addLocationRequest(locationRequest);
        Task<?> task = LocationServices.getSettingsClient(MainPageTabbed.this).checkLocationSettings(builder.build());

        AtomicBoolean result = new AtomicBoolean(false);

        task.addOnCompleteListener(completedTask -> handleLocationResult(result, completedTask));

        return result.get();
    }

    private void logout() {
        // The Firebase installation is deleted on its own thread.
        new Thread(() -> FirebaseInstallations.getInstance().delete()).start();

        // The logout packet is built with these two bytes directly rather than through
        // PacketFactory.
        Packet logoutPacket = new Packet((byte) 1, (byte) 3);
        logoutPacket.build();

        AppPrefs.resetPreferences(this);
        connection.sendPacket(logoutPacket);

        Intent logoutIntent = new Intent(this, LoginActivity.class);
        startActivity(logoutIntent);
        finishAffinity();
    }

    /**
     * Starts the data chain by asking for groups; the reply arrives as groupsReceived. With no
     * connection, stored preferences are reset and the login screen replaces every activity in the
     * task.
     */
    private void requestDeviceUpdates() {
        if (connection != null) {
            Packet groupsPacket = PacketFactory.createGroupsPacket();
            connection.sendPacketWithListen(groupsPacket, Boolean.TRUE);
        } else {
            AppPrefs.resetPreferences(this);

            Intent loginIntent = new Intent(this, LoginActivity.class);
            startActivity(loginIntent);
            finishAffinity();
        }
    }

    /**
     * Each of the main (list or details), profile and map tabs has its own keep-screen-on
     * preference. The flag is added when the preference is on and cleared when it is off. Other
     * tabs, and the main tab before infoFragment exists, leave the flag unchanged.
     */
    private void updateScreenOn() {
        if (selectedTabId == R.id.action_main) {
            if (infoFragment == null)
                return;

            if (infoFragment.isDetailsShowing()) {
                if (AppPrefs.getKeepScreenDetails(this)) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
            } else {
                if (AppPrefs.getKeepScreenList(this)) {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                }
            }
        } else if (selectedTabId == R.id.action_profile) {
            if (AppPrefs.getKeepScreenNotifications(this)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            }
        } else if (selectedTabId == R.id.action_map) {
            if (AppPrefs.getKeepScreenMap(this)) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                return;
            }
        } else {
            return;
        }

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Reads objectsPage at call time. It is called from a worker thread in onResume and from the
     * UI thread in receivedObjects. Without a connection nothing is sent and paging stops.
     */
    private void requestObjectsPage() {
        Packet pagePacket = PacketFactory.createObjectsPacket(objectsPage);

        if (connection != null) {
            connection.sendPacketWithListen(pagePacket, Boolean.TRUE);
        }
    }

    private void setupBottomNav() {
        bottomNavigation = findViewById(R.id.bottom_navigation);
        // The initial selection is set before the listeners below are installed, so it does not
        // run onNavigationItemSelected.
        bottomNavigation.setSelectedItemId(R.id.action_main);
        bottomNavigation.setBackgroundColor(ContextCompat.getColor(MainPageTabbed.this, R.color.colorAccent));
        // Reselecting a tab goes to onMainReselected, and selecting a new one goes to
        // onNavigationItemSelected.
        bottomNavigation.setOnNavigationItemReselectedListener(this::onMainReselected);
        bottomNavigation.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);
    }

    private void setupPanel(Bundle savedInstanceState) {
        // Gets the shared connection from the Application; with none, preferences are reset and
        // the login screen replaces every activity in the task.
        connection = ((Application) getApplication()).getService();

        if (connection == null) {
            AppPrefs.resetPreferences(MainPageTabbed.this);

            Intent intent = new Intent(MainPageTabbed.this, LoginActivity.class);
            startActivity(intent);
            finishAffinity();
        }

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle("Quit?");
        dialogBuilder.setMessage("Press back again to exit");
        exitDialog = dialogBuilder.create();
        // Back keys inside the dialog go to onExitKey.
        exitDialog.setOnKeyListener(this::onExitKey);
        historyMarkers = new ArrayList<>();

        // The map is requested only on a fresh start.
        if (savedInstanceState == null) {
            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);

            if (mapFragment != null) {
                mapFragment.getMapAsync(MainPageTabbed.this);
            }
        }

        slidingPanel = findViewById(R.id.sliding_panel);
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        slidingPanel.setAnchorPoint(0.4f);
        slidingPanel.setCoveredFadeColor(Color.TRANSPARENT);
        slidingPanel.setClickable(true);
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View view, float slideOffset) {
                if (infoFragment != null && infoFragment.getDetailsFragment() != null) {
                    infoFragment.getDetailsFragment().updateHeaderAnimation(slideOffset);
                }

                // Up to the anchor point, the map's bottom padding follows the panel. With a 1000
                // px panel view at offset 0.3, the padding is 300 px. Above the anchor, the
                // padding stays at its last value.
                if (googleMap != null && slideOffset <= slidingPanel.getAnchorPoint()) {
                    googleMap.setPadding(0, 0, 0, (int) (view.getHeight() * slideOffset));
                }

            }

            @Override
            public void onPanelStateChanged(View view, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState slideState) {
            }
        });
    }

    /**
     * Runs on a worker thread. Each device is converted through toMapDevice, and its fields are
     * then set again from the state. Cluster items are replaced, and the bounds are passed to
     * onDevicesLoaded on the UI thread.
     */
    private void buildDeviceMarkers(ArrayList<VehicleState> deviceRecords) {
        ArrayList<MapMarker> markers = new ArrayList<>();
        LatLngBounds.Builder boundsBuilder = LatLngBounds.builder();

        for (VehicleState deviceRecord : deviceRecords) {
            MapMarker marker = toMapDevice(deviceRecord, this);
            boundsBuilder.include(marker.getPosition());
            // This replaces any rotation toMapDevice applied with the raw direction.
            marker.setRotation(deviceRecord.getDirection());
            marker.setDetails(deviceRecord.getNote());
            marker.setIgnition(deviceRecord.getIgnition());
            marker.setDeviceId((int) deviceRecord.getDeviceId());
            marker.setMode(deviceRecord.getMode());
            marker.setTimestamp(deviceRecord.getClock());
            marker.setLabel(deviceRecord.getDeviceName());
            marker.setIconName(deviceRecord.getIconName());
            marker.setSpeed(deviceRecord.getSpeed());
            marker.setStatusDuration(deviceRecord.getStatusDuration());
            markers.add(marker);
        }

        if (deviceClusterManager != null) {
            deviceClusterManager.clearItems();
            deviceClusterManager.addItems(markers);
        }

        // Camera work and the loading flag are handled on the UI thread.
        runOnUiThread(() -> {
            onDevicesLoaded(deviceRecords, boundsBuilder);
        });
    }

    /**
     * Detaches both custom toolbar views, if present, while keeping the references so they can be
     * added back.
     */
    private void removeToolbarViews() {
        if (detailsToolbarView != null && toolbar != null)
            toolbar.removeView(this.detailsToolbarView);

        if (listToolbarView != null && toolbar != null)
            toolbar.removeView(this.listToolbarView);
    }

    private void clearObjectMarkers() {
        if (objectClusterManager != null) {
            // cluster() is needed after clearItems for the removal to reach the map.
            objectClusterManager.clearItems();
            objectClusterManager.cluster();
        }
    }

    private void clusterObjects() {
        objectClusterManager.cluster();
    }

    private void clearAlertCluster() {
        // Resetting selectedAlert here also changes how back and the alerts toolbar behave next.
        selectedAlert = null;
        if (alertClusterManager != null) {
            alertClusterManager.clearItems();
            alertClusterManager.cluster();
        }
    }

    /**
     * selectedObject is cleared before refreshObjectMarkers runs, since that method does nothing
     * while an object is focused.
     */
    private void clearSelectedObject() {
        if (selectedObject != null) {
            if (objectRenderer.getMarker(selectedObject) != null) {
                objectRenderer.getMarker(selectedObject).hideInfoWindow();
            }

            selectedObject = null;
            if (AppPrefs.getShowObjects(this))
                refreshObjectMarkers();
            else
                clearObjectMarkers();
        }
    }

    /**
     * Animates to the position without changing the zoom.
     */
    private void moveCamera(LatLng position) {
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(position));
    }

    /**
     * Does nothing until showDeviceToolbar has created the details view.
     */
    private void showDetailsToolbar() {
        if (detailsToolbarView != null && toolbar != null) {
            removeToolbarViews();
            toolbar.addView(detailsToolbarView);
        }
    }

    private void showListToolbar() {
        if (listToolbarView != null && toolbar != null) {
            removeToolbarViews();

            toolbar.addView(listToolbarView);
        }
    }

    /**
     * Uses zoomLevel, which showDeviceOnMap updates from the camera while the car marker is
     * visible.
     */
    private void animateCameraWithZoom(LatLng position) {
        googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(position, zoomLevel));
    }

    private void observeMenuChanges() {
        // Back-stack changes inside the info fragment rebuild the options menu, so the toolbar
        // follows list and details switches.
        if (infoFragment.hasMenuChanges()) {
            infoFragment.getMenuChanges().addOnBackStackChangedListener(this::invalidateOptionsMenu);
        }
    }

    /**
     * Sets the flag to true when the settings are satisfied. When resolution is required, the
     * system dialog is started with request code 100, and any failure there is ignored. Every
     * ApiException leaves the flag false.
     */
    private void handleLocationResult(AtomicBoolean result, Task<?> task) {
        try {
            task.getResult(ApiException.class);
            // All location settings are satisfied.
            result.set(true);
        } catch (ApiException exception) {
            switch (exception.getStatusCode()) {
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                    try {
                        // Cast to a resolvable exception.
                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                        // Show the dialog by calling startResolutionForResult().
                        resolvable.startResolutionForResult(
                                MainPageTabbed.this,
                                100);
                    } catch (Exception e) {
                        // Ignore the error.
                    }
                    break;
            }

            result.set(false);
        }
    }

    /**
     * Shows one device with its own marker instead of clusters. The device clusters are emptied,
     * the track polyline is created starting at the device's position if there is none, and the
     * car marker is created or reused.
     */
    private void showDeviceOnMap(VehicleState rec, Boolean followCamera) {
        rec.setParked(true);
        this.followCamera = followCamera;
        deviceClusterManager.clearItems();
        MapMarker marker = toMapDevice(rec, this);

        if (historyPolyline == null) {
            Log.d("MainPageTabbed", "Creating new polyline for history");
            Polyline historyPolyline = googleMap.addPolyline(new PolylineOptions().add(marker.getPosition()).startCap(new com.google.android.gms.maps.model.RoundCap()).color(ContextCompat.getColor(MainPageTabbed.this, R.color.track_color)));
            this.historyPolyline = historyPolyline;
        }

        if (carMarker == null) {
            Log.d("MainPageTabbed", "Creating new marker");
            // The marker is flat and anchored at its centre, so its rotation turns it about its
            // position on the map.
            Marker carMarker = googleMap.addMarker(new MarkerOptions().position(marker.getPosition()).rotation(marker.getRotation()).flat(true).anchor(0.5f, 0.5f));
            this.carMarker = carMarker;

            carMarker.setIcon(marker.getIcon());
            // The camera target is built from getLatitude() and getLongitude(), the same pair
            // the MapMarker is constructed from in toMapDevice, with 0.000005 taken off the first
            // value.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(rec.getLatitude() - 0.000005, rec.getLongitude()), zoomLevel));
        } else {
            Log.d("MainPageTabbed", "Reusing old marker");
            carMarker.setIcon((marker.getIcon()));

            // The current camera zoom is kept in zoomLevel only while the marker is visible, so
            // animateCameraWithZoom reuses it.
            if (carMarker.isVisible()) {
                zoomLevel = googleMap.getCameraPosition().zoom;
            }

            // Made visible again after onDevicesLoaded may have hidden it.
            carMarker.setVisible(true);
            updateCarMarker(carMarker, marker.getRotation(), marker.getPosition());
        }

        // Applies the clearItems above, so no device clusters remain under the single marker.
        deviceClusterManager.cluster();
    }

    /**
     * Refits to the last fitted device bounds and resets minZoomLevel from the camera's zoom.
     */
    private void zoomToBounds() {
        // Does nothing until onDevicesLoaded has fitted a non-empty device list.
        if (mapBounds != null) {
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 100));
            minZoomLevel = googleMap.getCameraPosition().zoom;
        }
    }
}
