/*
 * Live status screen for the connected device, driven by the application-wide DeviceControler. On
 * create and on every resume it registers itself for the controller's callbacks and sets LIVE.
 * Each StateResponse passed to OnStateUpdate refreshes the battery and signal bars and the serial,
 * version, text, bank, resp, file and gain labels, and remembers the bank. Four buttons send
 * trigger commands. The menu can close the controller and exit, open settings with the current
 * bank, or open ExchangeActivity. A version value of 1 brings up a firmware update offer once per
 * activity instance, and a value of 21 or 22 shows the laser icon.
 */
package com.sellavex.hardtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import su.bukin.spploader.R;

public class LiveActivity extends Activity implements DeviceControler.DeviceControlerStateListener,View.OnClickListener, DeviceControler.DeviceControlerListener {

    final static String TAG = "LiveActivity";
    /**
     * Extra key carrying the last received bank to SettingsActivity, from both the menu and the
     * update dialog.
     */
    final public static String KEY_CURRENT_BANK = "key_current_bank";
	private ProgressBar mBatteryProgressBar;
	private ProgressBar mSignalProgressBar;
	private TextView mSerialTextView; 
	private TextView mTextView;
	private ImageView mLaserPickIcon;
	
	private Button mBankButton;
	private Button mGainButton;
	private Button mFileButton;
	private Button mRespButton;
    private DeviceControler mDeviceControler;
	private TextView mBankTextView;
	private TextView mRespTextView;
	private TextView mGainTextView;
	private TextView mFileTextView;
	// для исключения многократного предложения
	private boolean mUpdateOffered;
	/**
	 * Stays "" until the first OnStateUpdate, so settings opened before any update receive an
	 * empty bank.
	 */
	private String mCurrentBank;
	
	public LiveActivity() {
		super();
		// Ensures the update offer is shown at most once per activity instance, however many state
		// updates report version 1.
		mUpdateOffered = false;
		mCurrentBank= "";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_livescreen);
        // Use deviceControler from global application context, so it can be controlled from any activity
        mDeviceControler = ((DeviceApplication) getApplication()).getDeviceControler();
		// Repeated in onResume, so this screen takes back the shared controller's callbacks and
		// LIVE state after another screen was in front.
		mDeviceControler.setDeviceControlStateListener(this);
		mDeviceControler.setDeviceControlListener(this);
		mDeviceControler.setState(DeviceControler.LIVE);
		
		mBankButton = findViewById(R.id.bankUpButton);
		mBankButton.setOnClickListener(this);
		mGainButton = findViewById(R.id.gainUpButton);
		mGainButton.setOnClickListener(this);
		mFileButton = findViewById(R.id.fileUpButton);
		mFileButton.setOnClickListener(this);
		mRespButton = findViewById(R.id.respUpButton);
		mRespButton.setOnClickListener(this);
		
		mBatteryProgressBar = findViewById(R.id.batteryProgressBar);
		mSignalProgressBar = findViewById(R.id.signalProgressBar);
		mSerialTextView = findViewById(R.id.foundTextView);
		mTextView = findViewById(R.id.textTextView);
		mLaserPickIcon = findViewById(R.id.imageLaserPick);
		
		mBankTextView = findViewById(R.id.bankTextView);
		mRespTextView = findViewById(R.id.respTextView);
		mGainTextView = findViewById(R.id.gainTextView);
		mFileTextView = findViewById(R.id.fileTextView);
		
