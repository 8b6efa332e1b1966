/*
 * Shows a paged list of alerts from the last two months, fetched over the shared app connection.
 * Creating the view, pulling to refresh and marking all read each reset paging to the first page
 * and send an alerts request. Each reply arrives as a TrackLog event on the EventBus, which is
 * listened to only between onStart and onStop. That event appends the alerts, updates the tab
 * badge on MainPageTabbed and decides whether a further page exists. Scrolling to the last row
 * then requests that page, while no request is pending and more pages remain.
 */
package ge.casatrade.gpscontrol.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.Application;
import ge.casatrade.gpscontrol.app.ConnectRegular;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.adapters.AlertsListAdapter;
import ge.casatrade.gpscontrol.app.events.TrackLog;
import ge.casatrade.gpscontrol.app.packet.Packet;
import ge.casatrade.gpscontrol.app.packet.PacketFactory;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlertsFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Zero-based index of the next page to request. Only receivedAlerts advances it, and it is
     * reset to 0 on view creation and refresh.
     */
    private int page = 0;
    /**
     * True from a scroll-triggered request until any alerts reply arrives, so further scrolling
     * cannot send the same page twice.
     */
    private boolean loading = false;
    /**
     * Set only by receivedAlerts once the server total shows another page. It starts false so no
     * scroll request goes out before the first reply.
     */
    private boolean hasMore = false;
    private ConnectRegular connection;
    private Listener listener;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;
    private AlertsListAdapter adapter;

    public static AlertsFragment newInstance() {

        AlertsFragment fragment = new AlertsFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by the host to fill the options menu. The click handler returns false, so the item is
     * not marked consumed and normal menu handling still runs.
     */
    public Menu createMenu(Menu menu, MenuInflater inflater){

        inflater.inflate(R.menu.menu_alerts, menu);
        menu.findItem(R.id.action_read_all).setOnMenuItemClickListener(item -> {
            markAllRead(item);
            return false;
        });

        return menu;
    }

    private boolean markAllRead(MenuItem menuItem){
        // The mark-read packet is sent without listening for a reply. The list is then reloaded
        // from page 0 at once, not after the server answers.
        connection.sendPacket(PacketFactory.createMarkReadPacket(-1L));
        onRefresh();

        return false;
    }

    /**
     * Index is an adapter position; the adapter's markRead handles the change.
     */
    public void refreshItem(int index){
        adapter.markRead(index);
    }

    private void setupPagination(){
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener(){
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (!loading && hasMore) {
                    // A trailing loading item counts toward getItemCount. For example, with 50
                    // alerts plus that item the count is 51, so the request fires when position 50
                    // is fully visible.
                    if (layoutManager != null && layoutManager.findLastCompletelyVisibleItemPosition() == adapter.getItemCount() - 1) {
                        //bottom of list!
                        loadAlerts();
                        loading = true;
                    }
                }
            }
        });
    }

    private void resetAdapter(){
        adapter.clearAlerts();
    }

    /**
     * Asks for the current page within a window from two months before now up to now. Both ends
     * are sent as epoch milliseconds.
     */
    private void loadAlerts(){
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MONTH, -2);

        Log.e("ObjectsFragment", "CURRENT PAGINATION: " + page);

        Packet packet = PacketFactory.createAlertsPacket(page, cal.getTime().getTime(), now.getTime(), false);
        connection.sendPacketWithListen(packet, true);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item){
        // Forwards the selected id to the host. Returning false tells NavigationView not to show
        // the item as selected.
        int id = item.getItemId();
        listener.onItemSelected(id);
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener stays null if the host does not implement Listener.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_alerts_list, parent, false);

        recyclerView = view.findViewById(R.id.recyclerAlerts);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new AlertsListAdapter(getContext());
        recyclerView.setAdapter(adapter);
        // requireNonNull throws if the fragment has no activity at this point.
        recyclerView.addItemDecoration(new DividerItemDecoration(Objects.requireNonNull(getActivity()), DividerItemDecoration.VERTICAL));

        swipeRefresh = view.findViewById(R.id.alert_refresh);
        swipeRefresh.setOnRefreshListener(this);

        // The service connection is looked up once and kept across view recreation.
        if (connection == null) {
            if (getActivity() != null) {
                connection = ((Application) getActivity().getApplication()).getService();
            }
        }

        // The new adapter is empty, so paging starts again at the first page.
        page = 0;
        hasMore = false;
        // The placeholder row shows progress until the first reply replaces it.
        adapter.addLoadingItem();
        loadAlerts();
        // Each new RecyclerView gets its own scroll listener.
        setupPagination();

        return view;
    }

    @Override
    public void onRefresh() {
        page = 0;
        hasMore = false;

        if(getActivity() != null){
            // When called on the UI thread, runOnUiThread runs the clear immediately, so the list
            // is empty before the loading item is added below.
            getActivity().runOnUiThread(this::resetAdapter);
            ((MainPageTabbed) Objects.requireNonNull(getActivity())).setAlertBadge(0);
        }
        adapter.addLoadingItem();
        loadAlerts();
    }

    /**
     * Runs on the main thread. The unread count on the server is passed on as the alert count, and
     * the count of alarms on the server is used as the total number of alerts.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void receivedAlerts(TrackLog data){
        Log.e("ObjectsFragment", "Received Alerts Info");

        // Stops the pull-to-refresh spinner for any reply, including replies to scroll requests.
        swipeRefresh.setRefreshing(false);
        ((MainPageTabbed) Objects.requireNonNull(getActivity())).setAlertBadge(data.getUnreadOnServerCount());

        // The loading row is removed before appending so it does not sit between pages, then
        // re-added as the last row.
        adapter.removeLoadingItem();
        adapter.addAlerts(data.getPoints());
        adapter.addLoadingItem();

        loading = false;
        // pages hold 50 alerts; more remain while the total exceeds what was loaded
        if(data.getAlarmsOnServerCount() > (page+1) * 50){
            hasMore = true;
            page += 1;
        } else {
            hasMore = false;
            adapter.removeLoadingItem();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the detached activity.
        listener = null;
    }

    public interface Listener {
        void onItemSelected(int id);
    }
}
