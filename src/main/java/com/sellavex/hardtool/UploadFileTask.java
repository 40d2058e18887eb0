/*
 * Uploads a file to a device page by page as a background task, reading the total length from a
 * header inside the file. doInBackground writes page 0 as zeros, erases the needed sectors, writes
 * pages 1 onward from the file, and finally writes the file's first page to page 0. Each command
 * goes through DeviceControler, and its reply arrives through OnWriteResponse, which stores it in
 * a volatile field that writePage and clearSector poll. The constructor registers this task as the
 * controller's write listener, so replies reach it before any command is sent.
 */
package com.sellavex.hardtool;

import android.content.res.Resources;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

public class UploadFileTask extends Task implements DeviceControler.DeviceControlerWriteListener {


    private DeviceControler mDeviceControler;
    private File mUploadingFile;

    /**
     * Written by the listener callback and polled by the command methods; each attempt resets it
     * to null so an earlier reply is not taken as the answer.
     */
    private volatile ConnectedThread.WriteResponse mWriteResponse;
    private FileInputStream mInputStream;

    /**
     * Milliseconds one write attempt waits for a reply, polled in 50 ms steps.
     */
    static final int WRITE_TIMOUT = 500;
    static final int CLEAR_TIMOUT = 1000;

    static final int PAGE_SIZE = 256;
    static final int SECTOR_SIZE = 65536;
    /**
     * Byte offset of the eight page counts summed by getWritingBlockLenght.
     */
    static final int HEADER_OFFSET = 0x50;

    static final String TAG = "UploadFileTask";

    public UploadFileTask(Resources resources, File updateFile, DeviceControler deviceControler) {
        super(resources);
        mDeviceControler = deviceControler;
        mDeviceControler.setDeviceControlWriteListener(this);
        mUploadingFile = updateFile;
    }

    /**
     * Sums eight little-endian 16-bit page counts from offset 0x50, multiplies by PAGE_SIZE and
     * adds 512. A header sum of 100 gives 100*256+512 = 26112 bytes. Returns 0 if the file or its
     * header can't be read, and the upload then stops before it writes anything.
     */
    private long getWritingBlockLenght() {
        int temp;
        long blocksLen = 0;
        byte[] buf = new byte[2];

        try (RandomAccessFile uploadingFile = new RandomAccessFile(mUploadingFile, "r")) {
            uploadingFile.seek(HEADER_OFFSET);
            // header holds eight little-endian 16-bit block lengths, in pages
            for(int i=0; i<8; i++) {
                uploadingFile.readFully(buf);
                temp= (buf[0] & 0xff)|
                        ((buf[1] & 0xff)<<8);
                Log.i(TAG, "!! >> 0x50+" + i + "=" + temp);
                blocksLen += temp;
            }
            blocksLen *= PAGE_SIZE;
            blocksLen += 512;
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }

        return blocksLen;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
    }

    /**
     * Makes up to 10 attempts, each waiting at most WRITE_TIMOUT ms. An attempt counts only if the
     * reply code equals the code returned by the controller's writePage call. Interruption ends
     * all retries with false.
     */
    private boolean writePage(int pageNum, byte[] blockData) {
        long time_to_wait = 0;
        boolean result = false;
        byte res_code;

        for(int i=0; i<10; i++) {
            mWriteResponse = null;
            try {
                res_code = mDeviceControler.writePage(pageNum, blockData);
                while (mWriteResponse == null && time_to_wait < WRITE_TIMOUT){
                    Thread.sleep(50);
                    time_to_wait += 50;
                }

                if(mWriteResponse == null)
                    Log.e(TAG, "!! >> Write command timeout !!");
                else if(mWriteResponse.getCode()!=res_code)
                    Log.e(TAG, "!! >> Write command has wrong response !!");
                else {
                    Log.i(TAG, "!! >> Page programmed success !!");
                    result = true;
                    break;
                }

                // Restarts the wait budget for the next attempt; without it, later attempts would
                // not wait.
                time_to_wait = 0;

            } catch (InterruptedException e) {
                e.printStackTrace();
                result = false;
                break;
            }
        }

        return result;
    }

