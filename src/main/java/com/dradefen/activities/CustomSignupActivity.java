/*
 * Sign-up screen built on the library's SignupActivity. The go button runs an email and password
 * login through Server. A verified user, from this login or the base class's own flow, is saved
 * locally and registered with Server.signUp, and then the screen closes.
 */
package com.dradefen.activities;

import android.os.Bundle;
import android.view.View;

import bolts.Continuation;
import bolts.Task;

import com.dradefen.classes.Server;
import com.dradefen.classes.User;

import lib.signup.SignupActivity;
import lib.utils.Utils;

public class CustomSignupActivity  extends SignupActivity {
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        button_go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginByEmail();
            }
        });

        text_info.setText("Sync across devices on the cloud");
    }

    /**
     * Overwrites the singleton user's id and name and saves them before the server call. The
     * picture is passed only to the server.
     */
    @Override
    protected void onVerified(String userId, String name, String picture) {

        User user = User.getInstance();
        user._id = userId;
        user.name = name;
        user.save();
        Server.signUp(user._id, null,user.name, picture);

        finish();
    }


    /**
     * Returns early when the base class's input validation fails. A null user from the server
     * shows "Invalid Credentials"; any other user goes to onVerified with no picture.
     */
    private void loginByEmail(){
        if (!validateInputs()) return;


        Server.signUpOrLoginUser(text_email.getText().toString(), text_password.getText().toString())
                .continueWith(new Continuation<User, Object>() {
                    @Override
                    public Object then(Task<User> task) throws Exception {
                        User user = task.getResult();
                        if (user == null) Utils.toast(CustomSignupActivity.this, "Invalid Credentials");
                        else onVerified(user._id, user.name, null);
                        return null;
                    }
                });


    }




}
