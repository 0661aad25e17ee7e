/*
 * Runs the same Google sign-in flow inside a dialog fragment, with the GoogleApiClient built
 * against and auto-managed by the host activity. onCreateView inflates the layout, binds the
 * views, builds the client and wires up the Google button and the cancel text. onDestroyView stops
 * the auto-management and disconnects the client. If building the client throws, the Google button
 * is hidden, and a later tap tries to build it again. Sign-in results pass through
 * onActivityResult to the onVerified and onErrored hooks.
 */
package lib.signup;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;

import lib.utils.Utils;

public class SignupFragment extends DialogFragment
        implements GoogleApiClient.OnConnectionFailedListener {
    /**
     * These use the same values as the request codes in SignupActivity.
     */
    public static final int REQUEST_CODE = 23423;

    public static final int REQUEST_CODE_GOOGLE = 8358;

    protected GoogleApiClient _googleClient;
    protected TextView text_info;
    protected TextView text_message;
    protected Button button_go;
    protected EditText text_email;
    protected EditText text_password;

    /**
     * The catch block in setupGoogle reads this field, so bindViews must run before setupGoogle.
     */
    SignInButton button_google;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_signup, container, false);
        bindViews(view);

        // setupGoogle runs after bindViews because a failed build hides button_google, which must
        // already be bound.
        setupGoogle();
        button_google.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onclick_google();
            }
        });
        view.findViewById(R.id.text_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The field is null when the builder threw. Stopping auto-management releases the
        // activity's hold on this client so that a later instance of the fragment can register its
        // own.
        if (_googleClient != null) {
            _googleClient.stopAutoManage(getActivity());
            _googleClient.disconnect();
        }
    }

    void bindViews(View view) {
        button_google = (SignInButton) view.findViewById(R.id.button_google);
        button_go = (Button) view.findViewById(R.id.button_go);
        text_info = (TextView) view.findViewById(R.id.text_info);
        text_email = (EditText) view.findViewById(R.id.text_email);
        text_password = (EditText) view.findViewById(R.id.text_password);
        text_message = (TextView) view.findViewById(R.id.text_message);
    }

    private void setupGoogle() {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getResources().getString(R.string.google_client_id))
                .requestEmail()
                .build();

        // Any exception from building the client is caught here, and only the Google button is
        // hidden. INVISIBLE keeps the button's space in the layout.
        try {
            _googleClient = new GoogleApiClient.Builder(getActivity())
                    .enableAutoManage(getActivity(), this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .addOnConnectionFailedListener(this)
                    .build();
        } catch (Exception e) {
            button_google.setVisibility(View.INVISIBLE);
        }
    }

    public void onclick_google() {
        // If the earlier build failed, the client is built again here before the sign-in intent is
        // requested.
        if (_googleClient == null) {
            setupGoogle();
        }
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(_googleClient);
        startActivityForResult(signInIntent, REQUEST_CODE_GOOGLE);
    }

    protected boolean validateInputs() {
        String email = text_email.getText().toString();
        String password = text_password.getText().toString();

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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_CODE_GOOGLE:
                GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                // Unlike the activity, this checks for a null result before reading it.
                if (result != null && result.isSuccess()) {
                    Utils.toast(getActivity(), "Signing in...");
                    GoogleSignInAccount account = result.getSignInAccount();
                    String name = account.getDisplayName();
                    String email = account.getEmail();
                    onVerified(email, name, "" + account.getPhotoUrl());
                } else { // error
                    // The toast shows the result status, or "Google: null" when there was no
                    // result, before the hook runs.
                    Utils.toast(getActivity(), "Google: " + (result == null ? null : result.getStatus()));
                    onErrored();
                }
                break;
            case REQUEST_CODE:
                break;
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        if (!connectionResult.hasResolution()) {
            GoogleApiAvailability api = GoogleApiAvailability.getInstance();
            // The error dialog is attached to the host activity, since the fragment is not a
            // Context.
            api.getErrorDialog(getActivity(), connectionResult.getErrorCode(), 0).show();
        }
    }

    /**
     * Empty hook for subclasses, called after a failed or cancelled Google sign-in.
     */
    protected void onErrored() {
    }

    /**
     * Empty hook for subclasses, called with the Google account's email, display name and photo
     * URL as text.
     */
    protected void onVerified(String email, String displayName, String photoUrl) {
    }
}
