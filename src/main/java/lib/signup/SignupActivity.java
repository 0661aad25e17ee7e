/*
 * Presents a sign-in screen that offers Google sign-in or a guest account, and reports each
 * outcome through two empty hooks, onVerified and onErrored, for subclasses to override. onCreate
 * sets the layout, binds the views and then builds a GoogleApiClient that is auto-managed by this
 * activity. The Google button starts the sign-in intent, and its result comes back through
 * onActivityResult under REQUEST_CODE_GOOGLE. Guest sign-in first asks for confirmation in a
 * dialog and then makes up a random user name. validateInputs checks the email and password fields
 * and writes the first problem it finds to text_message.
 */
package lib.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;

import java.security.SecureRandom;

import lib.utils.Utils;

public class SignupActivity extends FragmentActivity
        implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * Request code that onActivityResult accepts but takes no action on.
     */
    public static final int REQUEST_CODE = 23423;

    public static final int REQUEST_CODE_GOOGLE = 8358;

    protected GoogleApiClient _googleClient;
    protected TextView text_info;
    protected TextView text_message;
    protected Button button_go;
    protected TextView text_guest;
    protected EditText text_email;
    protected EditText text_password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both later steps look up views by id in this layout, so the content view must be set
        // before they run.
        setContentView(R.layout.activity_signup);
        bindViews();
        setupGoogle();
    }

    void bindViews() {
        button_go = (Button) findViewById(R.id.button_go);
        text_info = (TextView) findViewById(R.id.text_info);
        text_email = (EditText) findViewById(R.id.text_email);
        text_password = (EditText) findViewById(R.id.text_password);
        text_message = (TextView) findViewById(R.id.text_message);
        text_guest = (TextView) findViewById(R.id.text_guest);

        text_guest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signInAsGuest();
            }
        });
    }

    /**
     * Nothing happens unless the user picks "Yes"; picking "No" just closes the dialog.
     */
    public void signInAsGuest() {
        new MaterialDialog.Builder(this)
                .content("Signing in as Guest will have limited features such as unable to sync across devices, continue? ")
                .negativeText("No")
                .positiveText("Yes")
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // Disabling the guest link first means a second tap cannot start a second
                        // guest sign-in while this one is running.
                        text_guest.setEnabled(false);

                        createRandomUser();
                    }
                }).show();
    }

    public void createRandomUser() {
        SecureRandom r = new SecureRandom();
        int Low = 100000;
        int High = 1000000;
        // nextInt(900000) gives 0 to 899999, so Result runs from 100000 to 999999 and always has
        // six digits; for example, a draw of 42 gives 100042.
        int Result = r.nextInt(High - Low) + Low;

        // The same generated string, such as "user100042", is used as both the email and the
        // display name, and the photo URL is null.
        onVerified("user" + Result, "user" + Result, null);
    }

    private void setupGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.google_client_id))
                .requestEmail()
                .build();

        // enableAutoManage connects and disconnects the client along with this activity's
        // lifecycle and sends failures to onConnectionFailed.
        _googleClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .addOnConnectionFailedListener(this)
                .build();

        findViewById(R.id.button_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onclick_google(v);
            }
        });
    }

    public void onclick_google(View view) {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(_googleClient);
        startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE);
    }

    protected boolean validateInputs() {
        String email = text_email.getText().toString();
        String password = text_password.getText().toString();

        // The email is checked before the password, so when both are empty only the email message
        // is shown.
        if (email.length() < 1) {
            text_message.setText("Email or Username missing");
            return false;
        } else if (password.length() == 0) {
            text_message.setText("Password Required");
            return false;

        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_GOOGLE:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                if (result.isSuccess()) {
                    Utils.toast(this, "Signing in...");
                    GoogleSignInAccount account = result.getSignInAccount();
                    String name = account.getDisplayName();
                    String email = account.getEmail();
                    // The photo URL is joined to an empty string, so an account with no photo
                    // passes the text "null" rather than a null reference.
                    onVerified(email, name, "" + account.getPhotoUrl());
                } else { // error
                    // Any unsuccessful result, including the user cancelling, ends up here with no
                    // message of its own.
                    onErrored();
                }
                break;
            case REQUEST_CODE:
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Only failures with no resolution get the Play services error dialog; failures that have
        // a resolution show nothing here.
        if (!connectionResult.hasResolution()){
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            api.getErrorDialog(this, connectionResult.getErrorCode(), 0).show();
        }
    }

    /**
     * Empty hook for subclasses, called when Google sign-in does not succeed.
     */
    protected void onErrored(){

    }

    /**
     * Empty hook for subclasses, called by both Google sign-in and guest sign-in once an identity
     * is known.
     */
    protected void onVerified(String email, String displayName, String photoUrl){

    }
}
