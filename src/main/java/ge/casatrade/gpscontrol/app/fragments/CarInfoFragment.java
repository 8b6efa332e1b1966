/*
 * Builds a vehicle detail screen from each DeviceStatus handed to updateStatus, filling several
 * tables with icon-and-text rows and offering an engine on/off switch that sends a power packet.
 * updateStatus runs the section builders in a fixed order and only then stores the status as
 * lastStatus, so the engine switch can tell a first update from later ones, and onClick later
 * reads the device id and mode from that stored status. Engine replies arrive as EngineStatus
 * events on the default EventBus, which is registered only between onStart and onStop. Each reply
 * goes to the code dialog if one was opened, or else to the waiting progress dialog. All holders
 * are looked up in onCreateView, so updateStatus needs the view to exist first.
 */
package ge.casatrade.gpscontrol.app.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.Application;
import ge.casatrade.gpscontrol.app.ConnectRegular;
import ge.casatrade.gpscontrol.app.events.DeviceStatus;
import ge.casatrade.gpscontrol.app.events.EngineStatus;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import ge.casatrade.gpscontrol.app.helper.GpsFormatHelper;
import ge.casatrade.gpscontrol.app.packet.DriverInfo;
import ge.casatrade.gpscontrol.app.packet.Packet;
import ge.casatrade.gpscontrol.app.packet.PacketFactory;

import java.util.Date;
import java.util.Locale;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lint is told not to flag inflating without a parent, which addSwitchRow does when it inflates
 * its row with a null root.
 */