    /**
     * Makes up to 5 attempts of up to CLEAR_TIMOUT ms each. Success needs reply code 89; any other
     * code or no reply triggers a retry.
     */
    private boolean clearSector(int sectorNum) {
        long time_to_wait = 0;
        boolean result = false;

        for(int i=0; i<5; i++) {
            mWriteResponse = null;
            try {
                mDeviceControler.clearSector(sectorNum);
                while (mWriteResponse == null && time_to_wait < CLEAR_TIMOUT){
                    Thread.sleep(50);
                    time_to_wait += 50;
                }

                if(mWriteResponse == null)
                    Log.e(TAG, "!! >> Clear command timeout !!");
                else if(mWriteResponse.getCode()!=89){
                    Log.e(TAG, "!! >> Clear command has wrong response !!");
                } else {
                    result = true;
                    Log.i(TAG, "!! >> Clear sector " + sectorNum + " success !!");
                    break;
                }

                time_to_wait = 0;

            } catch (InterruptedException e) {
                e.printStackTrace();
                result = false;
                break;
            }
        }

        return result;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        byte[] blockData = new byte[PAGE_SIZE];
        long dataLen = 0;
        int sectorsCount;
        int pagesCount;

        // A return of 0 means the header could not be read, so the upload stops before any device
        // command.
        dataLen = getWritingBlockLenght();
        Log.e(TAG, "!! >> dataLen="+dataLen+"!!");
        if(dataLen == 0)
            return false;
        // Both counts add one even when the length divides exactly. For 26112 bytes: 26112/65536+1
        // = 1 sector and 26112/256+1 = 103 pages.
        sectorsCount = (int)(dataLen / SECTOR_SIZE) + 1;
        Log.e(TAG, "!! >> sectorsCount="+sectorsCount+"!!");
        pagesCount = (int)(dataLen / PAGE_SIZE) + 1;
        Log.e(TAG, "!! >> pagesCount="+pagesCount+"!!");

        // Caps the upload at 47 sectors (47*65536 = 3080192 bytes) and 12288 pages (3145728
        // bytes).
        if(sectorsCount > 47) {
            Log.e(TAG, "!! >> Sectors count exceeded of 47 !!");
            return false;
        }

        if(pagesCount > 12288) {
            Log.e(TAG, "!! >> Pages count exceeded of 12288 !!");
            return false;
        }

        try {
            // clear zero page first
            publishProgress("Prepearing...", String.valueOf(0));
            // blockData is still freshly allocated, so page 0 is written as all zeros.
            if(!writePage(0, blockData))
                return false;

            setIndeterminate(false, sectorsCount);

            for(int i=0; i<sectorsCount; i++) {
                if(isCancelled())
                    return false;

                publishProgress("Clear sector " + i, String.valueOf(i));

                if(!clearSector(i))
                    return false;
            }

            setIndeterminate(false, pagesCount);

            FileInputStream inputStream = new FileInputStream(mUploadingFile);
            // After skipping the first page, page i reads file bytes i*256 up to (i+1)*256.
            inputStream.skip(PAGE_SIZE); //skip zero page
            for(int i=1; i<pagesCount; i++) {
                if(isCancelled()) {
                    inputStream.close();
                    return false;
                }

                // The last page is padded with zeros past the end of the file.
                Arrays.fill(blockData, (byte) 0);
                // blockData is zero-filled first, so a short read at the end of the file leaves
                // zeros in the rest of the buffer.
                inputStream.read(blockData);

                publishProgress("Uploading file", String.valueOf(i));

                if(!writePage(i, blockData)) {
                    inputStream.close();
                    return false;
                }
            }
            inputStream.close();

            // zero page is written last
            inputStream = new FileInputStream(mUploadingFile);
            // Reloads the file's first 256 bytes, which are written to page 0 only after all other
            // pages succeed.
            inputStream.read(blockData,0,PAGE_SIZE);
            inputStream.close();
            if(!writePage(0, blockData))
                return false;

            setIndeterminate(true);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Runs when the controller delivers a reply. The volatile store makes the reply visible to the
     * polling loop in writePage or clearSector.
     */
    @Override
    public void OnWriteResponse(ConnectedThread.WriteResponse writeResponce) {
        mWriteResponse = writeResponce;
    }
}
