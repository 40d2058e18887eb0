/*
 * Uploads a firmware file to the device in the background. It erases enough sectors, starting at
 * START_SECTOR, to hold the file, writes each page after the first at 0xFE00 plus the page index,
 * and writes the header page last. Each command goes through the shared DeviceControler, after
 * which the task polls a volatile field that OnWriteResponse fills from the reply thread, retrying
 * on a timeout or a wrong reply. Progress is published per sector and per page, and the dialog
 * maximum is reset for each phase.
 */
package com.sellavex.hardtool;

import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

public class UpdateFirmwareTask extends Task implements DeviceControler.DeviceControlerWriteListener
{
	static final String TAG = "UpdateFirmwareTask";
	static final int PAGE_SIZE = 256;
	static final int SECTOR_SIZE = 65536;
	static final int HEADER_OFFSET = 80;
	/**
	 * Reply waits in milliseconds, polled in 50 ms steps: up to 10 polls per page-write attempt
	 * and up to 20 per sector-clear attempt.
	 */
	static final int WRITE_TIMOUT = 500;
	static final int CLEAR_TIMOUT = 1000;
	static final int START_SECTOR = 254;
	static final int END_SECTOR = 255;

	private File mUploadingFile;
	private DeviceControler mDeviceControler;
	/**
	 * OnWriteResponse writes this on the reply thread while doInBackground polls it, which is why
	 * it is volatile. It is reset to null before each command so an earlier reply is not taken for
	 * the new one.
	 */
	private volatile ConnectedThread.WriteResponse mWriteResponse;
	private FileInputStream mInputStream;

	public UpdateFirmwareTask(Resources resources, File uploadingFile, DeviceControler deviceControler)
	{
		super(resources);
		mDeviceControler = deviceControler;
		mDeviceControler.setDeviceControlWriteListener(this);
		mUploadingFile = uploadingFile;
	}
	
	private long getWritingBlockLenght()
	{
		return mUploadingFile.length();
	}
	
	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);
	}
	
	private boolean writePage(int page, byte[] data)
	{
		// Page numbers above 0xFFFF lie past the firmware area: the image does not fit, and the
		// write fails without being sent.
		if (page > (0xFFFF))
			return false;
		
		long w = 0;
		
		for (int i = 0; i < 10; ++i)
		{
			try {				
				w = 0;
				mWriteResponse = null;
				byte response = mDeviceControler.writePage(page, data);
				
				while (mWriteResponse == null && w < WRITE_TIMOUT)
				{
					Thread.sleep(50);
					w += 50;
				}
				
				if (mWriteResponse == null)
				{
					Log.e(TAG, "!! >> Write command timeout !!");
					continue;
				}
					
				// A page counts as written only if the reply code equals the byte that writePage
				// returned for this command. With 10 attempts of up to 500 ms each, one page can
				// take about 5 s before it fails.
				if (mWriteResponse.getCode() == response)
				{
					Log.i(TAG, "!! >> Page programmed success !!");
					return true;
				} else
				{
					Log.e(TAG, "!! >> Write command has wrong response !!");
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
		}
		
		return false;

	}
	
	private boolean clearSector(int sector)
	{
		// Sector numbers above END_SECTOR lie past the firmware area: the image does not fit, and
		// the clear fails without being sent, before any page is written.
		if (sector > END_SECTOR)
			return false;
		
		long w = 0;
		
		for (int i = 0; i < 5; ++i)
		{
			try {
				w = 0;
				mWriteResponse = null;
				mDeviceControler.clearSector(sector);
				while (mWriteResponse == null && w < CLEAR_TIMOUT)
				{
					Thread.sleep(50);
					w += 50;
				}
				
				if (mWriteResponse == null)
				{
					Log.e(TAG, "!! >> Clear command timeout !!");
					continue;
				}
					
				// Only reply code 0x59 counts as a cleared sector, over up to 5 attempts of 1000
				// ms each.
				if (mWriteResponse.getCode() == 0x59)
				{
					Log.i(TAG, "!! >> Clear sector " + sector + " success !!");
					return true;
				} else
				{
					Log.e(TAG, "!! >> Clear command has wrong response !!");
				}
			} catch (InterruptedException e)
			{
				e.printStackTrace();
				break;
			}
		}
		
		return false;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		byte[] buff = new byte[PAGE_SIZE];
		
		long dataLen = getWritingBlockLenght();
		Log.e(TAG, "!! >> dataLen=" + dataLen + "!!");
		
		// Both counts round up. For example, 65536 bytes gives 1 sector and 256 pages, and 70000
		// bytes gives 2 sectors and 274 pages.
		int sectorsCount = (int) ((dataLen + SECTOR_SIZE - 1) / SECTOR_SIZE);
		Log.e(TAG, "!! >> sectorsCount=" + sectorsCount + "!!");

		int pagesCount = (int) ((dataLen + PAGE_SIZE - 1) / PAGE_SIZE);
		Log.e(TAG, "!! >> pagesCount=" + pagesCount + "!!");
		
		// These limits are checked before anything is erased, so an oversized file fails with the
		// device left untouched.
		if (sectorsCount > 47)
		{
			Log.e(TAG, "!! >> Sectors count exceeded of 47 !!");
			return false;
		}
		
		if (pagesCount > 4096*3)
		{
			Log.e(TAG, "!! >> Pages count exceeded of 12288 !!");
			return false;
		}

		try
		{
			setIndeterminate(false, sectorsCount);
			
			for (int sector = 0; sector < sectorsCount; sector++)
			{
				if (isCancelled())
				{
					return false;
				}
				
				// The progress value is the device sector number, for example 254 for the first
				// sector.
				publishProgress("Clear sector "+(sector + START_SECTOR), String.valueOf(sector + START_SECTOR));
				if (!clearSector(sector + START_SECTOR))
				{
					return false;
				}
			}
			
			setIndeterminate(false, pagesCount);

			FileInputStream fileInputStream = new FileInputStream(mUploadingFile);
			// The first 256 bytes are the header page. Skipping them lines up page 1 with file
			// offset 256.
			fileInputStream.skip(PAGE_SIZE);//Header

			for (int page = 1; page < pagesCount; page++)
			{
				if (isCancelled())
				{
					fileInputStream.close();
					return false;
				}

				// The last page is padded with zeros past the end of the file.
				Arrays.fill(buff, (byte) 0);
				fileInputStream.read(buff);

				
				publishProgress("Uploading file", String.valueOf(page));
				
				// Page 1 goes to 0xFE01, page 2 to 0xFE02, and so on.
				if (!writePage(0xFE00 + page, buff))
				{
					fileInputStream.close();
					return false;
				}
			}
			
			fileInputStream.close();

			// The header page is written last
			FileInputStream fileInputStream1 = new FileInputStream(mUploadingFile);
			fileInputStream1.read(buff, 0, PAGE_SIZE);
			fileInputStream1.close();

			if (!writePage(0xFE00, buff)) {
				return false;
			}
				
			setIndeterminate(true);
		} catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public void OnWriteResponse(ConnectedThread.WriteResponse writeResponse)
	{
		mWriteResponse = writeResponse;
	}
}
