/*
 * Runs the login screen by binding to the ConnectRegular service and reacting to EventBus events
 * delivered on the main thread. On resume it sets the server on ConnectService and posts a bind;
 * once bound, the service is given the Firebase messaging token and told to connect(). A SessionId
 * event then decides between logging in with a stored token, showing the form, or showing the
 * incompatibility panel. A StatusReport event ends the attempt: status 1 opens MainPageTabbed, and
 * statuses 2 to 7 show a dialog and restore the form. The handlers and startLogin all use
 * connectService, which only the bind callback fills in.
 */
package ge.casatrade.gpscontrol.app.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog.Builder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.tasks.Task;

import com.google.firebase.messaging.FirebaseMessaging;

import ge.casatrade.gpscontrol.R;
import ge.casatrade.gpscontrol.app.ConnectRegular;
import ge.casatrade.gpscontrol.app.events.BytePair;
import ge.casatrade.gpscontrol.app.events.PlaceholderModel;
import ge.casatrade.gpscontrol.app.events.SessionId;
import ge.casatrade.gpscontrol.app.events.StatusReport;
import ge.casatrade.gpscontrol.app.events.VehicleId;
import ge.casatrade.gpscontrol.app.fragments.PaymentFragment;
import ge.casatrade.gpscontrol.app.helper.AppPrefs;
import ge.casatrade.gpscontrol.app.packet.Packet;
import ge.casatrade.gpscontrol.app.packet.PacketFactory;
import app.connection.ConnectService;

