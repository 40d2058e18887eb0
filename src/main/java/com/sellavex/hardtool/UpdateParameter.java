/*
 * Background task that writes one byte value to one device parameter address and reports whether
 * the device confirmed it. The constructor registers the task as the controller's write listener,
 * so replies arrive in OnWriteResponse and doInBackground polls them through a volatile field.
 */
package com.sellavex.hardtool;

import android.content.res.Resources;
import android.util.Log;

public class UpdateParameter extends Task implements DeviceControler.DeviceControlerWriteListener
{
	static final String TAG = "UpdateParameter";
	
	private DeviceControler mDeviceControler;
	private volatile ConnectedThread.WriteResponse mWriteResponse;
	/**
	 * Device address, for example 3 for pref_param_3 or 17 for the save command.
	 */
	private byte mKey;
	private byte mValue;

	public UpdateParameter(Resources resources, DeviceControler deviceControler, byte key, byte value)
	{
		super(resources);
		mDeviceControler = deviceControler;
		mDeviceControler.setDeviceControlWriteListener(this);
		mKey = key;
		mValue = value;
	}
	
	/**
	 * Sets IDLE while writing and restores SETTINGS on every return. Up to 10 attempts are made, each
	 * waiting up to 140 ms (7 × 20) for a reply. Only code 0x59 counts as success, and an
	 * interrupt stops the retries.
	 */
	private boolean writeParam(byte addr, byte value)
	{
		long w = 0;
		
		mDeviceControler.setState(DeviceControler.IDLE);
		
		for (int i = 0; i < 10; ++i)
		{
			try {
				w = 0;
				// Cleared before each send so that a reply to an earlier attempt is not taken as
				// the reply to this one.
				mWriteResponse = null;

				mDeviceControler.setParam(addr, value);
				
				while (mWriteResponse == null && w < 7*20)
				{
					Thread.sleep(20);
					w += 20;
				}
				
				if (mWriteResponse == null)
				{
					Log.e(TAG, "!! >> Param command timeout !!");
				} else if (mWriteResponse.getCode() == 0x59)
				{
					Log.i(TAG, "!! >> Param " + addr + " success " + value + " !!");
					mDeviceControler.setState(DeviceControler.SETTINGS);
					return true;
				} else
				{
					Log.e(TAG, "!! >> Param command has wrong response !!");
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
		}
		
		mDeviceControler.setState(DeviceControler.SETTINGS);
		return false;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		// The Boolean returned here becomes Task.getResult, which onTaskComplete checks to decide
		// between success and a lost connection.
		return writeParam(mKey, mValue);
	}

	@Override
	public void OnWriteResponse(ConnectedThread.WriteResponse writeResponse)
	{
		mWriteResponse = writeResponse;
	}
}
