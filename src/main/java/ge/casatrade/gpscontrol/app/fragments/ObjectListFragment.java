/*
 * Shows a searchable list of map objects in a RecyclerView and forwards navigation item ids to the
 * host. The adapter is created empty in onCreateView. The host then feeds it through
 * onObjectsAdded, empties it with clearObjects and wires up searching through buildOptionsMenu.
 * All three go straight to that adapter, so each needs the view to exist first.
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

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.adapters.ObjectListAdapter;
import ge.casatrade.gpscontrol.app.events.MapMarker2;
import ge.casatrade.gpscontrol.app.events.MarkerList;

import java.util.ArrayList;

public class ObjectListFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener {


    /**
     * Null until onCreateView; each rebuild of the view creates a new adapter over a new empty
     * list.
     */
    private ObjectListAdapter objectAdapter;

    private ObjectsListener listener;

    public interface ObjectsListener{
        void onMenuItemSelected(int id);
    }

    public static ObjectListFragment newInstance(){
        ObjectListFragment fragment = new ObjectListFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    public void onObjectsAdded(MarkerList markerList){
        Log.d("ObjectsFragment", "OBJECTS BEING ADDED");
        objectAdapter.addObjects(markerList.getMarkers());
    }

    public void clearObjects(){
        objectAdapter.clearObjects();
    }

    /**
     * Called by the host. Each change of the search text goes straight to the adapter's filter,
     * and submitting does nothing further.
     */
    public Menu buildOptionsMenu(Menu menu, MenuInflater inflater){
        inflater.inflate(R.menu.menu_objects, menu);
        SearchView searchView =
                (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                objectAdapter.applyFilter(query);
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
        });
        return menu;
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Returning false leaves the tapped item unhighlighted.
        listener.onMenuItemSelected(id);
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ObjectsListener){
            listener = (ObjectsListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_object_list, container, false);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerObjects);
        // The adapter starts from this empty list; objects arrive later through onObjectsAdded.
        ArrayList<MapMarker2> markers = new ArrayList<>();
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        objectAdapter = new ObjectListAdapter(getContext(), markers);
        recyclerView.setAdapter(objectAdapter);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the old activity.
        listener = null;
    }
}
