/*
 * Shows the vehicles of one group in a swipe-to-refresh list, with text search, a sort dialog and
 * a spinner for switching groups. The host pushes data in through setDeviceGroup. That method
 * copies the states into allCars and displayedCars, reapplies any stored sort and search, and then
 * hides the progress bar on the main thread. Searching either rebuilds displayedCars from allCars
 * or narrows it in place, and sorting reorders displayedCars and may add temperatures to the
 * names. Each change ends with notifyDataSetChanged on the adapter that was given displayedCars.
 * Row clicks and list readiness go to the host through CarListListener, and group changes go
 * through MainPageTabbed.selectGroup.
 */
package ge.casatrade.gpscontrol.app.fragments;

import android.content.Context;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.analytics.FirebaseAnalytics;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.activities.MainPageTabbed;
import ge.casatrade.gpscontrol.app.adapters.CarListAdapter;
import ge.casatrade.gpscontrol.app.events.CodedText;
import ge.casatrade.gpscontrol.app.events.VehicleState;
import ge.casatrade.gpscontrol.app.events.VehicleStateList;
import ge.casatrade.gpscontrol.app.helper.SortDialogFragment;
import ge.casatrade.gpscontrol.app.sort.NameComparator;
import ge.casatrade.gpscontrol.app.sort.SpeedComparator;
import ge.casatrade.gpscontrol.app.sort.StatusComparator;
import ge.casatrade.gpscontrol.app.sort.ValueComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CarListFragment extends Fragment implements SortDialogFragment.OnSortListener {

    /**
     * Rows on screen: the part of allCars that matches the current search, in the chosen sort
     * order. Both lists hold the same VehicleState objects, so renaming a car here also renames it
     * in allCars.
     */
    private ArrayList<VehicleState> displayedCars;
    /**
     * Full group from the last setDeviceGroup; a search that widens rebuilds displayedCars from
     * this list.
     */
    private ArrayList<VehicleState> allCars;
    private CarListAdapter adapter;

    private ListView listView; // our ListView
    private SwipeRefreshLayout refreshLayout;
    private SortDialogFragment sortDialog;
    private ProgressBar progressBar;

    private VehicleStateList deviceGroup;
    /**
     * Raw SearchView text, reapplied after each new group; an empty string means no search.
     */
    private String searchQuery;
    /**
     * Dash- and space-free form of the last filtered query; null until the first filter runs.
     */
    private String lastQuery;


    //Used for analytics
    private FirebaseAnalytics firebaseAnalytics;
    /**
     * -1 means no sort has been chosen yet. setDeviceGroup and filterCars reapply the sort only
     * when this is 0 or more.
     */
    private int sortIndex;
    /**
     * True until hideProgress first runs; onCreateView reads it when the view is built after data
     * has arrived.
     */
    private boolean loading;
    private CarListListener listener;
    private Spinner groupPicker;


    /**
     * Picked up from the host activity in onAttach; both callbacks are skipped when the host does
     * not implement it.
     */
    public interface CarListListener{
         void onListViewReady(CarListFragment carListFragment);
         void onCarSelected(VehicleState car);
    }

    public CarListFragment() {
        // Required empty public constructor
        sortIndex = -1;
        loading = true;
        searchQuery = "";
    }

    /**
     * Adds the temperature to each displayed name: a car named Truck 7 at 21.5 becomes "Truck 7 -
     * 21.5°C", while cars at 499 or above keep their plain name. The loop stops at the first name
     * that already contains °C. stripTemperatureUnits reverses this.
     */
    private void appendTemperatureUnits(){
        for (VehicleState car : displayedCars){
            if (car.getDeviceName().contains("°C")) break;
            if (car.getTemperature() < 499f) {
                car.setDeviceName(car.getDeviceName() + " - " + car.getTemperature() + "°C");
            }

        }
    }

    /**
     * Removes dashes and spaces from the car name and checks, ignoring case, whether it contains the query
     */
    private boolean matchesQuery(VehicleState car, String query){
        // Example: the name "AB-12 CD" becomes "AB12CD", which matches the query "b12c".
        // Pattern.quote makes any regex characters in the query literal, and an empty query
        // matches every car.
        String carName = car.getDeviceName()
                .replace("-", "")
                .replace(" ", "");
        Pattern pattern = Pattern.compile(Pattern.quote(query), Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(carName);
        boolean matched = matcher.find();

        return matched;
    }

    private void refreshList(){
        adapter.notifyDataSetChanged();
    }

    //Optimized version for filtering will run quicker if queries get longer
    private synchronized void filterCars(String incomingQuery){

        // Dashes and spaces are removed so the query lines up with the stripped names in
        // matchesQuery.
        String query = incomingQuery.replace("-", "").replace(" ", "");


        ArrayList<VehicleState> carsToAdd;
        // If the new query contains the previous one, every match is already displayed, so only
        // displayedCars is searched; for example lastQuery "ab" followed by "abc". On a first
        // search, a deleted character or a different word, the list is rebuilt from allCars.
        if (lastQuery != null && query.contains(lastQuery)){
            //The new model contains less objects meaning we can't add, only remove
            carsToAdd = new ArrayList<>();
            for (VehicleState car : displayedCars) {
                if (matchesQuery(car,query)) carsToAdd.add(car);
            }
            displayedCars.clear();
        }else{
            //New model contains more objects and we need to add only
            displayedCars.clear();
            carsToAdd = new ArrayList<>();
            for (VehicleState car: allCars){
                if (matchesQuery(car, query)) carsToAdd.add(car);
            }
        }
        displayedCars.addAll(carsToAdd);
        lastQuery = query;
        // A list refilled from allCars comes in server order, so the chosen sort is applied again
        // (a narrowed list keeps its order either way).
        if (sortIndex > -1) applySort(sortIndex, new Bundle());

        // runOnUiThread sends the adapter refresh to the UI thread from whichever thread filters.
        // After detach getActivity is null, so the data changes but no refresh is posted.
        if (getActivity() != null){
            getActivity().runOnUiThread(this::refreshList);
        }
    }

    /**
     * Cuts each displayed name that contains °C back to the text before its last " - ". For
     * example, "Van - North - 18.0°C" becomes "Van - North". Cars that are filtered out keep their
     * suffix.
     */
    private void stripTemperatureUnits(){
        for (VehicleState car : displayedCars) {
            if (car.getDeviceName().contains("°C")){
                //strip the temperatures
                int startPos = car.getDeviceName().lastIndexOf(" - ");
                if (startPos > -1) {
                    car.setDeviceName(car.getDeviceName().substring(0, startPos));
                }
            }
        }
    }

    /**
     * Setup all the listeners for this fragment
     */
    private void setupListeners(View view){
        //Prepare the ListView to view the info
        view.findViewById(R.id.sort_btn).setOnClickListener((v) -> onSortClicked(v));
        listView.setOnItemClickListener((parent, rowView, position, id) -> onCarClicked(parent, rowView, position, id));
    }

    /**
     * Sorts displayedCars in place. Index 0–1 uses StatusComparator, 2–3 NameComparator, 4–5
     * ValueComparator and 6–7 SpeedComparator, and the odd index of each pair passes true to the
     * comparator. Suffixes are stripped first so names are compared bare, and indexes 6 and 7 add
     * the temperature back after sorting. Any index outside 0–7 returns after the strip, leaving
     * the order and the bundle unchanged.
     */
    private void applySort(int index, Bundle analytics){
        Boolean descending = true;
        String sortType = "";
        stripTemperatureUnits();
        switch (index) {
            case 0:
                Collections.sort(displayedCars, new StatusComparator());
                sortType = "Speed descending";
                break;
            case 1:
                Collections.sort(displayedCars, new StatusComparator(descending));
                sortType = "Speed ascending";
                break;
            case 2:
                Collections.sort(displayedCars, new NameComparator());
                sortType = "Name descending";
                break;
            case 3:
                Collections.sort(displayedCars, new NameComparator(descending));
                sortType = "Name ascending";
                break;
            case 4:
                Collections.sort(displayedCars, new ValueComparator());
                sortType = "Engine on";
                break;
            case 5:
                Collections.sort(displayedCars, new ValueComparator(descending));
                sortType = "Engine off";
                break;
            case 6:
                Collections.sort(displayedCars, new SpeedComparator());
                sortType = "Temperature Descending";
                appendTemperatureUnits();
                break;
            case 7:
                Collections.sort(displayedCars, new SpeedComparator(descending));
                sortType = "Temperature Ascending";
                appendTemperatureUnits();
                break;
            default:
                return;
        }
        // Only the label is added here; setDeviceGroup and onOptionSelected log the bundle
        // themselves.
        analytics.putString("sort_method", sortType);
    }

    /**
     * The isAdded check keeps a second tap from showing the dialog again while it is open.
     */
    private void onSortClicked(View view){
        if (!sortDialog.isAdded() && getActivity() != null)sortDialog.show(getActivity().getSupportFragmentManager(), "Sort");
    }

    /**
     * The car is taken from the row view's tag under key_selected_car, not from the position; rows
     * without a VehicleState there are ignored.
     */
    private void onCarClicked(AdapterView<?> parent, View view, int position, long id){
        if (view.getTag(R.string.key_selected_car) == null) return;
        if (view.getTag(R.string.key_selected_car) instanceof VehicleState){
            VehicleState car = (VehicleState) view.getTag(R.string.key_selected_car);
            if (listener != null) listener.onCarSelected(car);
        }

    }

    public ListView getListView(){
        return this.listView;
    }

    /**
     * Called by the host, not through onCreateOptionsMenu. It inflates menu_list into the given
     * menu and wires the search box so that each keystroke stores the text and refilters.
     */
    public Menu buildOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_list, menu);
        //TODO: Is this leaking memory since it's anonymus?
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                searchQuery = query;
                filterCars(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        return menu;
    }

    /**
     * Replaces both lists with the new states, then reapplies the stored sort (and logs it) and
     * the stored search, in that order. The lists are created in onCreate, so this needs onCreate
     * to have run. The progress bar is hidden through a Handler on the main looper, because views
     * may only be changed on that thread.
     */
    public void setDeviceGroup(final VehicleStateList vehicleStateList){
        //TODO: Optimize with maps if this is slow!
        Log.i("CarListFragment", "Device group set");
        allCars.clear();
        allCars.addAll(vehicleStateList.getStates());

        displayedCars.clear();
        displayedCars.addAll(vehicleStateList.getStates());

        deviceGroup = vehicleStateList;

        if (sortIndex > -1){

            Bundle analytics = new Bundle();
            applySort(sortIndex, analytics);
            analytics.putString("amount_cars", "Amt: " + deviceGroup.getStates().size());
            firebaseAnalytics.logEvent("main_list_sorted", analytics);
        }

        // The stored query, once stripped, equals lastQuery, so filterCars takes the narrowing
        // path over the freshly filled and sorted displayedCars and keeps their order.
        if (searchQuery.length() > 0) filterCars(searchQuery);
        new Handler(Looper.getMainLooper()).post(this::hideProgress);
    }

    private void hideProgress(){
        // Null while no view has been created yet; onCreateView then reads loading instead.
        if (progressBar != null) progressBar.setVisibility(View.GONE);
        loading = false;
        adapter.notifyDataSetChanged();
    }

    /**
     * Fills the group spinner with the groups that have text. texts and shownGroups are built in
     * step, so a spinner position indexes shownGroups directly. Nothing happens without an
     * activity, and the activity is cast to MainPageTabbed.
     */
    public void setGroupList(ArrayList<CodedText> codedTexts){
        ArrayList<String> texts = new ArrayList<>();
        ArrayList<CodedText> shownGroups = new ArrayList<>();
        for (CodedText text : codedTexts){
            if (text.getText() != null) {
                texts.add(text.getText());
                shownGroups.add(text);
            }
        }

        if (getActivity() != null) {
            MainPageTabbed main = (MainPageTabbed) getActivity();
            ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, android.R.id.text1, texts);
            groupPicker.setAdapter(spinnerAdapter);
            // Starts on the toolbar's group, so the selection that filling reports switches nothing.
            for (int i = 0; i < shownGroups.size(); i++) {
                if (main.getSelectedGroup() != null && shownGroups.get(i).getCode() == main.getSelectedGroup().getCode())
                    groupPicker.setSelection(i, false);
            }
            groupPicker.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // A selection is passed on only when the activity has a selected group and the
                    // code differs, so choosing the current group again does nothing.
                    CodedText group = shownGroups.get(position);
                    if (main.getSelectedGroup() != null && group.getCode() != main.getSelectedGroup().getCode())
                        main.selectGroup(group);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    /**
     * Ends the swipe spinner. Refreshes themselves go to MainPageTabbed, which onCreateView sets
     * as the refresh listener, so this needs the view to exist.
     */
    public void stopRefreshing(){
        refreshLayout.setRefreshing(false);
    }

    /**
     * May run before setDeviceGroup, while the list is still empty. sortIndex is stored so
     * every later refresh reapplies this sort. The list scrolls to the top so the first sorted
     * item is visible.
     */
    @Override
    public void onOptionSelected(int index) {
        Bundle analytics = new Bundle();
        applySort(index, analytics);
        // The count covers allCars, the whole group, not the rows left after a search.
        analytics.putString("amount_cars", "Amt: " + allCars.size());
        firebaseAnalytics.logEvent("main_list_sorted", analytics);
        sortIndex = index;
        adapter.notifyDataSetChanged();
        listView.smoothScrollToPosition(0);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        Log.d("Fragment", "onAttach");
        // listener stays null if the context is not a CarListListener.
        if (context instanceof CarListListener){
            listener = (CarListListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sortDialog = new SortDialogFragment();
        sortDialog.setOnSortListener(this);

        // The lists and adapter are created once per fragment instance, before any view exists.
        // Data set before onCreateView is therefore kept and appears when the view attaches the
        // adapter.
        displayedCars = new ArrayList<>();
        allCars = new ArrayList<>();

        adapter = new CarListAdapter(getActivity(), displayedCars);

        // firebaseAnalytics stays null when no activity is available at this point.
        if (getActivity() != null){
            //TODO: Find out where this is leaking
            firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_list, container, false);
        setHasOptionsMenu(true);
        refreshLayout = view.findViewById(R.id.swipe_container);
        // The host activity is cast to MainPageTabbed so that it receives swipe refreshes.
        refreshLayout.setOnRefreshListener((MainPageTabbed) getActivity());
        listView = view.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        progressBar = view.findViewById(R.id.progress_list);
        if (!loading) progressBar.setVisibility(View.GONE);

        groupPicker = view.findViewById(R.id.group_picker);




        // The host is told only after listView has its adapter, so it can use getListView right
        // away.
        if (listener != null) listener.onListViewReady(this);
        setupListeners(view);
        return view;
    }

    @Override
    public void onDetach() {
        Log.d("CarListFragment", "List getting detached");
        super.onDetach();
    }

    /**
     * This gets called when the user clicks sort on a menu
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_sort){
            if (!sortDialog.isAdded() && getActivity()!= null) sortDialog.show(getActivity().getSupportFragmentManager(), "Sort");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The arguments are an empty Bundle; the fragment receives all its data through setters.
     */
    public static CarListFragment newInstance(){
        Bundle bundle = new Bundle();
        CarListFragment fragment = new CarListFragment();
        fragment.setArguments(bundle);
        return fragment;
    }


}
