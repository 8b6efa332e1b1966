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

/**
 * Navigation drawer that forwards the id of the tapped item to the host activity.
 */
public class NavigationFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener{

    private NavigationListener listener;
    private NavigationView navigationView;

    //TODO: Refactor get rid of interface
    public interface NavigationListener{
        void onMenuItemSelected(int id);
    }

    public static NavigationFragment newInstance(int menuId){
        NavigationFragment fragment = new NavigationFragment();
        Bundle args = new Bundle();
        args.putInt("menu", menuId);
        fragment.r1(args);
        return fragment;
    }

    public void hideObjectsItem(){
        navigationView.getMenu().findItem(R.id.nav_objects).setVisible(false);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Needs a host implementing NavigationListener. listener is null otherwise, and also after
        // it is cleared below.
        listener.onMenuItemSelected(id);
        // Returning false means the tapped item is not shown as selected.
        return false;
    }

    @Override
    public void i0(Context context) {
        super.i0(context);
        if (context instanceof NavigationListener){
            listener = (NavigationListener) context;
        }
    }

    @Override
    public void l0(Bundle savedInstanceState) {
        super.l0(savedInstanceState);
    }

    @Override
    public View p0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_navigation, container, false);


        navigationView = view.findViewById(R.id.nav_view);
        navigationView.i(R.menu.menu_more_details);
        // Hidden by default and shown only when AppPrefs reports billing enabled. Without an
        // activity it stays hidden.
        navigationView.getMenu().findItem(R.id.nav_billing).setVisible(false);

        if (getActivity() != null && AppPrefs.isBillingEnabled(getActivity())){
            navigationView.getMenu().findItem(R.id.nav_billing).setVisible(true);
        }
        navigationView.setNavigationItemSelectedListener(this);

        TextView username = (TextView) navigationView.f(0)
                .findViewById(R.id.user_name);

        username.setText(AppPrefs.getUserName(getActivity()));

        return view;
    }

    @Override
    public void t0() {
        super.t0();
        // Dropped so the fragment keeps no reference to the host after this point.
        listener = null;
    }
}
