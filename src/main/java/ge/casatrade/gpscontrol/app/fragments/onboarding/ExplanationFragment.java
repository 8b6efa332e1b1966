/*
 * Shows one onboarding page: an image, a title and a body in English or Georgian, with Next and
 * Skip buttons that call back into the host activity. newInstance splits two BilingualText values
 * into string arguments, and onCreateView reads them back into titles and bodies. updateTexts then
 * picks the strings for the current language. setLanguage may be called before or after the views
 * exist, because updateTexts waits for both views. onAttach throws if the host does not implement
 * ExplanationListener.
 */
package ge.casatrade.gpscontrol.app.fragments.onboarding;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.events.BilingualText;

public class ExplanationFragment extends Fragment {

    private ExplanationListener listener;

    /**
     * 0 selects English and 1 selects Georgian. Any other value leaves the text views as they are.
     */
    private int language = 0;
    private final BilingualText titles = new BilingualText();
    private final BilingualText bodies = new BilingualText();
    /**
     * Null until onCreateView, which is how updateTexts knows the views are not ready.
     */
    private TextView titleView, bodyView;

    public interface ExplanationListener {
        void onNextRequested();
        void onSkipRequested();
    }

    private void onNextClicked(View view) {
        if (listener != null) {
            listener.onNextRequested();
        }
    }

    private void onSkipClicked(View view) {
        if (listener != null) {
            listener.onSkipRequested();
        }
    }

    /**
     * engT supplies both title languages and engB both body languages. imgId is a drawable
     * resource id, passed on to the ImageView.
     */
    public static ExplanationFragment newInstance(int imgId, BilingualText engT, BilingualText engB) {
        Bundle args = new Bundle();
        args.putInt("imgId", imgId);
        args.putString("engTitle", engT.getEnglish());
        args.putString("geoTitle", engT.getGeorgian());
        args.putString("engBody", engB.getEnglish());
        args.putString("geoBody", engB.getGeorgian());

        ExplanationFragment fragment = new ExplanationFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private void updateTexts() {
        // setLanguage may run before onCreateView. The language is kept and applied once the views
        // exist.
        if (bodyView == null || titleView == null) {
            return;
        }

        // A value such as 2 matches neither branch, so the views keep their current text.
        if (language == 0) {
            bodyView.setText(bodies.getEnglish());
            titleView.setText(titles.getEnglish());
        } else if (language == 1) {
            bodyView.setText(bodies.getGeorgian());
            titleView.setText(titles.getGeorgian());
        }
    }

    public void setLanguage(int language) {
        this.language = language;
        updateTexts();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (!(context instanceof ExplanationListener)) {
            throw new RuntimeException("ExplanationInteractionListener must be implemented in fragment");
        }

        listener = (ExplanationListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_explanation, container, false);

        ImageView explanationImage = view.findViewById(R.id.img_exp);
        Button next = view.findViewById(R.id.btn_start);
        Button skip = view.findViewById(R.id.btn_skip);

        // Filled before updateTexts below, so the first display already has the strings.
        if (getArguments() != null) {
            titles.setEnglish(getArguments().getString("engTitle"));
            titles.setGeorgian(getArguments().getString("geoTitle"));
            bodies.setEnglish(getArguments().getString("engBody"));
            bodies.setGeorgian(getArguments().getString("geoBody"));
        }

        titleView = view.findViewById(R.id.explanation_title);
        bodyView = view.findViewById(R.id.explanation_body);

        // Applies any language set through setLanguage before the views existed.
        updateTexts();

        // Each handler checks listener for null before calling it.
        next.setOnClickListener(this::onNextClicked);
        skip.setOnClickListener(this::onSkipClicked);

        explanationImage.setImageResource(getArguments().getInt("imgId"));

        return view;
    }
}
