/*
 * Shows one vehicle in a two-tab pager, an info tab and a history tab, with the name and imei
 * taken from the arguments. While resumed, it resends a details request every 5 seconds on the
 * main thread. The EventBus status replies are received only while started, and they update the
 * info tab, the options menu and the host listener, and close the progress dialog. If that dialog
 * is still showing 3 seconds after the view is built, an error dialog offers to go back. A child
 * date-picker dialog sets the history date, which reloads the history tab and updates the title.
 */
package ge.casatrade.gpscontrol.app.fragments;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.Application;
import ge.casatrade.gpscontrol.app.ConnectRegular;
import ge.casatrade.gpscontrol.app.adapters.TripPagerAdapter;
import ge.casatrade.gpscontrol.app.events.DeviceStatus;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;
import ge.casatrade.gpscontrol.app.packet.Packet;
import ge.casatrade.gpscontrol.app.packet.PacketFactory;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CarDetailsFragment extends Fragment implements
        CarInfoFragment.ReadyCallback,
        DeviceHistoryFragment.HistoryListener
{

    /**
     * Date dialog that opens on the millisecond value under "date", or on today if there are no
     * arguments. It reports the chosen day back to the parent fragment, and the cast assumes that
     * parent is a CarDetailsFragment.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Calendar calendar = Calendar.getInstance();
            if(getArguments() != null){
                calendar.setTimeInMillis(getArguments().getLong("date"));
            }

            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);

            return new DatePickerDialog(Objects.requireNonNull(getActivity()), this, year, month, day);
        }

        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
            Calendar cal = Calendar.getInstance();
            // Hour and minute become zero. Seconds and milliseconds keep the current time's
            // values, because this five-argument set leaves them untouched.
            cal.set(year, month, dayOfMonth, 0, 0);

            if(getParentFragment() != null) {
                CarDetailsFragment detailsFragment = (CarDetailsFragment) getParentFragment();
                detailsFragment.setSelectedDate(cal.getTime());
            }
        }
    }

    /**
     * Implemented by the host activity and picked up in onAttach.
     */
    public interface DetailsListener {
        void onCarInfoLoaded(DeviceStatus data, Boolean allowCamera);
        void onPageSelected(int position, View scrollView);
    }

    private SimpleDateFormat dateFormat;
    private Date selectedDate;
    private DetailsListener listener;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private TextView titleView;

    private DeviceHistoryFragment historyFragment;
    private CarInfoFragment infoFragment;
    private ImageButton backButton;
    private RelativeLayout topHolder;

    private DeviceStatus carInfo;
    private ProgressDialog progressDialog;
    private Timer timer;

    /**
     * Read from the "carImei" argument, and also replaced by setImei. Polling, onReady and setImei
     * all send requests for this value.
     */
    private long imei;
    private String carName;

    private ConnectRegular connection;
    /**
     * Bound to the main looper, so pollRunnable runs on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Resends the details packet for the current imei. It reschedules itself even when there is no
     * connection, so only removeCallbacks ends the loop.
     */
    private final Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            if(connection != null){
                // The stored language preference is narrowed to a byte for the packet.
                Packet packet = PacketFactory.createDetailsPacket(imei,  (byte)AppPrefs.getLanguage(requireContext()));
                connection.sendPacket(packet);
            }
            handler.postDelayed(this, 5000);
        }
    };

    public static CarDetailsFragment newInstance(String carName, long imei){
        Bundle args = new Bundle();
        args.putString("carName", carName);
        args.putLong("carImei", imei);

        CarDetailsFragment fragment = new CarDetailsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the polling loop; onDetach removes it too.
        handler.removeCallbacks(pollRunnable);
    }

    @Override
    public void onResume() {
        // A delay of 0 sends the first poll right away on resume; later polls follow every 5000
        // ms.
        handler.postDelayed(pollRunnable, 0);
        super.onResume();
    }

    @Override
    public void onStart(){
        super.onStart();
        // Status events are received only between onStart and onStop.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        if(infoFragment != null){
            // The callback is set again in onCreateView.
            infoFragment.clearCallback();
        }
    }

    /**
     * Position 0 is the info tab and 1 the history tab, following the order used in
     * setupViewPager.
     */
    int getCurrentPageIndex(){
        return viewPager.getCurrentItem();
    }

    View getCurrentTabView(){
        if(viewPager == null){
            return null;
        }
        // Returns null before the view exists. Otherwise it picks the scrolling view of the
        // visible tab.
        return viewPager.getCurrentItem() == 0 ? infoFragment.getScrollView() : historyFragment.getHistoryList();
    }

    public Menu createMenu(Menu menu, MenuInflater inflater){
        // The info tab gets the details menu, whose first item's action view shows the last
        // status. Before any status arrives, that view stays unfilled. Both a page change and each
        // status reply invalidate the menu, so this runs again.
        if(viewPager.getCurrentItem() == 0){
            inflater.inflate(R.menu.menu_details, menu);

            if(carInfo != null){
                View rootView = menu.getItem(0).getActionView();
                TextView textView = rootView.findViewById(R.id.status_text);
                ImageView imageView = rootView.findViewById(R.id.img_status);
                textView.setText(GpsFormatHelper.formatSpeedOrDuration(getActivity(), carInfo.getMode(), carInfo.getSpeed(), carInfo.getStatusDuration()));
                imageView.setImageResource(GpsFormatHelper.getStatusIconRes(carInfo.getMode()));
            }
        } else {
            inflater.inflate(R.menu.menu_history, menu);
        }
        return menu;
    }

    private void setupViewPager(ViewPager viewPager){
        // The order of addFragment fixes the tab positions that onPageSelected and
        // getCurrentTabView rely on.
        TripPagerAdapter adapter = new TripPagerAdapter(getChildFragmentManager());
        adapter.addFragment(infoFragment, getString(R.string.info));
        adapter.addFragment(historyFragment, getString(R.string.history));
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageScrollStateChanged(int position) {

            }

            @Override
            public void onPageSelected(int position) {
                View scrollView = null;

                if(position == 0){
                    titleView.setText(carName);
                    scrollView = infoFragment.getScrollView();
                } else {
                    // The history title adds the selected date in dd/MM/yy form.
                    String selectedDateString = dateFormat.format(selectedDate);
                    titleView.setText(String.format(Locale.getDefault(),"%s - %s", getString(R.string.history), selectedDateString));
                    scrollView = historyFragment.getHistoryList();
                }

                // The host hears about the page change only when a scroll view exists.
                if(listener != null && scrollView != null){
                    listener.onPageSelected(position, scrollView);
                }

                if(getActivity() != null){
                    // Rebuilds the options menu so createMenu picks the menu for the new tab.
                    getActivity().invalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Fades the top header out and shows the tabs as slideOffset grows. It does nothing before
     * onCreateView has found topHolder. At exactly 0 the header is fully shown and the tabs
     * hidden; from 0.39 up the header is fully transparent.
     */
    public void updateHeaderAnimation(float slideOffset){
        if(topHolder == null){
            return;
        }

        if(slideOffset >= 0.39f){
            topHolder.setAlpha(0.0f);
            tabLayout.setVisibility(View.VISIBLE);
        } else if(slideOffset == 0f){
            topHolder.setAlpha(1.0f);
            tabLayout.setVisibility(View.INVISIBLE);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            // Example with slideOffset 0.2: alpha is 1 - 0.5 = 0.5.
            topHolder.setAlpha((float) (1 - slideOffset*2.5));

            // Example with slideOffset 0.2: the scale is 1 - (0.2 / 1.5), about 0.867. At 0.4 it
            // would reach 1.
            backButton.setScaleX(1.0f - (((0.4f - slideOffset) / 1.5f)));
            backButton.setScaleY(1.0f - ((0.4f - slideOffset) / 1.5f));
            if(backButton != null){
                backButton.setRotation(90.0f);
                backButton.requestLayout();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // History starts on today's date until the picker changes it.
        selectedDate = new Date();
        dateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
        // Built with the activity from onCreate and shown each time the view is created.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.loading));
        // Not cancelable by the user. It closes only through onCarInfoReceived, the timer task, or
        // onDestroyView.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d("Fragment", "onAttach");
        if (context instanceof DetailsListener) {
            listener = (DetailsListener) context;
        }
    }

    /**
     * Called from DatePickerFragment.onDateSet. titleView must already exist, because it is used
     * without a null check.
     */
    private void setSelectedDate(Date selectedDate){
        this.selectedDate = selectedDate;

        if(historyFragment != null){
            historyFragment.loadHistoryForDate(this.selectedDate);
        }

        String selectedDateString = dateFormat.format(selectedDate);
        titleView.setText(String.format(Locale.getDefault(),"%s - %s", getString(R.string.history), selectedDateString));
    }

    /**
     * Stores the new imei, so later polls and onReady use it. A connection is looked up only if
     * none is held yet.
     */
    void setImei(long imei){
        this.imei = imei;
        if(connection == null && getActivity() != null){
            connection = ((Application) getActivity().getApplication()).getService();
        }

        // The details packet goes out before the route request for today, from start of day to end
        // of day.
        Packet detailsPacket = PacketFactory.createDetailsPacket(imei, (byte) AppPrefs.getLanguage(requireContext()));
        connection.sendPacket(detailsPacket);

        // The route request covers today, from the start of day to the end of day, as epoch
        // milliseconds.
        Packet routePacket = PacketFactory.createRoutePacket(GpsFormatHelper.startOfDay(new Date()).getTime(), GpsFormatHelper.endOfDay(new Date()).getTime(), imei);
        connection.sendPacketWithListen(routePacket, true);
    }

    /**
     * Called by CarInfoFragment when it is ready. It refreshes the connection from the application
     * each time and sends one details request so the info tab gets filled.
     */
    @Override
    public void onReady() {
        Log.i("TAG", "Created in Details");

        if(getActivity() != null) {
            connection = ((Application) getActivity().getApplication()).getService();
        }

        Packet packet = PacketFactory.createDetailsPacket(imei, (byte) AppPrefs.getLanguage(requireContext()));
        connection.sendPacket(packet);
    }

    @Override
    public void showDatePicker() {
        DatePickerFragment datePicker = new DatePickerFragment();
        if(selectedDate != null) {
            Bundle args = new Bundle();
            args.putLong("date", selectedDate.getTime());
            datePicker.setArguments(args);
        }
        datePicker.show(getChildFragmentManager(), "datePicker");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCarInfoReceived(DeviceStatus data) {
        // Once a status is stored, replies for any other device id are ignored. The first reply is
        // accepted whatever its id.
        if(carInfo != null && carInfo.getDeviceId() != data.getDeviceId()){
            return;
        }

        carInfo = data;
        if(getActivity() != null){
            getActivity().invalidateOptionsMenu();
        }

        // Camera access is reported only while the info tab is showing. It defaults to true when
        // no info fragment exists.
        boolean enabledCamera = true;
        if(infoFragment != null){
            infoFragment.updateStatus(data);
            enabledCamera = infoFragment.isCameraEnabled();
        }

        if (listener != null) {
            listener.onCarInfoLoaded(data, viewPager.getCurrentItem() == 0 ? enabledCamera : false);
        }

        // Closing the dialog here is how the timeout task learns that a reply came.
        if(progressDialog != null){
            progressDialog.dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The arguments are read again on every view creation, overwriting any imei set by
        // setImei.
        if (getArguments() != null) {
            carName = getArguments().getString("carName");
            imei = getArguments().getLong("carImei");
        }

        View view = inflater.inflate(R.layout.fragment_device_details_holder, container, false);

        // Needed so the fragment receives onOptionsItemSelected for the date action.
        setHasOptionsMenu(true);
        titleView = view.findViewById(R.id.deviceName);
        topHolder = view.findViewById(R.id.topHolder);
        titleView.setText(getString(R.string.information));

        // When restoring saved state, the child manager holds the child fragments again.
        if (savedInstanceState != null) {
            Toast.makeText(getActivity(), "SAVED", Toast.LENGTH_SHORT).show();
            for (Fragment child : getChildFragmentManager().getFragments()) {
                if (child instanceof CarInfoFragment) infoFragment = (CarInfoFragment) child;
                if (child instanceof DeviceHistoryFragment) historyFragment = (DeviceHistoryFragment) child;
            }
        }
        // Retained or restored child fragments are reused. Only the callbacks are re-attached.
        if (infoFragment == null || historyFragment == null) {
            // If either child is missing, both are replaced. For example, a restore that finds
            // only the history fragment still creates two new instances.
            historyFragment = DeviceHistoryFragment.newInstance(imei);
            infoFragment = CarInfoFragment.newInstance();
        }
        historyFragment.setListener(this);
        infoFragment.setCallback(this);

        viewPager = view.findViewById(R.id.tabanim_viewpager);
        setupViewPager(viewPager);

        tabLayout = view.findViewById(R.id.tabanim_tabs);
        // Linked after the adapter is set, so the tabs take their titles from the adapter.
        tabLayout.setupWithViewPager(viewPager);

        if(getActivity() != null){
            tabLayout.setSelectedTabIndicatorColor(androidx.core.content.ContextCompat.getColor(getActivity(), R.color.colorAccent));
        }

        backButton = view.findViewById(R.id.back_btn);
        // Same 90-degree rotation that updateHeaderAnimation applies.
        backButton.setRotation(90.0f);
        backButton.requestLayout();

        progressDialog.show();
        // The task runs on the timer thread 3000 ms after the progress dialog is shown, unless
        // the view is destroyed first.
        timer = new Timer();
        // Runs on the Timer's thread, and switches to the UI thread only to build the error
        // dialog.
        TimerTask timeoutTask = new TimerTask() {
            @Override
            public void run() {
                // Read before the dismiss, which clears isShowing.
                boolean noReply = progressDialog != null && progressDialog.isShowing();
                if(noReply){
                    progressDialog.dismiss();
                }
                if(getActivity() != null && noReply){
                    getActivity().runOnUiThread(this::showErrorDialog);
                }
            }

            // The Close button cancels the dialog and calls the activity's onBackPressed to leave
            // the screen.
            private void dismissAndBack(DialogInterface dialog, int which)
            {
                dialog.cancel();
                getActivity().onBackPressed();
            }

            private void showErrorDialog(){
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setCancelable(true);
                builder.setPositiveButton("Close", this::dismissAndBack);
                builder.setMessage(R.string.error_sending);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        };
        // A one-shot task, run once after 3000 ms.
        timer.schedule(timeoutTask, 3000);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling the timer drops the timeout task if it has not run yet. The timer is always
        // created in onCreateView, so it is non-null here.
        timer.cancel();

        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void onDetach(){
        Log.i("TAG", "Detach happening");
        // A second point that removes the polling loop, besides onPause.
        handler.removeCallbacks(pollRunnable);

        super.onDetach();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        int id = item.getItemId();
        // Opens the picker on the currently selected date, the same way as showDatePicker.
        if(id == R.id.action_choose_date){
            DatePickerFragment datePicker = new DatePickerFragment();
            if(selectedDate != null) {
                Bundle args = new Bundle();
                args.putLong("date", selectedDate.getTime());
                datePicker.setArguments(args);
            }
            datePicker.show(getChildFragmentManager(), "datePicker");
        }
        // The result of super is returned, so this handler does not mark the date action as
        // consumed.
        return super.onOptionsItemSelected(item);
    }
}
