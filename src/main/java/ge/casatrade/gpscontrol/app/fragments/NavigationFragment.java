/*
 * Drawer fragment that inflates the navigation menu and shows the user name in its header. It
 * shows the billing item only when the stored preferences allow it and can hide the objects item.
 * Each tapped item id is forwarded to the host's NavigationListener.
 */
package ge.casatrade.gpscontrol.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;

public class NavigationFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener{

    private NavigationListener listener;
    private NavigationView navigationView;
    /**
     * Set by hideObjectsItem and read in onCreateView, so the hiding also applies to a view that
     * is built or rebuilt later.
     */
    private boolean objectsHidden;

    //TODO: Refactor get rid of interface
    public interface NavigationListener{
        void onMenuItemSelected(int id);
    }

    public static NavigationFragment newInstance(int menuId){
        NavigationFragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putInt("menu", menuId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The refusal can come before the drawer's view exists; it is then applied in onCreateView.
     */
    public void hideObjectsItem(){
        objectsHidden = true;
        if (navigationView != null)
            navigationView.getMenu().findItem(R.id.nav_objects).setVisible(false);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Returning false leaves the tapped item unhighlighted in the drawer.
        listener.onMenuItemSelected(id);
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NavigationListener){
            listener = (NavigationListener) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);


        navigationView = view.findViewById(R.id.nav_view);
        navigationView.inflateMenu(R.menu.menu_more_details);
        // Billing starts hidden and is shown only when an activity exists and AppPrefs reports
        // billing.
        navigationView.getMenu().findItem(R.id.nav_billing).setVisible(false);

        if (getActivity() != null && AppPrefs.getHasBilling(getActivity())){
            navigationView.getMenu().findItem(R.id.nav_billing).setVisible(true);
        }
        navigationView.getMenu().findItem(R.id.nav_objects).setVisible(!objectsHidden);
        navigationView.setNavigationItemSelectedListener(this);

        // The user name goes into the first header view of the drawer.
        TextView usernameView = navigationView.getHeaderView(0)
                .findViewById(R.id.user_name);

        usernameView.setText(AppPrefs.getUsername(getActivity()));

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so the fragment keeps no reference to the old activity.
        listener = null;
    }
}
