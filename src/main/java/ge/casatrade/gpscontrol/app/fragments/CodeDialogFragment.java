/*
 * Dialog that asks for a numeric code and sends a power packet for one car over the connection it
 * was given. It then switches its views between input, sending, success and error. onSendClicked
 * only shows the spinner; the outcome arrives when the owner calls showSuccess or showError. Those
 * calls use views found in onViewCreated, so they need the view to have been created.
 */
package ge.casatrade.gpscontrol.app.fragments;

import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.ConnectRegular;
import ge.casatrade.gpscontrol.app.packet.Packet;
import ge.casatrade.gpscontrol.app.packet.PacketFactory;

public class CodeDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * carId, byPhone and connection are set only in the constructor and go unchanged into the
     * packet built by onSendClicked.
     */
    private final long carId;
    private final boolean byPhone;
    private final ConnectRegular connection;
    private TextView successMessage;
    private ProgressBar progressBar;
    private View inputsHolder;
    private EditText codeInput;
    private TextView errorMessage;
    private  Button closeButton;


    public CodeDialogFragment(long carId, boolean byPhone, ConnectRegular connection) {
        this.carId = carId;
        this.byPhone = byPhone;
        this.connection = connection;
    }

    private void onSendClicked(View view){
        // parseInt throws NumberFormatException on empty or non-digit input; the field takes
        // digits only, and an empty one sends nothing. The packet receives byPhone as it came, as
        // CarInfoFragment sends it without a code.
        if (codeInput.length() == 0) return;
        Packet packet = PacketFactory.createPowerPacket(carId, byPhone, Integer.parseInt(codeInput.getText().toString()));
        connection.sendPacketWithListen(packet, true);
        // The reply is not read here; the owner reports it through showSuccess or showError.
        showSending();
    }

    private void onCloseClicked(View view){
        dismiss();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Find the code elements
        errorMessage = view.findViewById(R.id.error_message);
        codeInput = view.findViewById(R.id.txt_code);
        codeInput.requestFocus();
        // A limit of nine digits keeps the value within int: 999999999 parses, while ten digits
        // could exceed 2147483647 and make parseInt throw.
        codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(9)});
        progressBar = view.findViewById(R.id.progressBar);
        inputsHolder = view.findViewById(R.id.inputs_holder);
        successMessage = view.findViewById(R.id.success_message);
        closeButton = view.findViewById(R.id.close);

        //Set the listeners
        view.findViewById(R.id.action_send).setOnClickListener((v) -> onSendClicked(v));
        view.findViewById(R.id.close).setOnClickListener((v) -> onCloseClicked(v));

        if (getDialog() != null){
            Window window = getDialog().getWindow();
            if (window != null) {
                // Opens the keyboard together with the dialog, so the focused code field can be
                // typed into at once.
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_dialog_action, container);
    }

    /**
     * Hides the input, spinner and error, and shows the success text and the close button. The
     * text stays as set unless showError replaced it.
     */
    public void showSuccess(){
        errorMessage.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        inputsHolder.setVisibility(View.GONE);
        successMessage.setVisibility(View.VISIBLE);
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * errorMessage is made visible first, then codes 0, 1 and 4 hand over to showSuccess, which
     * hides it again. For example, code 2 keeps the inputs visible with wrong_code so the user can
     * try again, while code 4 ends on the success panel reading could_not_send.
     */
    public void showError(int errorCode){
        progressBar.setVisibility(View.GONE);
        inputsHolder.setVisibility(View.VISIBLE);
        errorMessage.setVisibility(View.VISIBLE);
        switch (errorCode){
            case 0:
            case 4:
                successMessage.setText(R.string.could_not_send);
                showSuccess();
                break;
            case 1:
                showSuccess();
                break;
            case 2:
            case 3:
                errorMessage.setText(R.string.wrong_code);
                break;
            default:
                errorMessage.setText(R.string.error_sending);
                break;
        }
    }

    public void showSending(){
        errorMessage.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // INVISIBLE rather than GONE keeps the space of the inputs, so the dialog does not shrink
        // while sending.
        inputsHolder.setVisibility(View.INVISIBLE);
    }
}
