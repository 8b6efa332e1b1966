package ge.casatrade.gpscontrol.app.fragments;

import android.os.Build;
import android.os.Bundle;
import android.transition.Fade;
import android.transition.Slide;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.events.VehicleState;

/**
 * Hosts the car list in R.id.root_view and swaps the details fragment in over it.
 * handleBackPressed relies on the back stack to return from details to the list.
 */
public class ListAndDetailsFragment extends Fragment {

    private CarDetailsFragment detailsFragment;
    private CarListFragment carListFragment;

    private void setupFragments(Bundle savedInstanceState){
        // On first creation the list fragment is built and added. When savedInstanceState exists
        // it is not added again, but found again with the details under their tags, so no second
        // copy is created.
        if (savedInstanceState == null){
            //Create the main fragment
            carListFragment = CarListFragment.newInstance();


            //Get the android version
            int apiVersion = Build.VERSION.SDK_INT;
            //Only animate above Lollipop
            if (apiVersion > Build.VERSION_CODES.LOLLIPOP){
                Fade fade = new Fade();
                fade.setDuration(200);
                carListFragment.setEnterTransition(fade);
                carListFragment.setExitTransition(fade);
                carListFragment.setReturnTransition(fade);
            }

            //Start the list fragment in a transaction
            androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.setTransition(androidx.fragment.app.FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.add(R.id.root_view, carListFragment, "bottom_station_list");
            transaction.commit();

        }else {
            carListFragment = (CarListFragment) getChildFragmentManager().findFragmentByTag("bottom_station_list");
            detailsFragment = (CarDetailsFragment) getChildFragmentManager().findFragmentByTag("carDetails");
        }
    }

    public void showCarDetails(VehicleState car) {
            // An existing details fragment is updated in place with the new car's timestamp
            // instead of being replaced.
            if (isDetailsShowing() && detailsFragment != null) {
            //We already have a detailFragment, just update it
            Log.i("ListAndDetailsHolder", "Details fragment not null updating");
            detailsFragment.setImei(car.getDeviceId());
        } else {
            //It's null so let's make it
                Log.i("ListAndDetailsHolder", "Details fragment is null will create one");
                detailsFragment  = CarDetailsFragment.newInstance(car.getDeviceName(), car.getDeviceId());

                int apiVersion = Build.VERSION.SDK_INT;
                //Only animate above Lollipop
                if (apiVersion > Build.VERSION_CODES.LOLLIPOP) {
                    //Make fragment in front come from right
                    Slide enterTransition = new Slide(Gravity.RIGHT);
                    //Slide towards the bottom
                    Slide exitTransition = new Slide(Gravity.BOTTOM);

                    enterTransition.setDuration(200);
                    exitTransition.setDuration(300);
                    detailsFragment.setAllowEnterTransitionOverlap(true);
                    detailsFragment.setAllowEnterTransitionOverlap(false);

                    //Set the transition animation
                    detailsFragment.setEnterTransition(enterTransition);
                    detailsFragment.setReturnTransition(exitTransition);

                }

            // With no activity attached, detailsFragment is built but not shown.
            if (getActivity() != null) {
            //Start the details fragment in a transaction
            androidx.fragment.app.FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.root_view, detailsFragment, "carDetails");

                transaction.addToBackStack(null);
            transaction.commit();
            }
        }
    }

    public CarDetailsFragment getDetailsFragment(){
        return this.detailsFragment;
    }

    public CarListFragment getCarListFragment() {
        return carListFragment;
    }

    /**
     * Prefers the details view whenever a details fragment has been created. Returns null if
     * neither fragment exists.
     */
    public View getCurrentView(){
        if (detailsFragment != null) return detailsFragment.getCurrentTabView();
        if (carListFragment != null) return carListFragment.getListView();
        return null;
    }

    /**
     * 0 when no details fragment has been created.
     */
    public int getCurrentIndex(){
        if (detailsFragment != null) return detailsFragment.getCurrentPageIndex();
        return 0;
    }

    public boolean isDetailsShowing(){
        return (isAdded() && getActivity() != null && getChildFragmentManager().getBackStackEntryCount() > 0);
    }

    /**
     * Returns false when it popped an entry, and true when the caller should handle the back press
     * itself.
     */
    public Boolean handleBackPressed(){
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            getChildFragmentManager().popBackStack();
            return false;
        } else return true;
    }

    /**
     * True once the fragment is attached, when its child back stack (list, then details) exists.
     */
    public boolean hasMenuChanges(){
        return isAdded();
    }

    /**
     * The child fragment manager whose back stack changes when details are shown or popped; the
     * host rebuilds its menu on each change.
     */
    public androidx.fragment.app.FragmentManager getMenuChanges(){
        return getChildFragmentManager();
    }


    public static ListAndDetailsFragment newInstance(){
        Bundle bundle = new Bundle();
        ListAndDetailsFragment fragment = new ListAndDetailsFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setupFragments(savedInstanceState);
        return inflater.inflate(R.layout.fragment_list_and_details_holder, container, false);
    }


}