@SuppressLint("InflateParams")
public class CarInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * A host context that implements this is picked up in onAttach, receives the ScrollView once
     * onCreateView has found it, and is dropped in onDetach.
     */
    public interface ScrollListener {
        void onScrollViewReady(ScrollView scrollView);
    }

    /**
     * Fired at the end of onCreateView, after every holder and label field has been assigned, so
     * the receiver can call updateStatus from onReady.
     */
    public interface ReadyCallback {
        void onReady();
    }

    /**
     * Each add* method except addQuickInfo clears its own holder before refilling it.
     * quickInfoHolder is shared: addTripInfo clears it and then addQuickInfo appends to it.
     */
    private TableLayout driverInfoHolder, carInfoHolder, quickInfoHolder, sensorInfoHolder, actionButtonsHolder, obdHolder;
    private TextView carInfoLabel, driverInfoLabel, sensorInfoText, actionButtonsLabel, obdText;
    private ScrollListener scrollListener;
    private SwitchCompat engineSwitch;

    /**
     * Mirrors the camera checkbox through onCameraToggled and is read through isCameraEnabled; it
     * stays true until the box is changed.
     */
    private boolean cameraEnabled = true;

    private ReadyCallback readyCallback;
    /**
     * Null until the first updateStatus finishes. addEngineSwitch treats null as the first update,
     * and onClick reads mode and device id from it.
     */
    private DeviceStatus lastStatus;
    /**
     * Once assigned, this stays set within this class, so onEngineStatusReceived sends every later
     * EngineStatus to it instead of to progressDialog.
     */
    private CodeDialogFragment engineDialog;
    /**
     * Taken from the Application's service in onCreateView, and left null if no activity is
     * attached at that moment.
     */
    private ConnectRegular connection;
    private ProgressDialog progressDialog;
    private ScrollView scrollView;

    /**
     * The row is inflated against holder with attachToRoot false, so the holder's layout params
     * are applied, and it is then added with full width and wrapped height. An icon of 0 or below
     * falls back to the general info icon; addCarInfo passes -1 for this. Every icon is tinted
     * with the menu hover colour. getActivity must be non-null here, or requireNonNull throws.
     */
    private void addInfoRow(TableLayout holder, String text, int icon) {
        TableRow row = (TableRow) Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.row_table_info, holder, false);
        ((TextView)row.findViewById(R.id.text)).setText(text);
        if (icon > 0) {
            ((ImageView)row.findViewById(R.id.icon)).setImageResource(icon);
        } else {
            ((ImageView)row.findViewById(R.id.icon)).setImageResource(R.drawable.info_ic_general);
        }
        int menuHoverColor = ResourcesCompat.getColor(getResources(), R.color.menu_hover, null);
        ((ImageView)row.findViewById(R.id.icon)).setColorFilter(menuHoverColor);
        holder.addView(row, new TableLayout.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The tag is the payload that onClick decodes. The switch is returned so the caller can keep a
     * reference and update its checked state later. The state is set before the click listener is
     * attached, and setChecked does not trigger an OnClickListener in any case.
     */
    private SwitchCompat addSwitchRow(TableLayout holder, int text, Object tag, View.OnClickListener onClick, boolean state) {
        TableRow row = (TableRow) Objects.requireNonNull(getActivity()).getLayoutInflater().inflate(R.layout.row_table_switch, null);
        SwitchCompat switchCompat = row.findViewById(R.id.switch1);
        switchCompat.setText(text);
        switchCompat.setTag(tag);
        switchCompat.setChecked(state);
        switchCompat.setOnClickListener(onClick);
        holder.addView(row, new TableLayout.LayoutParams(
                TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.MATCH_PARENT));
        return switchCompat;
    }

    /**
     * The arguments bundle is empty, and nothing in this class reads arguments.
     */
    public static CarInfoFragment newInstance() {
        Bundle args = new Bundle();
        CarInfoFragment fragment = new CarInfoFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Appends to quickInfoHolder without clearing it, because addTripInfo has already cleared it
     * and added its own rows. Row order is main power, battery, satellites, duration and date.
     * Either power row is left out when its value is 0.
     */
    private void addQuickInfo(DeviceStatus status) {
        String satellites = String.format(Locale.getDefault(), "%s: %s", getString(R.string.satellites), status.getSatellites());
        // The last update value goes through the Date(long) constructor, so it is taken as epoch
        // milliseconds.
        String date = String.format(Locale.getDefault(), "%s: %s", getString(R.string.date), GpsFormatHelper.formatDateTime(new Date(status.getLastUpdate()), ((Activity) Objects.requireNonNull(getActivity()))));
        String time;
        // Duration is only shown when statusDuration is above 0. Mode 2 selects standing time,
        // mode 1 move time, and any other mode parking time.
        if (status.getStatusDuration() > 0) {
            // Worked cases: mode 2 gives the standing-time label, mode 1 gives move time, and mode
            // 4 or any other value keeps the parking-time default.
            int timeStringId = R.string.parking_time;
            if (status.getMode() == 2)
                timeStringId = R.string.standing_time;
            if (status.getMode() == 1)
                timeStringId = R.string.move_time;
            time = String.format(Locale.getDefault(), "%s: %s", getString(timeStringId), GpsFormatHelper.formatDurationOrDash(getActivity(), status.getStatusDuration()));
        } else {
            time = "No data";
        }

        // A value of exactly 0 counts as having no reading, so no row is shown for it.
        if (status.getMainPower() != 0) {
            String power = String.format(Locale.getDefault(), "%s: %s V", getString(R.string.main_power), status.getMainPower());
            addInfoRow(quickInfoHolder, power, R.drawable.info_ic_main_power);
        }

        if (status.getBatteryPower() != 0) {
            String power = String.format(Locale.getDefault(), "%s: %s V", getString(R.string.battary_power), status.getBatteryPower());
            addInfoRow(quickInfoHolder, power, R.drawable.info_ic_charger);
        }

        addInfoRow(quickInfoHolder, satellites, R.drawable.info_ic_satellite);
        addInfoRow(quickInfoHolder, time, R.drawable.info_ic_time);
        addInfoRow(quickInfoHolder, date, R.drawable.info_ic_day);

        if (quickInfoHolder.getChildCount() > 0) {
            quickInfoHolder.setVisibility(View.VISIBLE);
        } else {
            quickInfoHolder.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    /**
     * Clears the shared quick-info table, adds daily distance and the group, and then hands the
     * same table to addQuickInfo. The trip rows therefore always come first.
     */
    private void addTripInfo(DeviceStatus status) {
        quickInfoHolder.removeAllViews();

        // Dividing by 1000 scales the daily distance to the km label that follows it.
        String distance = String.format(Locale.getDefault(), "%s: %s %s", getString(R.string.daily_distance), status.getDailyDistance()/1000,getString(R.string.km)) ;
        addInfoRow(quickInfoHolder, distance, R.drawable.info_ic_day);

        // The group row is skipped when the group name is null, empty or the literal "null".
        if (status.getGroupName() != null && status.getGroupName().length() > 0 && !status.getGroupName().equals("null")) {
            String group = String.format(Locale.getDefault(), "%s: %s", getString(R.string.group), status.getGroupName());
            if (group.equals("null") || group.equals("nil") || group.equals("nul"))
                group = String.format(Locale.getDefault(), "%s: %s", getString(R.string.group), status.getGroupName());
            addInfoRow(quickInfoHolder, group, R.drawable.info_ic_group);
        }

        addQuickInfo(status);
    }

    /**
     * getDriver and getVehicle must return non-null strings, since length() is called on them.
     * Empty strings add no row. Both use the -1 icon, which falls back to the general icon.
     */
    private void addCarInfo(DeviceStatus status) {
        carInfoHolder.removeAllViews();

        String driver = status.getDriver();
        if (driver.length() > 0) {
            addInfoRow(carInfoHolder, driver, -1);
        }

        String vehicle = status.getVehicle();
        if (vehicle.length() > 0) {
            addInfoRow(carInfoHolder, vehicle, -1);
        }

        if (status.getSensor() > 0) {
            String sensor = String.format(Locale.getDefault(), "%d", status.getSensor());
            addInfoRow(carInfoHolder, sensor, R.drawable.info_ic_time);
        }
        if (status.getOdometer()>0) {
            // %d accepts only integral values, so the division by 1000 is integer division. For
            // example, an odometer of 123456 is shown as 123.
            String odometer = String.format(Locale.getDefault(), "%s: %d",getString(R.string.odometer), status.getOdometer()/1000);
            addInfoRow(carInfoHolder, odometer, R.drawable.info_ic_odometer);
        }

        // The section label is shown or hidden together with its table, so an empty section leaves
        // no header behind.
        if (carInfoHolder.getChildCount() > 0) {
            carInfoHolder.setVisibility(View.VISIBLE);
            carInfoLabel.setVisibility(View.VISIBLE);
        } else {
            carInfoHolder.setVisibility(View.GONE);
            carInfoLabel.setVisibility(View.GONE);
        }

    }

    /**
     * counter counts the rows added here. For example, humidity 0 with temperature 20 adds one
     * row, counter becomes 1, and the section is shown. It is hidden only when neither row is
     * added.
     */
    private void addSensorInfo(DeviceStatus status) {
        sensorInfoHolder.removeAllViews();
        int counter = 0;
        String humidity = null;
        if (status.getHumidity() != 0) {
            humidity = String.format(Locale.getDefault(), "%s: %s %%", getString(R.string.humidity), status.getHumidity());
            addInfoRow(sensorInfoHolder, humidity, R.drawable.ic_humidity);
            counter++;
        }

        String temperature = null;
        if (status.getTemperature() < 499){
            // This format call takes no explicit Locale, so it uses the default formatting locale,
            // like the other calls that pass Locale.getDefault().
            temperature = String.format("%s: %s °C", getResources().getString(R.string.temperature),
                    status.getTemperature());
            addInfoRow(sensorInfoHolder, temperature, R.drawable.ic_thermometer);
            counter++;


        }

        if (counter > 0) {
            sensorInfoHolder.setVisibility(View.VISIBLE);
            sensorInfoText.setVisibility(View.VISIBLE);
        } else {
            sensorInfoHolder.setVisibility(View.GONE);
            sensorInfoText.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the driver table from scratch on each status. The section stays hidden when no
     * driver has a non-empty name.
     */
    private void addDriverInfo(DeviceStatus status) {
        driverInfoHolder.removeAllViews();
        // getDrivers() and each entry's name and phone must be non-null. An entry with an empty
        // name is skipped together with its phone, and a phone row follows its name only when the
        // phone is non-empty.
        for (DriverInfo info : status.getDrivers()) {
            String name = info.getName();
            if (name.length() > 0) {
                String phone = info.getPhone();
                addInfoRow(driverInfoHolder, name, R.drawable.info_ic_driver);
                if (phone.length() > 0)
                addInfoRow(driverInfoHolder, phone, R.drawable.info_ic_phone);
            }
        }

        if (driverInfoHolder.getChildCount() > 0) {
            driverInfoHolder.setVisibility(View.VISIBLE);
            driverInfoLabel.setVisibility(View.VISIBLE);
        } else {
            driverInfoHolder.setVisibility(View.GONE);
            driverInfoLabel.setVisibility(View.GONE);
        }
    }

    /**
     * Checked means the engine is on, taken as any mode other than 4. On the first update the row
     * is added for each "ENGINE_ONOFF" entry in getTags, so a duplicated tag adds a second row and
     * engineSwitch keeps the last one. Without that tag no switch is created, and later updates
     * skip the refresh because engineSwitch stays null.
     */
    private void addEngineSwitch(DeviceStatus status) {
        // The switch row is built once; later updates only refresh its state.
        if (lastStatus != null) {
            if (engineSwitch != null)
                engineSwitch.setChecked(status.getMode() != 4);
        } else {
            for (String tag : status.getTags())
                if (tag.equals("ENGINE_ONOFF")) {
                    boolean currentState = status.getMode() != 4;
                    // hasCode is read from AppPrefs only here and frozen into the tag, so onClick
                    // uses this value for the life of the switch.
                    boolean hasCode = AppPrefs.getHasCode(Objects.requireNonNull(getActivity()));
                    Log.e("HAS CODE:", String.valueOf(hasCode));
                    // The tag shape is {"ENGINE_ONOFF", {currentState, hasCode}}. onClick relies
                    // on index 0 being the action name and on index 1 of the inner array being a
                    // Boolean.
                    engineSwitch = addSwitchRow(actionButtonsHolder, R.string.engine_on_off, new Object[] {
                            "ENGINE_ONOFF", new Object[] { currentState, hasCode }
                    }, this, currentState);
                    actionButtonsLabel.setVisibility(View.VISIBLE);
                    actionButtonsHolder.setVisibility(View.VISIBLE);
                }
        }
    }

    private void addEngineInfo(DeviceStatus status) {
        // Clears the OBD table before refilling it. Every metric below is shown only when it is
        // non-zero, and each uses the same engine icon.
        obdHolder.removeAllViewsInLayout();

        if (status.getOilLevel() != 0) {
            String item = String.format(Locale.getDefault(), "%s: %s %%", getString(R.string.oil_level), status.getOilLevel());
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getObdSpeed() != 0) {
            String item = String.format(Locale.getDefault(), "%s: %s %s", getString(R.string.speed), status.getObdSpeed(),getString(R.string.km_h));
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getEngineRpm() != 0) {
            String item = String.format(Locale.getDefault(), "%s: %s RPM", getString(R.string.engine_rpm), status.getEngineRpm());
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getEngineTemperature() != 0.0f) {
            String item = String.format(Locale.getDefault(), "%s: %s °C", getString(R.string.engine_temp), status.getEngineTemperature());
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getObdOdometer() != 0) {
            // Casting to float before dividing keeps the fraction. For example, 152340 becomes
            // 152.34 km rather than 152.
            String item = String.format(Locale.getDefault(), "%s: %s %s", getString(R.string.odometer), (float) status.getObdOdometer() / 1000.0f,getString(R.string.km));
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getTotalMileage() != 0) {
            // Same float scaling as the OBD odometer. For example, 98765 is shown as 98.765 km.
            String item = String.format(Locale.getDefault(), "%s: %s %s", getString(R.string.total_mileage), (float) status.getTotalMileage() / 1000.0f,getString(R.string.km));
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getTotalFuelUsed() != 0.0f) {
            String item = String.format(Locale.getDefault(), "%s: %s L", getString(R.string.total_fuel), status.getTotalFuelUsed());
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getFuelLevelLiters() != 0.0f) {
            String item = String.format(Locale.getDefault(), "%s: %s L", getString(R.string.fuel_level_liter), status.getFuelLevelLiters());
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getFuelLevelPercent() != 0) {
            String item = String.format(Locale.getDefault(), "%s: %s %%", getString(R.string.fuel_level_percent), status.getFuelLevelPercent());
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getDirection() != 0) {
            String item = String.format(Locale.getDefault(), "%s: %s °C", getString(R.string.engine_coolant_temp), status.getDirection());
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getOilTemperature() != 0) {
            String item = String.format(Locale.getDefault(), "%s: %s °C", getString(R.string.engine_oil_temp), status.getOilTemperature());
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getDistanceSinceCodesCleared() != 0) {
            String item = String.format(Locale.getDefault(), "%s: %s %s", getString(R.string.distance_after_clean), status.getDistanceSinceCodesCleared(),getString(R.string.km));
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getEngineLoad() != 0) {
            String item = String.format(Locale.getDefault(), "%s: %s %%", getString(R.string.engine_load_percent), status.getEngineLoad());
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        if (status.getEcoScore() != 0.0f) {
            String item = String.format(Locale.getDefault(), "%s: %s", getString(R.string.eco_score), status.getEcoScore());
            addInfoRow(obdHolder, item, R.drawable.ic_engine_icon);
        }

        // Shows the OBD header only when at least one metric produced a row.
        if (obdHolder.getChildCount() > 0) {
            obdText.setVisibility(View.VISIBLE);
            obdHolder.setVisibility(View.VISIBLE);
        } else {
            obdText.setVisibility(View.GONE);
            obdHolder.setVisibility(View.GONE);
        }
    }

    /**
     * Views without an Object[] tag are ignored, and only the "ENGINE_ONOFF" action is handled.
     * data[0] must be non-null for equals. lastStatus is non-null here, because the switch is only
     * created inside updateStatus, which sets lastStatus before any click can be delivered.
     */
    @Override
    public void onClick(View view) {
        if (view.getTag() == null)
            return;
        if (!(view.getTag() instanceof Object[]))
            return;

        Object[] data = (Object[]) view.getTag();
        if (data[0].equals("ENGINE_ONOFF")) {
            Object[] state = (Object[]) data[1];
            // engineOff is true when mode is 4. The packet and the code dialog both
            // receive its negation, so mode 4 requests false and any other mode requests true.
            boolean engineOff = lastStatus.getMode() == 4;
            // Keep the switch on the last known engine state until a new status arrives.
            ((SwitchCompat)view).setChecked(!(lastStatus.getMode() == 4));
            // Without a stored code, the packet is sent directly and a non-cancelable progress
            // dialog blocks the screen until an EngineStatus event arrives or the fragment stops.
            // With a code, CodeDialogFragment receives the connection and handles the send.
            if (!(boolean) state[1]) {
                Packet packet = PacketFactory.createPowerPacket(lastStatus.getDeviceId(), !engineOff, -1);
                connection.sendPacketWithListen(packet, true);
                progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.loading));
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            } else {
                engineDialog = new CodeDialogFragment(lastStatus.getDeviceId(), !engineOff, connection);
                engineDialog.show(getParentFragmentManager(), "dialog");
            }
        }
    }

    /**
     * Delivered on the main thread, so the dialogs below can be dismissed and built directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEngineStatusReceived(EngineStatus evt) {
        Log.e("Car Info Fragment", "ENGINE STATUS RECEIVED: " + evt.toString());
        if (engineDialog != null)
            engineDialog.showError(evt.getCode());
        else if (progressDialog != null) {
            progressDialog.dismiss();
            int messageId;
            // Reply codes map as follows: 1 means sent, 2 and 3 mean a wrong code, 0 and 4 mean
            // could not send, and any other value means a general sending error.
            switch (evt.getCode()) {
                case 0:
                    messageId = R.string.could_not_send;
                    break;
                case 1:
                    messageId = R.string.action_sent;
                    break;
                case 2:
                case 3:
                    messageId = R.string.wrong_code;
                    break;
                case 4:
                    messageId = R.string.could_not_send;
                    break;
                default:
                    messageId = R.string.error_sending;
            }

            String message = getString(messageId);
            // The alert needs an attached activity; requireNonNull throws if the event arrives
            // while detached.
            Context context = Objects.requireNonNull(getActivity());
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(getString(R.string.notification));
            builder.setMessage(message);
            builder.setNegativeButton(R.string.close, (dialog, which) -> {
                dialog.dismiss();
            });
            builder.show();
        }
    }

    /**
     * addEngineSwitch runs before lastStatus is reassigned, so on the first call it still sees
     * null and builds the switch row. Every holder must already exist, so this must only be called
     * after onCreateView.
     */
    void updateStatus(DeviceStatus status) {
        addEngineSwitch(status);
        addTripInfo(status);
        addCarInfo(status);
        addSensorInfo(status);
        addDriverInfo(status);
        addEngineInfo(status);
        this.lastStatus = status;
    }

    /**
     * Drops the ready callback so a later onCreateView does not invoke it.
     */
    void clearCallback() {
        this.readyCallback = null;
    }

    /**
     * Has to be set before onCreateView runs, or onReady is not called for that view.
     */
    void setCallback(ReadyCallback readyCallback) {
        this.readyCallback = readyCallback;
    }

    /**
     * Only a context implementing ScrollListener is kept; any other host leaves scrollListener
     * null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ScrollListener)
            scrollListener = (ScrollListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_details, container, false);
        // The connection is fetched only when an activity is available. If it is not, connection
        // stays null and onClick cannot send.
        if (getActivity() != null) {
            Application app = (Application) getActivity().getApplication();
            connection = app.getService();
        }
        carInfoHolder = view.findViewById(R.id.car_info_holder);
        quickInfoHolder = view.findViewById(R.id.quick_info_holder);
        driverInfoHolder = view.findViewById(R.id.driver_info_holder);
        sensorInfoHolder = view.findViewById(R.id.car_info_sensor_holder);
        actionButtonsHolder = view.findViewById(R.id.holder_action_btns);
        obdHolder = view.findViewById(R.id.car_obd_holder);
        driverInfoLabel = view.findViewById(R.id.driver_info_label);
        carInfoLabel = view.findViewById(R.id.car_info_label);
        sensorInfoText = view.findViewById(R.id.car_info_sensor_txt);
        actionButtonsLabel = view.findViewById(R.id.label_action_btns);
        obdText = view.findViewById(R.id.car_obd_txt);
        scrollView = view.findViewById(R.id.scrollableView);
        // The listener and callback are notified only after every field lookup above, so both see
        // a fully wired fragment.
        if (scrollListener != null)
            scrollListener.onScrollViewReady(scrollView);
        if (readyCallback != null)
            readyCallback.onReady();

        CheckBox cameraCheckbox = view.findViewById(R.id.checkbox_camera);
        // Every check change updates cameraEnabled, which isCameraEnabled exposes to other classes
        // in the package.
        cameraCheckbox.setOnCheckedChangeListener((button, isChecked) -> onCameraToggled(button, isChecked));

        return view;
    }

    private void onCameraToggled(CompoundButton button, boolean isChecked) {
        cameraEnabled = isChecked;
    }

    /**
     * Returns null before onCreateView has run.
     */
    ScrollView getScrollView() {
        return scrollView;
    }

    boolean isCameraEnabled() {
        return cameraEnabled;
    }

    /**
     * Unregistering here pairs with the register call in onStart, so events stop while the
     * fragment is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
        // The engine reply no longer reaches this fragment, so its wait ends here.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    /**
     * Releases the host references taken in onAttach and setCallback, so the fragment holds no
     * link to a detached host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        scrollListener = null;
        readyCallback = null;
    }
}