		checkParameters();
	}

	private void checkParameters(){
	   	//проверяем настройки о спящем режиме при запуске 
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference defaults to true when it was never saved, so the screen stays on unless
		// the user turned it off.
		boolean disableSleep = pref.getBoolean(SettingsActivity.KEY_PREF_DISABLE_SLEEP, true);
		if (disableSleep){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
		}
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		mDeviceControler.setDeviceControlStateListener(this);
		mDeviceControler.setDeviceControlListener(this);
		mDeviceControler.setState(DeviceControler.LIVE);
		checkParameters();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.live_menu, menu);
		// Returning true makes the inflated menu show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		final int id = item.getItemId();
		if (id == R.id.action_live_exit) {
			// The shared controller is closed before finishing, so leaving through this item ends
			// the session the same way as the back key.
			mDeviceControler.close();
			finish();
			return true;
		}
		if (id == R.id.action_settings) {
			showSettingsActivity();
			return true;
		}
		if (id == R.id.action_live_exchange) {
			showExchangeActivity();
			return true;
		}
		// Ids not handled here go to the default handling.
		return super.onOptionsItemSelected(item);
	}
    private void showExchangeActivity() {
    	Intent actIntent = new Intent(this, ExchangeActivity.class);
		startActivity(actIntent);    	
    }

    private void showSettingsActivity(){
    	Intent actIntent = new Intent(this, SettingsActivity.class);
    	// The settings screen receives the bank from the most recent state update.
    	actIntent.putExtra(KEY_CURRENT_BANK, mCurrentBank);
		startActivity(actIntent);
    }
    
	@Override
	public void OnStateUpdate(ConnectedThread.StateResponse state) {
		mBatteryProgressBar.setProgress(state.getBatteryLevel());
		mSignalProgressBar.setProgress(state.getSignalLevel());
		// Shows the serial number, then " V." and the version number.
		mSerialTextView.setText(getResources().getString(R.string.found_label)+" "+state.getSerialNumber()+" V."+state.getVersion());
		mTextView.setText(state.getText());
		mBankTextView.setText(getResources().getString(R.string.bank_label)+" "+state.getBank());
		// Resp, file and gain are shown one higher than received: a value of 0 is shown as "1".
		mRespTextView.setText(getResources().getString(R.string.resp_label)+" "+String.valueOf(state.getResp()+1));
		mFileTextView.setText(getResources().getString(R.string.file_label)+" "+String.valueOf(state.getFileNumber()+1));
		mGainTextView.setText(getResources().getString(R.string.gain_label)+" "+String.valueOf(state.getGain()+1));
		mCurrentBank = state.getBank();
		
		// The version selects extra behaviour. The laser icon is only ever made visible here and
		// is not hidden again.
		switch (state.getVersion()){
		case 1:
			if (mUpdateOffered == false){
				mUpdateOffered = true;
				showUpdateDialog();
			}
			break;
		case 21:
		case 22:
			mLaserPickIcon.setVisibility(View.VISIBLE);
			break;
		default:
			
			break;
		}
		
	}
	
	private void showUpdateDialog(){
         AlertDialog.Builder buildImportMessage = new AlertDialog.Builder(this);
         buildImportMessage.setTitle("New Firmware");
         buildImportMessage.setMessage(getResources().getString(R.string.update_offer));
         buildImportMessage.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
             public void onClick(DialogInterface dlg, int which) {
            	 if (which == DialogInterface.BUTTON_POSITIVE){
            		 Intent actIntent = new Intent(LiveActivity.this, SettingsActivity.class);
            		 // Opens settings with the "updateFirmware" flag set, along with the current
            		 // bank.
            		 actIntent.putExtra("updateFirmware", true);     		 
            		 actIntent.putExtra(KEY_CURRENT_BANK, mCurrentBank);
            		 startActivity(actIntent);
            	 }
             }
         });
         buildImportMessage.setNegativeButton("No",null);
         // Not cancelable, so back or an outside touch does not close the dialog; the user must
         // choose Yes or No.
         buildImportMessage.setCancelable(false);
         AlertDialog alert = buildImportMessage.create();
         alert.show();
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.bankUpButton) {
			// Each button sends its own trigger command through the shared controller.
			mDeviceControler.sendTrig(ConnectedThread.TRIGB_COMMAND);
		} else if (id == R.id.fileUpButton) {
			mDeviceControler.sendTrig(ConnectedThread.TRIGF_COMMAND);
		} else if (id == R.id.gainUpButton) {
			mDeviceControler.sendTrig(ConnectedThread.TRIGG_COMMAND);
		} else if (id == R.id.respUpButton) {
			mDeviceControler.sendTrig(ConnectedThread.TRIGR_COMMAND);
		}
	}

    @Override
    public void onBackPressed() {    	
    	// close is only called while the controller reports itself active, then the normal back
    	// handling runs.
    	if (mDeviceControler.isActive()){
    		mDeviceControler.close();	
    	}
    	super.onBackPressed();
    }

	@Override
	public void OnDeviceError(String s) {
		// Pressing "Ok" starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes the
		// activities above it in the task. The message text is fixed and does not use s.
		AlertDialog.Builder buildImportMessage = new AlertDialog.Builder(this);
        buildImportMessage.setTitle("Error!");
        buildImportMessage.setMessage("Connection lost! Please reconnect!");
        buildImportMessage.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                Intent i = new Intent(LiveActivity.this,MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        AlertDialog alert = buildImportMessage.create();
        alert.show();		
	}

	/**
	 * Connection state changes are ignored here; the screen reacts only to state updates and
	 * errors.
	 */
	@Override
	public void OnDeviceConnected() {
		
	}

	@Override
	public void OnDeviceConnecting() {
		
	}

	@Override
	public void OnDeviceDisconnected() {
		
	}
}
