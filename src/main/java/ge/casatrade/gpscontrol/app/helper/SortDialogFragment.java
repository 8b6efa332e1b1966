/*
 * Shows a titled AlertDialog that lists the entries of R.array.sort_options. It passes the tapped
 * index to a listener supplied through setOnSortListener. The listener lives only in a field and
 * is not written to the saved state. On a recreated fragment it must be set again, or taps do
 * nothing.
 */
package ge.casatrade.gpscontrol.app.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.Objects;

import ge.casatrade.gpscontrol.R;

public class SortDialogFragment extends DialogFragment {

    /**
     * Receives the zero-based position of the chosen entry in R.array.sort_options.
     */
    public interface OnSortListener {
        void onOptionSelected(int which);
    }

    private OnSortListener onSortListener;

    /**
     * which is the index of the tapped entry in R.array.sort_options. Without a listener the tap
     * is ignored and dismiss() is not called.
     */
    private void onSortItemClicked(DialogInterface dialog, int which) {
        OnSortListener listener = this.onSortListener;
        if (listener != null) {
            listener.onOptionSelected(which);
            dismiss();
        }
    }

    public void setOnSortListener(OnSortListener listener) {
        this.onSortListener = listener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getContext();
        // Throws NullPointerException when the fragment has no context, for example when it is not
        // attached.
        Objects.requireNonNull(context);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.sort_by);
        // The method reference fits DialogInterface.OnClickListener, so the dialog passes the
        // tapped position straight to onSortItemClicked.
        builder.setItems(R.array.sort_options, this::onSortItemClicked);
        return builder.create();
    }

}
