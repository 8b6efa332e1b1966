/*
 * Shows one tracked device's route history for a single day. It sends a route request for that day
 * through a connector, waits for the reply on EventBus, and then fills a track list and summary
 * totals. newInstance stores the device id in the arguments. onCreate gets the connector and
 * analytics, and onCreateView binds the views and requests today. loadHistoryForDate requests
 * another day, and historyReceived or errorReceived then ends the loading state. selectedDate is
 * shared state that labels each reply. Events are only received between onStart and onStop.
 * Picking a date is handed to a HistoryListener.
 */
package ge.casatrade.gpscontrol.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.Application;
import ge.casatrade.gpscontrol.app.ConnectRegular;
import ge.casatrade.gpscontrol.app.adapters.HistoryAdapter;
import ge.casatrade.gpscontrol.app.events.BytePair;
import ge.casatrade.gpscontrol.app.events.HistoryRecord;
import ge.casatrade.gpscontrol.app.events.HistoryList;
import ge.casatrade.gpscontrol.app.events.HistoryEntry;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;
import ge.casatrade.gpscontrol.app.packet.Packet;
import ge.casatrade.gpscontrol.app.packet.PacketFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DeviceHistoryFragment extends Fragment {

    private ConnectRegular connector;
    private long imei;
    /**
     * The day last requested. historyReceived formats it into the date label, so it must be set
     * before the reply arrives.
     */
    private Date selectedDate;
    private RecyclerView historyList;
    private TextView emptyView;
    private TextView amountText;
    private TextView dateText;
    private TextView distanceText;
    private TextView timeText;
    private TextView maxSpeedText;
    private TextView avgSpeedText;
    private View topInfoView;
    private ProgressBar progressBar;
    private HistoryListener listener;
    private HistoryAdapter adapter;
    private FirebaseAnalytics analytics;

    /**
     * Stores the id under "carImei", which onCreateView reads back. Without this factory, imei
     * stays 0.
     */
    public static DeviceHistoryFragment newInstance(long imei) {
        Bundle args = new Bundle();
        DeviceHistoryFragment fragment = new DeviceHistoryFragment();
        args.putLong("carImei", imei);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Requests the span from the start to the end of the given day as getTime values. It shows the
     * progress bar until a reply hides it. It depends on connector from onCreate and on
     * progressBar from onCreateView.
     */
    void loadHistoryForDate(Date date) {
        selectedDate = date;
        Packet packet = PacketFactory.createRoutePacket(
                GpsFormatHelper.startOfDay(date).getTime(),
                GpsFormatHelper.endOfDay(date).getTime(),
                imei);
        connector.sendPacketWithListen(packet, true);
        progressBar.setVisibility(View.VISIBLE);
    }

    public RecyclerView getHistoryList() {
        return historyList;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means replies that arrive while the
        // fragment is stopped never reach it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    void setListener(HistoryListener listener) {
        this.listener = listener;
    }

    /**
     * A BytePair event only ends the loading state. The list and labels keep their earlier
     * content.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void errorReceived(BytePair event) {
        progressBar.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void historyReceived(HistoryList events) {
        progressBar.setVisibility(View.GONE);
        // An empty reply shows the no-history text and the empty view. Otherwise the track count
        // is shown, for example "Tracks: 3".
        if (events.getRecords().size() == 0) {
            amountText.setText(R.string.no_history);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            amountText.setText(String.format(Locale.getDefault(), "%s: %s", getString(R.string.tracks), events.getRecords().size()));
            emptyView.setVisibility(View.GONE);
        }
        // The label shows the day that was requested, not a value carried by the event.
        Date date = selectedDate;
        String dateStr = GpsFormatHelper.formatShortDate(date, Objects.requireNonNull(getActivity()));
        dateText.setText(dateStr);

        // The adapter is replaced on every reply. onHistoryItemClicked then works on this newest
        // adapter.
        adapter = new HistoryAdapter(events.getRecords());
        historyList.setAdapter(adapter);
        // updateSummary divides by the record count, so it is called only when there is at least
        // one record. Otherwise the summary bar is hidden but keeps its space.
        if (events.getRecords().size() > 0) {
            topInfoView.setVisibility(View.VISIBLE);
            updateSummary(events.getRecords());
        } else {
            topInfoView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Sums the distances and the durations, keeps the highest max speed, and takes a plain mean of
     * the per-record average speeds. The mean is not weighted by time. For example, averages of 40
     * and 61 give 101 / 2 = 50 with integer division.
     */
    private void updateSummary(ArrayList<HistoryRecord> items) {
        int totalDistance = 0;
        long timeInMs = 0;
        short maxSpeed = 0;
        int avgSpeed = 0;
        for (HistoryRecord rec : items) {
            if (rec.getMaxSpeed() > maxSpeed) {
                maxSpeed = rec.getMaxSpeed();
            }
            avgSpeed += rec.getAverageSpeed();
            totalDistance += rec.getDistance();
            // Each record adds its end minus start. The total is passed to formatDuration in one
            // call.
            timeInMs += rec.getEndTime() - rec.getStartTime();
        }
        String unit = getString(R.string.m_meters);
        // A total above 1000 is shown in whole km, truncated, so 2500 becomes 2 km. A total of
        // exactly 1000 stays in meters.
        if (totalDistance > 1000) {
            totalDistance = totalDistance / 1000;
            unit = getString(R.string.km);
        }
        String time = GpsFormatHelper.formatDuration(Objects.requireNonNull(getActivity()), timeInMs);
        avgSpeed = avgSpeed / items.size();
        distanceText.setText(String.format(Locale.getDefault(),"%s %s", totalDistance, unit));
        maxSpeedText.setText(String.format(Locale.getDefault(),"%s %s", maxSpeed, getString(R.string.km_h)));
        avgSpeedText.setText(String.format(Locale.getDefault(),"%s %s", avgSpeed, getString(R.string.km_h)));
        timeText.setText(time);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("Fragment", "onAttach");
        // A host activity that implements HistoryListener becomes the listener. setListener can
        // also set or replace it later.
        if (context instanceof HistoryListener) {
            Toast.makeText(context, "ALAXU", Toast.LENGTH_SHORT).show();
            listener = (HistoryListener) context;
        }
    }



    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getActivity() != null) {
            // The connector is taken from the Application object. Both onCreateView and
            // loadHistoryForDate send through it.
            connector = ((Application) getActivity().getApplication()).getService();
        }
        analytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(getActivity()));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHistoryItemClicked(HistoryEntry event) {
        // Marks the clicked index as selected and redraws the whole list. This needs a history
        // reply to have created the adapter first.
        adapter.setSelectedPosition(event.getIndex());
        adapter.notifyDataSetChanged();
        Bundle bundle = new Bundle();
        // The event is logged with an empty parameter bundle.
        analytics.logEvent("history_picked", bundle);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            imei = args.getLong("carImei");
        }
        View view = inflater.inflate(R.layout.fragment_device_history, container, false);
        historyList = view.findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        historyList.setLayoutManager(layoutManager);
        topInfoView = view.findViewById(R.id.top_info);
        emptyView = view.findViewById(R.id.historyItem);
        amountText = view.findViewById(R.id.amount_history_txt);
        dateText = view.findViewById(R.id.history_date_txt);
        avgSpeedText = view.findViewById(R.id.avg_speed_val);
        distanceText = view.findViewById(R.id.distance_val);
        maxSpeedText = view.findViewById(R.id.max_speed_val);
        timeText = view.findViewById(R.id.time_val);
        progressBar = view.findViewById(R.id.historyProgress);

        // Request today's history right away
        Packet packet = PacketFactory.createRoutePacket(
                GpsFormatHelper.startOfDay(new Date()).getTime(),
                GpsFormatHelper.endOfDay(new Date()).getTime(),
                imei);
        // Uses the connector obtained in onCreate, which runs before onCreateView. Sent once the
        // view is attached, after onStart has registered for the reply.
        view.post(() -> connector.sendPacketWithListen(packet, true));
        // Matches the day requested above, so the first reply is labeled with today's date.
        selectedDate = new Date();
        view.findViewById(R.id.txt_address).setOnClickListener(this::onAddressClicked);
        view.findViewById(R.id.img_date_picker).setOnClickListener(this::onDatePickerClicked);
        view.findViewById(R.id.btn_whole_day).setOnClickListener(view1 -> {

        });

        return view;
    }
    
    /**
     * The address text and the date icon both open the date picker through the listener. If no
     * listener is set, nothing happens.
     */
    private void onAddressClicked(View view) {
        if (listener != null) {
            listener.showDatePicker();
        }
    }

    private void onDatePickerClicked(View view) {
        if (listener != null) {
            listener.showDatePicker();
        }
    }

    /**
     * Callback the fragment uses to ask its host to show a date picker.
     */
    public interface HistoryListener {
        void showDatePicker();
    }
}
