package com.welvavex.outdoors.backpacker.login;

import android.os.Bundle;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.welvavex.mobile.android.login.RegisterActivity;
import com.welvavex.mobile.backpackerlib.R;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUserBP;

/**
 * Android register activity dedicated to the Backpacker app.
 *
 * Added extra bp newsletter subscription checkbox and state spinner.
 */
public class RegisterBPActivity extends RegisterActivity {

    private CheckBox bpNewsletterCheckbox;
    private Spinner stateSpinner;
    private int stateIndex;

    @Override
    protected int layoutRes()
    {
        return R.layout.register;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupViews();
    }

    @Override
    protected void setupTextWatcher(TextWatcher tw) {
        super.setupTextWatcher(tw);
    }

    @Override
    protected boolean checkLoginInput() {
        return super.checkLoginInput();
    }

    /**
     * user friendly check
     * - show message to indicate a range of allowed characters
     * - Alphanumeric value only
     */
    @Override
    protected boolean checkDisplayName() {
        // Only checked when a username is given: 3 to 64 ASCII letters or digits, so "ab" and
        // "a_b" are rejected.
        if (hasUsername &&
                (username.length() < 3 ||
                username.length() > 64 || !username.matches("[A-Za-z0-9]+"))) {
            showToast(String.format(getString(R.string.error_display_name_criteria)
                    ,3,64));
            return false;
        }
        return true;
    }

    @Override
    protected void startRegistration(RestAPISuccessFailureListener callback) {
        RegisterUserBP task = new RegisterUserBP(callback, username, password, emailAddress, bpNewsletterCheckbox.isChecked());
        // The mapped code is sent as a decimal string, not the spinner position.
        task.setStateOrRegionCode(Integer.toString(stateIndex));
        task.execute(true);
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        bpNewsletterCheckbox = (CheckBox)findViewById(R.id.bpNewsletterCheckbox);

        stateSpinner = (Spinner) findViewById(R.id.edit_state);
        CharSequence[] states = getResources().getTextArray(R.array.state_names);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, R.layout.item_spinner, states);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(adapter);
        // Position 2 is preselected, which maps to code 3.
        stateSpinner.setSelection(2);
    }

    protected void updateValues() {
        super.updateValues();
        // Holds the mapped code, not the raw spinner position.
        stateIndex = mapStateSelection(stateSpinner.getSelectedItemPosition());
    }

    /**
     * Map the user state/region spinner selection to the state/region code sent on registration.
     *
     * @param index The index of the spinner selection
     * @return The state/region code
     */
    private int mapStateSelection(int index)
    {
        // Positions 0 to 53 give codes 1 to 54. Position 54 gives 55 and then 63, so codes 55 to
        // 62 are never produced.
        int result = index;

        // Increment the result by 1 because state codes are 1-indexed, but our index is 0-based.
        result++;

        // Codes above 54 are shifted up by 8
        if (result > 54)
        {
            result += 8;
        }

        return result;
    }

    protected boolean checkUsername() {
        // no check for username
        return true;
    }
}
