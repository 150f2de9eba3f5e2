/*
 * Adds an email field to the base login screen and treats its text as the username. Each input
 * update reads the trimmed email into username. Validation then requires the base checks plus an
 * email check, and saved credentials also store username as the user's email.
 */
package com.welvavex.outdoors.backpacker.login;

import android.os.Bundle;
import android.text.TextWatcher;
import android.widget.EditText;

import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.config.ConfigurationManager;

public class LoginActivity extends com.welvavex.mobile.android.login.LoginActivity {

    private EditText emailView;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        emailView = (EditText)findViewById(R.id.edit_email);
        // Prefills the field with the current username, which holds the email.
        emailView.setText(username);
    }

    @Override
    protected void setupTextWatcher(TextWatcher tw) {
        super.setupTextWatcher(tw);
        emailView.addTextChangedListener(tw);
    }

    @Override
    protected void updateCredentials() {
        super.updateCredentials();
        ConfigurationManager.userEmail.set(username);
    }

    @Override
    protected boolean checkLoginInput() {
        // Short-circuits, so checkEmail runs only when the base checks pass, and at most one
        // failure toast appears.
        return super.checkLoginInput() && checkEmail();
    }

    /**
     * user friendly check
     * - Check Email format first
     * - Display error message showing the length limit of 64 characters.
     */
    protected boolean checkEmail() {
        if (!username.matches("^.+@[^\\.].*\\.[a-z]{2,}$")) {
            showToast(getString(R.string.error_emailAddress));
            return false;
        }
        // The length limit is checked only after the format passes.
        if (username.length() > 64) {
            showToast(String.format(getString(R.string.error_exceeded_length_emailAddress),64));
            return false;
        }
        return true;
    }

    @Override
    protected void updateValues() {
        super.updateValues();
        username = emailView.getText().toString().trim();
    }

}
