/*
 * Lists the files in the app's cache folder and lets the user delete one, show its header text, or
 * upload it to the connected device. On create it first moves new files from Downloads into the
 * cache, then builds the list, and keeps the three action buttons disabled until a row is clicked.
 * Uploads run as an UploadFileTask through AsyncTaskManager, which is handed back after a
 * configuration change. The screen uses the application-wide DeviceControler, registers itself for
 * its callbacks, and sets it to IDLE on every resume. Upload results and connection errors are
 * shown in dialogs that either close this screen or return to MainActivity.
 */
package com.sellavex.hardtool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import java.util.List;
import java.util.Map;

import su.bukin.spploader.R;

public class ExchangeActivity extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener, AsyncTaskManager.OnTaskCompleteListener, DeviceControler.DeviceControlerListener {

    final static String TAG = "ExchangeActivity";
    private DeviceControler mDeviceControler;
    private ListView mFilesListView;
    private Button mDeleteButton;
    private Button mInfoButton;
    private Button mUploadButton;
    private AsyncTaskManager mAsyncTaskManager;

    // ListView directory navigation
    ListAdapter mDirectoryList;
    /**
     * Backing list of the adapter, one map per file with the FILENAME_MAP_KEY and FILEINFO_MAP_KEY
     * entries. Rows are removed from this list and the adapter is then notified, so the list and
     * the adapter stay in step.
     */
    private List<Map<String, String>> mFilenames;
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// The device controller is shared across the application. LiveActivity sets LIVE in its
    	// own onResume, so this screen sets it back to IDLE each time it returns to the front.
    	mDeviceControler.setState(DeviceControler.IDLE);
    	// Runs on every return to the front, so a change to the keep-screen-on preference made on
    	// another screen takes effect here.
    	checkParameters();
    }    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_exchange);
        // Use deviceControler from global application context, so it can be controlled from any activity
        mDeviceControler = ((DeviceApplication) getApplication()).getDeviceControler();
        // OnDeviceError and the other device callbacks further down reach this screen through this
        // registration.
        mDeviceControler.setDeviceControlListener(this);
        // picks up a task retained across a configuration change
        mAsyncTaskManager = new AsyncTaskManager(this, this);
        // The manager must exist before this call. getLastNonConfigurationInstance returns what
        // onRetainNonConfigurationInstance returned before the activity was recreated, or null on
        // a first launch, so an upload that was running is picked up again.
        mAsyncTaskManager.handleRetainedTask(getLastNonConfigurationInstance());
        // move new files from Downloads into the cache folder
        FileManager.searchForNewCacheFiles(this);
        // sets the adapter that provides the data for the list.
        mFilenames = FileManager.getFileNamesFoListView(this);
        
        // The search for new files runs before the listing, so files just moved from Downloads
        // already appear in mFilenames.
        mFilesListView = findViewById(R.id.fileListView);
        // Each row shows the file name in text1 and the header line read by getFileNameFromHeader
        // in text2.
        mDirectoryList = new FilesSimpleAdapter(this, mFilenames, R.layout.file_list_tem,new String[] { FileManager.FILENAME_MAP_KEY, FileManager.FILEINFO_MAP_KEY }, new int[] { android.R.id.text1, android.R.id.text2 });
        mFilesListView.setAdapter(mDirectoryList);
        // Single choice makes getCheckedItemPosition return the one picked row, which
        // getSelectedFilename reads.
        mFilesListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        mFilesListView.setOnItemClickListener(this);
        
        mDeleteButton = findViewById(R.id.deleteButton);
        mDeleteButton.setOnClickListener(this);
        mInfoButton = findViewById(R.id.infoButton);
        mInfoButton.setOnClickListener(this);
        mUploadButton = findViewById(R.id.uploadButton);
        mUploadButton.setOnClickListener(this);	

        // The buttons stay off until onItemClick, so delete, info and upload are only reached from
        // the buttons once a row is checked.
        mDeleteButton.setEnabled(false);
        mInfoButton.setEnabled(false);
        mUploadButton.setEnabled(false);

        // nothing to upload: tell the user where to put the files
		if (mFilenames.size() == 0) {
            // Shown only when the cache folder has no entries, and "Back" closes the screen
            // because there is nothing to pick.
            AlertDialog.Builder buildImportMessage = new AlertDialog.Builder(this);
            buildImportMessage.setTitle("Info");
            // getFullFolder also creates the folder, so the path shown to the user exists.
            buildImportMessage.setMessage("For uploading files to device you need put your file to "+FileManager.getFullFolder(FileManager.FILES_FOLDER,this));
            buildImportMessage.setPositiveButton("Back", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                   finish();
                }
            });
            AlertDialog alert = buildImportMessage.create();
            alert.show();
		}
 		
        checkParameters();
    }
    
	/**
	 * The preference defaults to true when it was never saved, so the screen stays on unless the
	 * user turned it off.
	 */
	private void checkParameters(){
	   	//проверяем настройки о спящем режиме при запуске 
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean disableSleep = pref.getBoolean(SettingsActivity.KEY_PREF_DISABLE_SLEEP, true);
		if (disableSleep){
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);			
		}
	}   
    
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Whatever is returned here comes back through getLastNonConfigurationInstance in the next
        // onCreate.
        return mAsyncTaskManager.retainTask();
    }

    /**
     * Nothing is deleted until the user presses "Yes", and "No" has a null listener, so it only
     * closes the dialog.
     */
    public void deleteSelectedFile(View view){
    	Log.i(TAG, ">> Delete file");
    	final String filename = getSelectedFilename();
        AlertDialog.Builder buildImportMessage = new AlertDialog.Builder(this);
        buildImportMessage.setTitle("Delete file");
        buildImportMessage.setMessage("Do you want to delete file "+filename+"?");
        buildImportMessage.setPositiveButton("Yes",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
            	// The row map is fetched before the file is deleted so that the same map can then
            	// be removed from mFilenames. The file name is read again at click time, from the
            	// row that is checked when "Yes" is pressed.
            	Map<String, String> selectedFilename = mFilenames.get(mFilesListView.getCheckedItemPosition());
            	FileManager.deleteFile(getSelectedFilename(),getBaseContext());
    			mFilenames.remove(selectedFilename);
    			FilesSimpleAdapter adapter = (FilesSimpleAdapter) mFilesListView.getAdapter();
    			// No row is picked any more: the highlight goes and the buttons wait for the next pick.
    			adapter.selectItem(-1);
    			mDeleteButton.setEnabled(false);
    			mInfoButton.setEnabled(false);
    			mUploadButton.setEnabled(false);
    			// notify for changes
    			adapter.notifyDataSetChanged();
            }
        });
        buildImportMessage.setNegativeButton("No",null);
        AlertDialog alert = buildImportMessage.create();
        alert.show();
    }

    /**
     * Reads the name from the checked row's map and returns an empty string when that map is null.
     */
    private String getSelectedFilename(){
    	Map<String, String> map = mFilenames.get(mFilesListView.getCheckedItemPosition());
    	if (map != null)
        	return map.get(FileManager.FILENAME_MAP_KEY);
    	else
    		return "";
    }
    
    public void infoSelectedFile(View view){
    	Log.i(TAG, ">> Info file");
    	showInfoDialog();
    }

    /**
     * The File points into the cache folder under the selected name. The task gets the shared
     * controller. The manager was built with this activity, which implements
     * OnTaskCompleteListener, so the outcome arrives in onTaskComplete.
     */
    public void uploadSelectedFile(View view){
    	Log.i(TAG, ">> Upload file");
    	mAsyncTaskManager.setTitle("Uploading file...");
        mAsyncTaskManager.setIndeterminate(false, 0);
        mAsyncTaskManager.setupTask(new UploadFileTask(getResources(),FileManager.getFile(getSelectedFilename(),this),mDeviceControler));
    }

	@Override
	public void onClick(View v) {
		// All three buttons share this listener and are told apart by view id.
		final int id = v.getId();
		if (id == R.id.deleteButton) {
			deleteSelectedFile(v);
		} else if (id == R.id.infoButton) {
			infoSelectedFile(v);
		} else if (id == R.id.uploadButton) {
			uploadSelectedFile(v);
		}
	}

	// shows the header info of the selected file
	private void showInfoDialog(){
		// The title is the file name, and the message is the header text from HEADER_OFFSET up to
		// '~', or "Unknown header" when it can't be read.
		AlertDialog alertDialog = new AlertDialog.Builder(this).create();
		String filename = getSelectedFilename();
        alertDialog.setTitle(filename);
        alertDialog.setMessage(FileManager.getFullInfoFromHeader(filename,this));
        alertDialog.show();
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
		// The adapter records the picked position for its highlight. invalidateViews then makes
		// every visible row redraw, so the old highlight goes and the new one shows.
		FilesSimpleAdapter fadapter = (FilesSimpleAdapter)mFilesListView.getAdapter();
		fadapter.selectItem(position);
		mDeleteButton.setEnabled(true);
		mInfoButton.setEnabled(true);
		mUploadButton.setEnabled(true);
		view.setSelected(true);
		ListView lvw = (ListView)parent;
		lvw.invalidateViews();
	}

	@Override
	public void onTaskComplete(Task task) {
		// A cancelled task and a task whose result is false both count as a failure. "Ok" then
		// starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP, which closes the activities above it
		// in the task. On success, "Ok" only finishes this screen.
		if ((task.isCancelled() == true) || (task.getResult()==false)) {
			AlertDialog.Builder buildImportMessage = new AlertDialog.Builder(this);
            buildImportMessage.setTitle("Upload error!");
            buildImportMessage.setMessage("File uploading error! Please reconnect!");
            buildImportMessage.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    Intent i = new Intent(ExchangeActivity.this,MainActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                }
            });
            AlertDialog alert = buildImportMessage.create();
            alert.show();		
		}
		else{
			AlertDialog.Builder buildImportMessage = new AlertDialog.Builder(this);
            buildImportMessage.setTitle("Upload ok!");
            buildImportMessage.setMessage("File success uploaded!");
            buildImportMessage.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dlg, int which) {
                    finish();
                }
            });
            AlertDialog alert = buildImportMessage.create();
            alert.show();		
		}
	}

	@Override
	public void OnDeviceError(String s) {
		// Connection errors lead back to MainActivity in the same way as a failed upload. The
		// message text is fixed and does not use s.
		AlertDialog.Builder buildImportMessage = new AlertDialog.Builder(this);
        buildImportMessage.setTitle("Error!");
        buildImportMessage.setMessage("Connection error! Please reconnect!");
        buildImportMessage.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dlg, int which) {
                Intent i = new Intent(ExchangeActivity.this,MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
            }
        });
        AlertDialog alert = buildImportMessage.create();
        alert.show();		
	}	

	/**
	 * Connection state changes are ignored on this screen; only errors are acted on.
	 */
	@Override
	public void OnDeviceDisconnected() {
		
	}

	@Override
	public void OnDeviceConnected() {
		
	}

	@Override
	public void OnDeviceConnecting() {
		
	}
	
	
}
