/*
 * Extends the login screen into a registration form with confirm-password, email and newsletter
 * fields, plus optional weight fields. A tap on register runs updateValues to copy the fields and
 * checkLoginInput to validate them, then starts a RegisterUser call whose listener posts to
 * handlers built in setupHandlers. On success the stored credentials are updated, messages are
 * fetched and a completion dialog is shown. Its OK button either finishes or, when the static
 * weight flag is set, swaps the form for a weight section whose save button sends an
 * AccountUpdate. The loginCancelled flag from the parent makes the handlers ignore results after a
 * cancel.
 */
package com.welvavex.mobile.android.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.welvavex.mobile.WelvavexException;
import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.messages.MessageManager;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.AccountUpdate;
import com.welvavex.outdoors.gpsapp.restapi.RegisterUser;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class RegisterActivity extends LoginActivity{
	
	/**
	 * Holds the dialog the parent built most recently in onCreateDialog; the completion dialog is
	 * never stored here.
	 */
	private Dialog progress;
	protected String confirmPassword;
	protected String emailAddress;
	protected String weight;
	protected EditText confirmPasswordView;
	protected EditText emailAddressView;
	protected EditText editWeight;
	protected Spinner spinnerUnits;
	private String[] unitsArray;

    private CheckBox newsletterCheckBox;

	/**
	 * Id for the registration-completed dialog, passed to showDialog and matched in
	 * onCreateDialog.
	 */
	protected static int DIALOG_REGISTRATION_COMPLETED = 3;
	
	/**
	 * Static, so every instance shares it; it must be set through setShouldPromptForWeight before
	 * setupViews runs, because setupViews reads it.
	 */
	private static boolean promptForWeight;

	private RestAPISuccessFailureListener registerApiListener;

	@Override
	protected int layoutRes(){
		return R.layout.register;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setupViews();
	}
	
	@Override
	protected void setupViews(){
		// setupHandlers runs here so that registerApiListener exists before any registration can
		// start.
		super.setupViews();
		setupHandlers();
		
		Button loginButton = (Button)findViewById(R.id.login_button);
		loginButton.setText(R.string.register);
		
        confirmPasswordView = (EditText) findViewById(R.id.edit_password_confirm);
        emailAddressView = (EditText) findViewById(R.id.edit_email);
        newsletterCheckBox = (CheckBox) findViewById(R.id.news_lettercheckBox);

        // When the flag is off, editWeight and spinnerUnits stay null, and checkWeight and
        // doSaveWeight treat that as no weight to handle.
        if (promptForWeight){
	        editWeight = (EditText) findViewById(R.id.edit_weight);
	        
	        //Setup the two weight units in an array adapter 
	        unitsArray = getResources().getStringArray(R.array.weightUnits);
	        ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, unitsArray);
	        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        spinnerUnits = (Spinner) findViewById(R.id.unitsSpinner);
	        spinnerUnits.setAdapter(spinAdapter);
	        
	        //Set them visible
	        editWeight.setVisibility(View.VISIBLE);
	        spinnerUnits.setVisibility(View.VISIBLE);
        }
	}
	
	@Override
	protected void setupTextWatcher(TextWatcher textWatcher){
		// Attaches the watcher to the two fields this form adds, both of which setupViews assigns.
		confirmPasswordView.addTextChangedListener(textWatcher);
		emailAddressView.addTextChangedListener(textWatcher);
	}
	
	@Override
	protected void updateHeader(){
		if (headerText != null){
			// A server URL containing "vdev" adds a " (vdev)" marker to the header; any other URL
			// shows the plain register title.
			boolean isProductionServer = ConfigurationManager.serverUrl.get().indexOf("vdev") == -1;
			if (!isProductionServer){
				headerText.setText(getString(R.string.register) + " (vdev)");
			}else{
				headerText.setText(getString(R.string.register));
			}
		}
	}
	
	public static void setShouldPromptForWeight(boolean prompt){
		promptForWeight = prompt;
	}
	
	/**
	 * The checks run in order and stop at the first failure, so only one toast appears.
	 * confirmPassword and password must already be filled by updateValues. When every check
	 * passes, checkWeight also stores the weight.
	 */
	protected boolean checkLoginInput(){
		if (!checkDisplayName()) return false;
		if (!checkEmail()) return false;
		if (!checkPassword()) return false;
		if (!confirmPassword.equals(password)){
			showToast(getString(R.string.error_password_mismatch));
			return false;
		}
		return checkWeight();
	}
	
	protected boolean checkDisplayName(){
		return true;
	}
	
	protected boolean checkEmail(){
        if (!emailAddress.matches("^.+@[^\\.].*\\.[a-z]{2,}$")){
            showToast(getString(R.string.error_emailAddress));
            return false;
        }
        return true;
	}
	
	protected boolean checkWeight(){
		// A null weight field means the prompt is off, so weight never blocks registration.
		if (editWeight == null) return true;
		String weightValue = editWeight.getText().toString().trim();
		// Accepts digits with up to two decimals: 72 and 72.5 pass, while .5 and 72.555 fail.
		if (!weightValue.matches("^[0-9]+(\\.[0-9]{1,2})?$")){
			showToast(getString(R.string.error_invalid_weight));
    		return false;
    	}else{
    		// A pound label maps to english, so the text goes through convertWeight from english
    		// to metric before it is stored; any other label stores it as entered.
    		if ("english".equals(getWeightUnitSystem(unitsArray[spinnerUnits.getSelectedItemPosition()]))){
    			ConfigurationManager.weight.set(UnitFormatter.convertWeight("english", "metric", editWeight.getText().toString().trim()));
    		}else{
    			ConfigurationManager.weight.set(weightValue);
    		}
    		Debug.debugWrite("RA:: weight = " + ConfigurationManager.weight + " " + unitsArray[spinnerUnits.getSelectedItemPosition()]);
    		// The weight is saved locally during validation, before the server has accepted the
    		// registration.
    		ConfigurationManager.showWeightMessage.set(false);
    	}
		return true;
	}
	
	@Override
	protected void updateValues(){
		super.updateValues();
		// The checks and startRegistration read these trimmed copies. The newsletter choice is
		// saved at once, even if validation later fails.
		confirmPassword = confirmPasswordView.getText().toString().trim();
		emailAddress = emailAddressView.getText().toString().trim();
        ConfigurationManager.usernewsLetter.set(newsletterCheckBox.isChecked());
	}
	
	protected void startRegistration(RestAPISuccessFailureListener listener){
		// Cleared so the handlers act on this request's result even after an earlier attempt was
		// cancelled.
		loginCancelled = false;
        RestAPIMethod registrationAPI = new RegisterUser(listener, username, password, emailAddress);
        registrationAPI.execute(true);
	}
	
	// Event Handler Methods ---------------------------------------------------

    public void doRegistration(View source) {
    	
    	updateValues();
    	
    	// A failed check has already shown its toast, so the method simply stops.
    	if (!checkLoginInput()) return;
    	
        ConfigurationManager.userEmail.set(emailAddress);

		// The keyboard is hidden through the tapped view's window token before the progress dialog
		// covers the form.
		InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(source.getWindowToken(), 0);

    	showProgressDialog(R.string.login, loginCancelListener(), false);
    	startRegistration(registerApiListener);
    }

    public void doSaveWeight(View source) {
    	if (editWeight == null) return;
    	
    	String weightValue = editWeight.getText().toString().trim();
    	// Uses the same format rule as checkWeight: up to two decimals, with a leading digit
    	// required.
    	if (!weightValue.matches("^[0-9]+(\\.[0-9]{1,2})?$")){
			showToast(getString(R.string.error_invalid_weight));
    	}else{
    		if ("english".equals(getWeightUnitSystem(unitsArray[spinnerUnits.getSelectedItemPosition()]))){
    			ConfigurationManager.weight.set(UnitFormatter.convertWeight("english", "metric", editWeight.getText().toString().trim()));
    		}else{
    			ConfigurationManager.weight.set(weightValue);
    		}
    		Debug.debugWrite("RA:: weight = " + ConfigurationManager.weight + " " + unitsArray[spinnerUnits.getSelectedItemPosition()]);
    		ConfigurationManager.showWeightMessage.set(false);
    		
	        showProgressDialog(R.string.update);
	        
			// The handler is created while doSaveWeight runs on the UI thread, so it dismisses the
			// dialog and finishes there. Success and failure take the same path, and a failed
			// update shows no message.
			class WeightUpdateListener implements RestAPISuccessFailureListener {
				Handler weightUpdateHandler = new Handler() {
					public void handleMessage(Message msg) {
						dismissProgressDialog();
						finish();
					}
				};

				public void onRestAPIMethodCallSuccess(final RestAPIMethod api) {
					weightUpdateHandler.sendEmptyMessage(0);
				}

				public void onRestAPIMethodCallFailure(RestAPIMethod api, Exception except) {
					weightUpdateHandler.sendEmptyMessage(0);
				}
			};
			
			WeightUpdateListener update = new WeightUpdateListener();
			RestAPIMethod updateApi = new AccountUpdate(update, null);
			updateApi.execute(true);
    	}
    }
    
    public void doSkip(View source) {
    	finish();
    }
    
    private String getWeightUnitSystem(String unit){
    	return unit.equals(getString(R.string.lbs)) ? "english" : "metric";
    }
    
	protected void setupHandlers(){
		// These handlers are created on the UI thread, so their handleMessage runs there and may
		// touch views and dialogs.
		Handler failedHandler = new Handler() {
			public void handleMessage(Message msg) {
				// A cancelled attempt is ignored, so no toast or dialog appears after the user has
				// backed out.
				if (!loginCancelled){
					dismissProgressDialog();
					// WelvavexException messages are shown as is. Other failures show the string id
					// carried in msg.what.
					if (msg.obj != null && msg.obj instanceof WelvavexException){
						showToast(((Exception)msg.obj).getMessage());
					}else{
						// Here msg.what is the string id set by the listener below, for example
						// R.string.error_login_failed.
						showToast(getString(msg.what));
					}
				}
			}
		};

		Handler successHandler = new Handler() {
			public void handleMessage(Message msg) {
				if (!loginCancelled){
					dismissProgressDialog();
					//Just setup the credentials, and show a success dialog.
		        	getLoginManager().updateCredentials(username, password);

		        	getLoginManager().loginSuccessful();
		        	
		            MessageManager.getInstance().fetchMessagesFromServer(null);
		            
		            showDialog(DIALOG_REGISTRATION_COMPLETED);
				}
			}
		};

		registerApiListener = new RestAPISuccessFailureListener() {
			public void onRestAPIMethodCallFailure(RestAPIMethod api,Exception except) {
				Message msg = new Message();
				// what carries the fallback string id used when the exception is not a
				// WelvavexException; obj carries the exception itself.
				msg.what = R.string.error_login_failed;
				msg.obj = except;
				failedHandler.sendMessage(msg);
			}

			public void onRestAPIMethodCallSuccess(RestAPIMethod api) {
				// The success message carries nothing; successHandler reads username and password
				// from the activity's own fields.
				successHandler.sendEmptyMessage(0);
			}   	
		};
	}

	@Override
	public boolean onSearchRequested() {
		return false;
	}
	
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Only this id is built here; every other id goes to the parent below.
    	if (id == DIALOG_REGISTRATION_COMPLETED){
    		return new AlertDialog.Builder(this)
			.setMessage(getString(R.string.registration_successful))
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					// The result is OK in both branches, so a caller still sees success if the
					// weight step is later left through doSkip, which sets no result.
					setResult(RESULT_OK);
					if (promptForWeight){
						//Make weight visible
						LinearLayout registrationLayout = (LinearLayout)findViewById(R.id.registration);
						registrationLayout.setVisibility(View.GONE);
						
						RelativeLayout weightLayout = (RelativeLayout)findViewById(R.id.weight);
						weightLayout.setVisibility(View.VISIBLE);
					}else{
						finish();
					}
				}
			})
			.create();
    	}
    	
    	// Dialogs for other ids come from the parent and are remembered in progress.
    	progress = super.onCreateDialog(id);
        return progress;
    }
    
}