import java.net.SocketException;
import java.util.Calendar;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LoginActivity extends LocaleBaseActivity {
    /**
     * Stays null until onServiceConnected assigns it; every handler and startLogin that calls it
     * relies on the binding having completed first.
     */
    private ConnectRegular connectService;
    /**
     * Rebuilt on each bind and set to null in onPause after unbinding, so a non-null value means a
     * bind was made.
     */
    private ServiceConnection serviceConnection;
    private boolean serviceBound = false;
    private Intent serviceIntent;
    private View loginHolder;
    private EditText emailText;
    private EditText passwordText;
    /**
     * Firebase messaging token, filled asynchronously by onTokenReceived or
     * onTokenReceivedForLogin; it can still be null when the service or a packet reads it.
     */
    private String fcmToken;
    /**
     * True when the launch intent's extras carry a google.sent_time or google.message_id key; it
     * is forwarded to MainPageTabbed on a successful login.
     */
    private Boolean fromNotification = Boolean.FALSE;

    /**
     * Hides the form in both cases. When the event value equals 1478, it sends a Packet built from
     * bytes 1 and 12 through sendPacketWithListen with TRUE; any other value shows a toast, using
     * the service as the context.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onConnectionEstablished(VehicleId event) {
        loginHolder.setVisibility(View.GONE);
        if (event.getValue() == 1478) {
            connectService.sendPacketWithListen(new Packet((byte) 1, (byte) 12), Boolean.TRUE);
        } else {
            Toast.makeText(connectService, "Could not connect to server, try again later", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Status 1 is a successful login. Statuses 2 through 7 each pick a dialog from their string
     * resources and then restore the login form.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onLoginReceived(StatusReport event) {
        Log.e("LOGIN", event.toString());
        if (event.getStatus() == 1) {
            // Saves the name only when the field has text, so a token login with an empty field
            // never overwrites the stored username.
            if (this.emailText.getText().length() > 0) {
                AppPrefs.setUsername(this, this.emailText.getText().toString());
            }
            Intent intent = new Intent(this, MainPageTabbed.class);
            intent.putExtra("gpscontrol_is_from_notification", this.fromNotification);
            startActivity(intent);
            // Finishing removes the login screen from the back stack, so Back from the main page
            // does not return here.
            finish();
        } else if (event.getStatus() >= 2 && event.getStatus() <= 7) {
            // other status codes only dismiss the progress dialog
            if (event.getStatus() == 2) {
                Builder builder = new Builder(this);
                builder.setTitle(getString(R.string.login_failed));
                builder.setMessage(getString(R.string.email_or_password_incorrect));
                builder.show();
            } else if (event.getStatus() == 3) {
                Builder builder = new Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(getString(R.string.no_right_error_app));
                builder.show();
            } else if (event.getStatus() == 4) {
                Builder builder = new Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(R.string.acc_canceled);
                builder.show();
            } else if (event.getStatus() == 5) {
                Builder builder = new Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(R.string.acc_paused);
                builder.show();
            } else if (event.getStatus() == 6) {
                Builder builder = new Builder(this);
                builder.setTitle(getString(R.string.permission_denied));
                builder.setMessage(R.string.acc_not_active);
                builder.show();
            } else if (event.getStatus() == 7) {
				// An anonymous Builder subclass configures itself in an instance initializer. The
				// payment button is added only when the event reports billing enabled, and it
				// hands the same event to startPayment for its token.
				new Builder(this) {
					{
						this.setCancelable(true);
						if (event.isBillingEnabled()) {
							setPositiveButton(R.string.start_payment, (dialog, which) -> LoginActivity.this.startPayment(event, dialog, which));
						}
						setNegativeButton(R.string.close, (dialog, which) -> dialog.cancel());
						setTitle(R.string.permission_denied);
						setMessage(R.string.acc_blocked);
					}
				}.create().show();
            }
            // Resets stored preferences, then reverses showProgress: the form and bottom content
            // come back and the spinner is hidden.
            AppPrefs.resetPreferences(this);
            this.loginHolder.setVisibility(View.VISIBLE);
            findViewById(R.id.login_content_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.login_progress).setVisibility(View.INVISIBLE);
        }
        // Reached for every status. The dialog exists only if startLogin created it, so it is null
        // after a token login.
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Created only in startLogin, and dismissed by onLoginReceived and showServerError.
     */
    private ProgressDialog progressDialog;

    /**
     * Hides the form and bottom content and shows the login_progress spinner. Nothing happens if
     * loginHolder is still null, that is, before initViews.
     */
    private void showProgress() {
        View view = this.loginHolder;
        if (view != null) {
            view.setVisibility(View.INVISIBLE);
            findViewById(R.id.login_content_bottom).setVisibility(View.INVISIBLE);
            findViewById(R.id.login_progress).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shared by dataNotWritten and unexpectedError, which both disconnect the service afterwards.
     * It resets preferences, restores the form, dismisses any progress dialog and shows a fixed
     * error dialog.
     */
    private void showServerError() {
        AppPrefs.resetPreferences(this);
        View view = this.loginHolder;
        if (view != null) {
            view.setVisibility(View.VISIBLE);
            findViewById(R.id.login_content_bottom).setVisibility(View.VISIBLE);
            findViewById(R.id.login_progress).setVisibility(View.INVISIBLE);
        }
        ProgressDialog progressDialog = this.progressDialog;
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Builder builder = new Builder(this);
        builder.setTitle("Server Error");
        builder.setMessage("Try again later. If error keeps coming, restart the application. If it does not help, clear cache and data.");
        builder.show();
    }

    /**
     * Must run after setContentView because it looks up the views. It pre-fills the email field
     * with the stored username, and both fields hide the keyboard when they lose focus.
     */
    private void initViews() {
        this.loginHolder = findViewById(R.id.login_holder);
        Toolbar toolbar = findViewById(R.id.include2);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
        this.emailText = findViewById(R.id.email_text);
        this.passwordText = findViewById(R.id.password_text);
        this.emailText.setText(AppPrefs.getUsername(this));
        this.emailText.setOnFocusChangeListener((v, hasFocus) -> LoginActivity.this.onEmailFocusChanged(v, hasFocus));
        this.passwordText.setOnFocusChangeListener((v, hasFocus) -> LoginActivity.this.onPasswordFocusChanged(v, hasFocus));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ADJUST_PAN pans the window so the focused field stays visible above the keyboard instead
        // of resizing the layout.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // finish() only schedules the close, so the layout setup below still runs on a first
        // launch.
        if (AppPrefs.getFirstLaunch(this)) {
            startActivity(new Intent(this, StartActivity.class));
            finish();
        }
        setContentView(R.layout.activity_login);
        initViews();
        // The form starts hidden behind the spinner until onServerVersionReceived decides what to
        // show.
        showProgress();
        this.fromNotification = getIntent().getExtras() != null && (getIntent().getExtras().get("google.sent_time") != null || getIntent().getExtras().get("google.message_id") != null);
        Log.e("loginActivity", "TOKEN BEING INITIALIZED");
        // The token arrives asynchronously; onServiceConnected passes whatever fcmToken holds at
        // that moment.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> LoginActivity.this.onTokenReceived(task));
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);
        ((TextView) findViewById(R.id.copyright)).setText(String.format("%s %s", currentYear, getString(R.string.copyright_casatrade)));
        findViewById(R.id.btn_privacy).setOnClickListener(v -> LoginActivity.this.openPrivacy(v));
        findViewById(R.id.btn_forgot_pass).setOnClickListener(v -> LoginActivity.this.openPasswordRecovery(v));
    }

    /**
     * A value of 3 or more counts as compatible: a stored token triggers loginWithToken and the
     * form stays hidden; otherwise the form is shown. A lower value, for example 2, hides the form
     * and shows incompatability_holder.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onServerVersionReceived(SessionId event) {
        findViewById(R.id.login_progress).setVisibility(View.INVISIBLE);
        if (event.getValue() >= 3) {
            if (AppPrefs.getTokenBytes(this) != null) {
                byte[] token = AppPrefs.getTokenBytes(this);
                Objects.requireNonNull(token);
                loginWithToken(token);
                return;
            }
            this.loginHolder.setVisibility(View.VISIBLE);
            findViewById(R.id.login_content_bottom).setVisibility(View.VISIBLE);
            return;
        }
        this.loginHolder.setVisibility(View.GONE);
        findViewById(R.id.incompatability_holder).setVisibility(View.VISIBLE);
    }

    /**
     * A write failure reported by the service shows the server error, then drops the connection.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void dataNotWritten(PlaceholderModel event) {
        Log.e("LoginActivity", "DATA NOT WRITTEN: " + event.toString());
        showServerError();
        this.connectService.disconnect();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only between onStart and onStop, so events posted while the screen is stopped
        // reach no handler here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Unbinds when a bind was made and the service runs, even if it has not connected yet. The
     * connection object is dropped so onResume builds a fresh one. The service was started with
     * startService, so it keeps running after the unbind.
     */
    @Override
    public void onPause() {
        super.onPause();
        ServiceConnection serviceConnection = this.serviceConnection;
        if (serviceConnection != null && ConnectRegular.isRunning()) {
            unbindService(serviceConnection);
            this.serviceConnection = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs before the deferred bind below, so the server is set by the time onServiceConnected
        // calls connect().
        ConnectService.setServer("mob.tracker.example", 4478);
        final Activity appInstance = this;
        // Posting to the main looper runs the bind after onResume returns rather than inside it.
        new Handler(Looper.getMainLooper()).post(() -> LoginActivity.this.bindConnectService(appInstance));
    }

    /**
     * Builds a fresh ServiceConnection on every call. startService is used only when the service
     * is not yet running, so the service outlives the unbind in onPause; BIND_AUTO_CREATE then
     * attaches to it.
     */
    private void bindConnectService(Activity context) {
        createServiceConnection();
        this.serviceIntent = new Intent(context, ConnectRegular.class);
        if (!ConnectRegular.isRunning()) {
            startService(this.serviceIntent);
        }
        bindService(this.serviceIntent, this.serviceConnection, BIND_AUTO_CREATE);
    }

    /**
     * On connect, it takes the service from the LocalBinder, passes the current fcmToken, marks
     * the bind and calls connect(); a SocketException is only printed.
     */
    private void createServiceConnection() {
        this.serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.i("LoginActivity", "CREATING SERVICE");
                LoginActivity.this.connectService = ((ConnectRegular.LocalBinder) service).getService();
                LoginActivity.this.connectService.setFirebaseId(LoginActivity.this.fcmToken);
                LoginActivity.this.serviceBound = true;
                try {
                    LoginActivity.this.connectService.connect();
                } catch (SocketException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                LoginActivity.this.serviceBound = false;
                Log.i("MainActivity", "SERVICE Disconnected");
            }
        };
    }

    /**
     * Empty username or password stops with a dialog. Otherwise a non-cancelable progress dialog
     * is shown until a StatusReport or server error dismisses it.
     */
    public void startLogin(View v) {
        String username = this.emailText.getText().toString();
        String password = this.passwordText.getText().toString();
        if (username.length() <= 0 || password.length() <= 0) {
            Builder builder = new Builder(this);
            builder.setTitle("Error");
            builder.setMessage("Username or password empty");
            builder.show();
            return;
        }
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage("Logging in!");
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
        String phoneName = Build.PRODUCT;
        String androidId = Settings.System.getString(super.getContentResolver(), "android_id");
        // The register packet below is built immediately with the token held now; a token fetched
        // here only lands in fcmToken for later use.
        if (this.fcmToken == null || this.fcmToken.length() == 0) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> LoginActivity.this.onTokenReceivedForLogin(task));
        }
        Packet pkg = PacketFactory.createRegisterPacket(username, password, androidId, phoneName, this.fcmToken);
        this.connectService.sendPacketWithListen(pkg, Boolean.TRUE);
    }

    /**
     * On failure it logs and leaves fcmToken unchanged.
     */
    private void onTokenReceived(Task<String> task) {
        Log.e("loginActivity", "TOKEN LISTENER");
        if (!task.isSuccessful()) {
            Log.w("LoginActivity", "getInstanceId failed", task.getException());
            return;
        }
        this.fcmToken = task.getResult();
        Log.i("LoginActivity", "TOKEN RECEIVED");
    }

    /**
     * Sends the login packet with sendPacket, not sendPacketWithListen. The stored token bytes,
     * the device's android_id and its product name go into the packet.
     */
    public void loginWithToken(byte[] token) {
        String phoneName = Build.PRODUCT;
        String androidId = Settings.System.getString(super.getContentResolver(), "android_id");
        Log.i("LoginActivity", "TOKEN LENGTH " + token.length);
        this.connectService.sendPacket(PacketFactory.createLoginPacket(token, androidId, phoneName, this.fcmToken));
    }

    /**
     * Tries the market: scheme first, and falls back to the web store page when no installed app
     * can handle it.
     */
    public void gotoStore(View v) {
        String appPackageName = getPackageName();
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void onEmailFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    }

    private void onPasswordFocusChanged(View view, boolean hasFocus) {
        if (!hasFocus) {
            hideKeyboard(view);
        }
    }

    public void hideKeyboard(View view) {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private void openPasswordRecovery(View v) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("https://www.tracker.example/gps/account/recover"));
        startActivity(intent);
    }

    private void openPrivacy(View v) {
        startActivity(new Intent(this, PrivacyActivity.class));
    }

    /**
     * Same handling as onTokenReceived; it only fills fcmToken and does not resend anything.
     */
    private void onTokenReceivedForLogin(Task<String> task) {
        if (!task.isSuccessful()) {
            Log.w("LoginActivity", "getInstanceId failed", task.getException());
            return;
        }
        this.fcmToken = task.getResult();
        Log.i("LoginActivity", "TOKEN RECEIVED");
    }

    /**
     * Adds a PaymentFragment over login_layout with the event's token. The back-stack entry lets
     * Back remove it.
     */
    private void startPayment(StatusReport event, DialogInterface dialog, int which) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.login_layout, PaymentFragment.newInstance(event.getToken()));
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Every error is logged, but only a command byte of 1 or 2 shows the server error and
     * disconnects; any other command is logged only.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void unexpectedError(BytePair bytePair) {
        Log.e("LoginActivity", "UNEXPECTED ERROR COMMAND: " + bytePair.getSecond());
        Log.e("LoginActivity", "UNEXPECTED ERROR ERROR CODE: " + bytePair.getFirst());
        if (bytePair.getSecond() == 1 || bytePair.getSecond() == 2) {
            showServerError();
            this.connectService.disconnect();
        }
    }
}
