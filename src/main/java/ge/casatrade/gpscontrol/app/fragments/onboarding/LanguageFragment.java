/*
 * Onboarding screen whose two buttons report the chosen language, English or Georgian, to the host
 * activity through LanguageListener. onAttach throws unless the host implements the interface.
 * Each button handler forwards only while listener is set.
 */
package ge.casatrade.gpscontrol.app.fragments.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import ge.casatrade.gpscontrol.R;

public class LanguageFragment extends Fragment {

    private LanguageListener listener;

    public interface LanguageListener {
        void onEnglishChosen();
        void onGeorgianChosen();
    }

    private void onEnglishClicked(View view) {
        if (listener != null) {
            listener.onEnglishChosen();
        }
    }

    private void onGeorgianClicked(View view) {
        if (listener != null) {
            listener.onGeorgianChosen();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Rejects the host early, so a missing callback shows up at attach time and not on the
        // first click.
        if (!(context instanceof LanguageListener)) {
            throw new RuntimeException("LanguageInteractionListener must be implemented in fragment");
        }

        listener = (LanguageListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choose_language, container, false);

        Button english = view.findViewById(R.id.btn_english);
        Button georgian = view.findViewById(R.id.btn_georgian);

        english.setOnClickListener(this::onEnglishClicked);
        georgian.setOnClickListener(this::onGeorgianClicked);

        return view;
    }

}
