/*
 * Onboarding screen with one button that calls onStartRequested on the host activity. onAttach
 * throws unless the host implements StartListener, so listener is set before the view can be
 * clicked.
 */
package ge.casatrade.gpscontrol.app.fragments.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import ge.casatrade.gpscontrol.R;

public class StartFragment extends Fragment {

    private StartListener listener;

    public interface StartListener {
        void onStartRequested();
    }

    private void onStartClicked(View view) {
        // No null check here. The fragment relies on onAttach having set listener, and nothing
        // here clears it.
        listener.onStartRequested();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (!(context instanceof StartListener)) {
            throw new RuntimeException("StartInteractionListener must be implemented in activity");
        }
        listener = (StartListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_app, container, false);
        view.findViewById(R.id.btn_start).setOnClickListener(this::onStartClicked);
        return view;
    }

}
