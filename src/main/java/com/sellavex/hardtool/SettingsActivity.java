/*
 * Settings screen that mirrors device parameters in list preferences and sends each user change to
 * the device as a background write. It shares the application's DeviceControler and listens to it
 * for settings reports, device errors and write replies. Every device operation goes to an
 * AsyncTaskManager, and its onTaskComplete callback picks between an error dialog and the success
 * path. Settings that arrive from the device go into both the list widgets and the default shared
 * preferences. User edits, the save and defaults buttons, and firmware upload each start a new
 * task, and any device error or failed task closes the connection and returns the user to
 * MainActivity.
 */
package com.sellavex.hardtool;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import java.io.File;

import su.bukin.spploader.R;

public class SettingsActivity extends PreferenceActivity implements
	AsyncTaskManager.OnTaskCompleteListener,
	View.OnClickListener,
	DeviceControler.DeviceControlerWriteListener,
	DeviceControler.DeviceControlerListener,
	DeviceControler.DeviceControlerSettingsListener,
	Preference.OnPreferenceChangeListener,
	Preference.OnPreferenceClickListener
{
	static final String TAG = "SettingsActivity";
	/**
	 * Parameter address written by the save button. The key pref_param_17 parses to the same
	 * address, so the list preference writes here too.
	 */
	static final byte SAVE_PARAM = 17;
	/**
	 * Parameter address written by the defaults button. The key pref_param_18 parses to this same
	 * address.
	 */
	static final byte DEFAULTS_PARAM = 18;
	/**
	 * Value sent with both the SAVE_PARAM and the DEFAULTS_PARAM writes.
	 */
	static final byte DEFAULT_STATE = 1;
	
	public static final String KEY_PREF_DISABLE_SLEEP = "pref_param_disable_sleep_mode";
	
	private Button mSaveButton;
	private Button mDefaultsButton;
	private Button mUpdateFirmwareButton;
	
	private AsyncTaskManager mAsyncTaskManager;
	
	private DeviceControler mDeviceControler;
	private ConnectedThread.WriteResponse mWriteResponse;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		setContentView(R.layout.activity_settings);
		
	    // The controller comes from the application object, so the same connection survives
	    // recreation of this activity and is passed to every task started here.
	    mDeviceControler = (((DeviceApplication) getApplication()).getDeviceControler());
	    mDeviceControler.setDeviceControlSettingsListener(this);
	    mDeviceControler.setDeviceControlListener(this);
	    mDeviceControler.setDeviceControlWriteListener(this);
	    
	    // handleRetainedTask reattaches a task that was still running when the previous instance
	    // was destroyed for a configuration change. It uses the object returned by
	    // onRetainNonConfigurationInstance.
	    mAsyncTaskManager = new AsyncTaskManager(this, this);
	    mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
	    
	    ListPreference myPref = (ListPreference) findPreference("pref_param_0");
	    myPref.setOnPreferenceChangeListener(this);
	    
	    // Parameter 0 choices depend on the device firmware version
	    switch (mDeviceControler.getVersion())
	    {
	    	case 20:
			    myPref.setEntries(R.array.parameter_0_array_v20);
			    myPref.setEntryValues(R.array.parameter_0_values_v20);
	    		break;
	    	case 21:
			    myPref.setEntries(R.array.parameter_0_array_v21);
			    myPref.setEntryValues(R.array.parameter_0_values_v21);
	    		break;
	    	case 22:
	    		myPref.setEntries(R.array.parameter_0_array_v22);
	    		myPref.setEntryValues(R.array.parameter_0_values_v22);
	    		break;
	    	// Version 1 reuses the version 20 choices, and any other version keeps the entries
	    	// defined in the preferences resource.
	    	case 1:
			    myPref.setEntries(R.array.parameter_0_array_v20);
			    myPref.setEntryValues(R.array.parameter_0_values_v20);
	    		break;
	    	default:
	    		break;
	    }
	    
	    // Parameters 1 to 8, plus 17 and 18, report changes to onPreferenceChange, which takes the
	    // device address from the third underscore-separated part of the key.
	    findPreference("pref_param_1").setOnPreferenceChangeListener(this);
	    findPreference("pref_param_2").setOnPreferenceChangeListener(this);
	    findPreference("pref_param_3").setOnPreferenceChangeListener(this);
	    findPreference("pref_param_4").setOnPreferenceChangeListener(this);
	    findPreference("pref_param_5").setOnPreferenceChangeListener(this);
	    findPreference("pref_param_6").setOnPreferenceChangeListener(this);
	    findPreference("pref_param_7").setOnPreferenceChangeListener(this);
	    findPreference("pref_param_8").setOnPreferenceChangeListener(this);
	    findPreference("pref_param_17").setOnPreferenceChangeListener(this);
	    findPreference("pref_param_18").setOnPreferenceChangeListener(this);
	    
	    mSaveButton = findViewById(R.id.saveButton);
	    mSaveButton.setOnClickListener(this);
	    
	    mDefaultsButton = findViewById(R.id.defaultButton);
	    mDefaultsButton.setOnClickListener(this);
	    
	    mUpdateFirmwareButton = findViewById(R.id.firmwareButton);
	    mUpdateFirmwareButton.setOnClickListener(this);
	    
	    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    Intent intent = getIntent();
	    // Callers can open this screen straight into the firmware confirmation by passing
	    // updateFirmware=true. The file and bank checks in updateFirmware still apply.
	    boolean updateFirmware = intent.getBooleanExtra("updateFirmware", false);
	    if (updateFirmware)
	    {
	    	updateFirmware();
	    }
	}
	
	/**
	 * Linear search of a preference's entry values using equals on each entry, so the value must
	 * match an entry exactly, including case and spacing.
	 */
	boolean hasValue(String value, CharSequence[] values)
	{
		for (CharSequence v : values)
		{
			if (v.equals(value))
			{
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Selects the value in the list only if it is one of the list's entry values. An unknown value
	 * leaves the widget unchanged and returns false, so the caller does not store it.
	 */
	private boolean updateElementValue(String key, String value)
	{
		ListPreference myPref = (ListPreference) findPreference(key);
	    if (hasValue(value, myPref.getEntryValues()))
	    {
	    	myPref.setValue(value);
	    	return true;
	    }
	    Log.e(TAG, ">> pref " + key + "(" + value + ") is not correct!!!");
	    return false;
	}
	
	/**
	 * Receives a settings report from the device and compares parameters 0 to 8 with the stored
	 * strings, where a missing key counts as "0". Only values that differ and that the list
	 * accepts are written. For example, a device value of 5 for parameter 3 against a stored "2"
	 * selects and stores "5", while a 9 that the list lacks is logged and skipped.
	 */
	@Override
	public void OnSettingsUpdate(ConnectedThread.SettingsResponse settingsResponse)
	{
		Log.i(TAG, ">> Got actual settings");
		
	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
	    SharedPreferences.Editor sharedPrefEditor = sharedPref.edit();
	    
		for (int i = 0; i < 9; i++)
		{
			String value;
			// Each parameter has its own try, so an exception for one index skips only that index
			// and the loop goes on.
			try {
				Log.i(TAG, ">> Aactual settings "+sharedPref.getString("pref_param_" + i, "0"));
				value = String.valueOf(settingsResponse.getParam(i));
				if (!sharedPref.getString("pref_param_" + i, "0").equals(value))
				{					
					Log.i(TAG, ">> Updated param " + i + " from device " + settingsResponse.getParam(i) + " in phone to " + value);
					if (updateElementValue("pref_param_" + i, value))
					{
						sharedPrefEditor.putString("pref_param_" + i, value);
					}
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		
		// commit writes all queued changes at once and synchronously, after every parameter has
		// been compared.
		sharedPrefEditor.commit();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
	    // This makes the screen the settings and control listener again after another activity.
	    // The write listener is not set here because each task constructor installs itself as the
	    // write listener.
	    mDeviceControler.setDeviceControlSettingsListener(this);
	    mDeviceControler.setDeviceControlListener(this);
		// SETTINGS is the state this class restores after each task. IDLE is used on errors and
		// before firmware upload.
		mDeviceControler.setState(DeviceControler.SETTINGS);
	}
	
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // The running task is handed to the next instance, which receives it in onCreate.
        return (mAsyncTaskManager.retainTask());
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		String key = preference.getKey();
		String value = (String) newValue;
		Log.i(TAG, ">> Prefeence " + key + " changed to " + value);
		
		// Keys look like "pref_param_<address>"
		String parts[] = key.split("_");
		// For "pref_param_3" the split gives pref, param and 3, so the address is 3. A third part
		// that is not a number in byte range throws NumberFormatException.
		byte paramAddr = Byte.parseByte(parts[2]);
		
		mAsyncTaskManager.setTitle("Uploading parameter...");
		// Byte.valueOf parses the new value, so list values must be decimal numbers from -128 to
		// 127. Anything else throws before the task is created.
		mAsyncTaskManager.setupTask(new UpdateParameter(this.getResources(), mDeviceControler, paramAddr, Byte.valueOf(value)));
		
		// Returning true puts the new value in the list at once, before the device confirms it. A
		// failed write is handled later in onTaskComplete by dropping the connection.
		return true;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		Log.i(TAG, ">> Prefeence " + preference.getKey());
		
		return true;
	}

	@Override
	public void OnWriteResponse(ConnectedThread.WriteResponse writeResponse)
	{
		Log.i(TAG, ">> OnWriteResponse");
		mWriteResponse = writeResponse;
	}

	@Override
	public void OnDeviceError(String message)
	{
		// The state goes to IDLE and the connection closes before the dialog appears, so nothing
		// more is sent while the message is shown.
		mDeviceControler.setState(DeviceControler.IDLE);
		mDeviceControler.close();
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Error!");
	    builder.setMessage("Connection lost! Please reconnect!");
	    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
				// FLAG_ACTIVITY_CLEAR_TOP finishes the activities above an existing MainActivity
				// in the back stack, this one included.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				SettingsActivity.this.startActivity(intent);
			}
		});
	    builder.create().show();
	}

	@Override
	public void OnDeviceConnecting() {}

	@Override
	public void OnDeviceConnected() {}

	@Override
	public void OnDeviceDisconnected() {}
	
	@Override
	public void onClick(View v)
	{
	    // Handles the three buttons registered in onCreate. Each one opens a dialog before any
	    // task can start.
	    switch (v.getId()) {
	        case R.id.defaultButton:
	        	resetFactory();
	            break;
	        case R.id.saveButton:
	        	saveSettings();
	            break;
	        case R.id.firmwareButton:
	        	updateFirmware();
	        	break;
	    }
	}
	
	/**
	 * Asks for confirmation, then writes DEFAULT_STATE (1) to address SAVE_PARAM (17) as an
	 * ordinary parameter task with an indeterminate progress dialog.
	 */
	private void saveSettings()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Info");
	    builder.setMessage("Save settings in device?");
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
				mAsyncTaskManager.setIndeterminate(true, 0);
				mAsyncTaskManager.setTitle("Uploading parameter...");
				mAsyncTaskManager.setupTask(new UpdateParameter(SettingsActivity.this.getResources(), mDeviceControler, SAVE_PARAM, DEFAULT_STATE));
			}
	    });
	    builder.setNegativeButton("No", null);
	    builder.create().show();
	}

	/**
	 * Same flow as saveSettings, but it writes DEFAULT_STATE (1) to address DEFAULTS_PARAM (18).
	 */
	private void resetFactory()
	{
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setTitle("Info");
	    builder.setMessage("Reset factory settings?");
	    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
	    {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				
				mAsyncTaskManager.setIndeterminate(true, 0);
				mAsyncTaskManager.setTitle("Uploading parameter...");
				mAsyncTaskManager.setupTask(new UpdateParameter(SettingsActivity.this.getResources(), mDeviceControler, DEFAULTS_PARAM, DEFAULT_STATE));
			}
	    });
	    builder.setNegativeButton("No", null);
	    builder.create().show();
	}
	
	private void updateFirmware()
	{
		// A null result means no firmware file was found. That case is checked before the bank
		// extra is read.
		final File firmwareFile = FileManager.getFirmwareFile(this);
		
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    if (null == firmwareFile)
	    {
			builder.setTitle("Update error");
			builder.setMessage("Firmware file not found. Please, put your firmware file to firmware folder");
		    builder.setPositiveButton("Close", null);
		    builder.create().show();
	    } else if (!getIntent().getStringExtra(LiveActivity.KEY_CURRENT_BANK).equals("A"))
	    {
			builder.setTitle("Update error");
			builder.setMessage("Uploaded failed. Please select bank A and try again.");
		    builder.setPositiveButton("Close", null);
		    builder.create().show();
	    }
	    else
	    {
		    builder.setTitle("Update");
		    builder.setMessage("Update firmware with file " + firmwareFile.getName() + "?");
		    builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		    {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// IDLE is set before upload. The dialog cannot be dismissed by touching
					// outside, and progress is determinate because the task sets a maximum for
					// each phase.
					mDeviceControler.setState(DeviceControler.IDLE);
					mAsyncTaskManager.setCanceledOnTouchOutside(false);
					mAsyncTaskManager.setIndeterminate(false, 0);
					mAsyncTaskManager.setTitle("Uploading firmware...");
					mAsyncTaskManager.setupTask(new UpdateFirmwareTask(SettingsActivity.this.getResources(), firmwareFile, mDeviceControler));
				}
		    });
		    builder.setNegativeButton("No", null);
		    builder.create().show();
	    }
	}

	/**
	 * SETTINGS is restored first, then dropped to IDLE if the task was cancelled or failed. Any failed
	 * task, even a single parameter write, closes the connection and leads back to MainActivity.
	 * Only a successful firmware upload shows a dialog, and confirming it closes this screen.
	 */
	@Override
	public void onTaskComplete(Task task)
	{
		mDeviceControler.setState(DeviceControler.SETTINGS);
		if (task.isCancelled() || ! task.getResult())
		{
			mDeviceControler.setState(DeviceControler.IDLE);
			mDeviceControler.close();
			
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Error!");
		    builder.setMessage("Connection lost! Please reconnect!");
		    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
		    {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					SettingsActivity.this.startActivity(intent);
				}
			});
		    builder.create().show();
		}
		else
		{
			Log.i(TAG, ">> onTaskComplete " + task.getClass().getName());
			// Comparing the fully qualified name matches exactly UpdateFirmwareTask and not any
			// subclass of it.
			if (task.getClass().getName().equals( "com.sellavex.hardtool.UpdateFirmwareTask"))
			{
			    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			    builder.setTitle("Upload ok!");
			    builder.setMessage("File success uploaded!");
			    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
			    {
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});
			    builder.create().show();
			}
			
		}
	}
}
