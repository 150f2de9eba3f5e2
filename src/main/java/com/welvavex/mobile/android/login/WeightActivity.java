/*
 * Lets the user pick a unit system and enter a weight, saves both in ConfigurationManager and, for
 * a logged-in user, sends an AccountUpdate while a cancelable progress dialog shows. The API
 * listener built in onCreate posts to two handlers. Those handlers act on the static current
 * screen rather than on the instance that made them, so a result that arrives after the screen is
 * recreated still reaches the live instance. onDestroy clears that reference, and after that late
 * results are dropped.
 */
package com.welvavex.mobile.android.login;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.welvavex.mobile.android.R;
import com.welvavex.mobile.android.WelvavexBaseActivity;
import com.welvavex.mobile.config.ConfigurationManager;
import com.welvavex.mobile.debug.Debug;
import com.welvavex.mobile.network.restapi.RestAPIMethod;
import com.welvavex.mobile.network.restapi.RestAPISuccessFailureListener;
import com.welvavex.outdoors.gpsapp.restapi.AccountUpdate;
import com.welvavex.outdoors.gpsapp.util.UnitFormatter;

public class WeightActivity extends WelvavexBaseActivity {
    
	//Dialog ID for the update progress dialog
	private static final int DIALOG_UPDATE_PROGRESS = 1;
	
	//Unit names shown in the spinner
	private String[] unitsArray;
	
	// Variables for setup
	private Spinner unitsSpinner;
	private EditText weightEditText;
	
	//Listener to respond to connection events
	private RestAPISuccessFailureListener updateApiListener;	
	
	//The live screen; a request started before a rotation reports to it
	private static WeightActivity current;
	
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.weight);
        // Set before the listeners are built, so handlers made by this or an earlier instance
        // reach this screen.
        current = this;
        
        //Setting up the units array object and spinner object.
        unitsArray = getResources().getStringArray(R.array.units);
        unitsSpinner = (Spinner) findViewById(R.id.unitsSpinner);
        //Setting up the Array Spinner
        ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, unitsArray);
        spinAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        unitsSpinner.setAdapter(spinAdapter);
        unitsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}});
        
        //Getting the edit box for the weight
        weightEditText = (EditText)findViewById(R.id.edit_weight);
        
        //Handler for a failed update
		Handler errorHandler = new Handler() {
            @Override
			public void handleMessage(Message msg) {
               // No live screen means it was destroyed, so the result is dropped.
               if (current == null) return;
               try{
                  // dismissDialog throws IllegalArgumentException when that instance never showed
                  // the dialog. The catch stops the handler from crashing, but the toast is then
                  // skipped because it sits in the same try.
                  current.dismissDialog(DIALOG_UPDATE_PROGRESS);
                  Toast.makeText(current, R.string.error_updating_weight, Toast.LENGTH_SHORT).show();
               }catch(IllegalArgumentException e){}
            }
		};

		//Handler for a successful update
		Handler successHandler = new Handler() {
            @Override
			public void handleMessage(Message msg) {
               if (current == null) return;
               try{
                  current.dismissDialog(DIALOG_UPDATE_PROGRESS);
               }catch(IllegalArgumentException e){}
               // finish is outside the try, so the screen closes even when there was no dialog to
               // dismiss.
               current.finish();
            }
		};

		//Restful interface successs and failure listener.
		updateApiListener = new RestAPISuccessFailureListener(){
			public void onRestAPIMethodCallSuccess(final RestAPIMethod api) {
				successHandler.sendEmptyMessage(0);
			}

			public void onRestAPIMethodCallFailure(final RestAPIMethod api, final Exception e) {
				errorHandler.sendEmptyMessage(0);
			}
		};
    }

    @Override
    protected void onDestroy() {
        // Only the instance still held in current clears it, so a newer screen keeps its
        // reference.
        if (current == this) current = null;
        super.onDestroy();
    }

    //Stores the weight and unit system, then updates the account if logged in
    public void doUpdate(View aView){
    	Debug.debugWrite("doUpdate: selected Pos= " + unitsSpinner.getSelectedItemPosition());
    	Debug.debugWrite("doUpdate: selected unitsArray()= " + unitsArray[unitsSpinner.getSelectedItemPosition()]);
    	Debug.debugWrite("doUpdate: selected settting unitSystem to = " + getGeodeticUnitsSystem(unitsArray[unitsSpinner.getSelectedItemPosition()]));
    	//Set the units system to the last selection
    	ConfigurationManager.unitSystem.set(getGeodeticUnitsSystem(unitsArray[unitsSpinner.getSelectedItemPosition()]));

    	//Grab value from the edittext
    	String weightValue = weightEditText.getText().toString();
    	
    	//Check the units
    	if (ConfigurationManager.unitSystem.get().equals("english")){
    		// With english units the text is converted from english to metric before storing.
    		// Metric, or an unmatched label that maps to "", stores the text as typed and
    		// untrimmed.
    		ConfigurationManager.weight.set(UnitFormatter.convertWeight("english", "metric", weightValue));
    	}else{
    		ConfigurationManager.weight.set(weightValue);
    	}
    	
    	// The weight-message flag is cleared whether or not an account update follows.
    	ConfigurationManager.showWeightMessage.set(false);
    	
    	// A logged-out user gets only the local save, and the screen closes at once.
    	if (getLoginManager().isUserLoggedIn()){
           showDialog(DIALOG_UPDATE_PROGRESS);
           // The update is sent with the stored user email, and its result comes back through
           // updateApiListener.
           AccountUpdate accountUpdate = new AccountUpdate(updateApiListener, ConfigurationManager.userEmail.get());
           accountUpdate.execute(true);
    	}else{
    		finish();
    	}
    }
    
    public String getGeodeticUnitsSystem(String unit){
    	// Compares the spinner label with localized strings: the english label gives "english",
    	// the metric label gives "metric" and anything else gives an empty string.
    	if (unit.equals(getString(R.string.english))){
    		return "english";
    	}else if (unit.equals(getString(R.string.metric))){
    		return "metric";
    	}
    	return "";
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_UPDATE_PROGRESS){
        	ProgressDialog dialog = new ProgressDialog(this, R.style.DefaultProgressDialogTheme);
            dialog.setTitle(R.string.updating);
            dialog.setIndeterminate(true);
            // Cancelling closes the screen with RESULT_CANCELED while the update keeps running;
            // once onDestroy clears current, the handlers drop its late result.
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
               public void onCancel(DialogInterface dialog) {
            	   setResult(RESULT_CANCELED);
                  finish();
               }
            });
            return dialog;
        }
        return super.onCreateDialog(id);
    }
}
