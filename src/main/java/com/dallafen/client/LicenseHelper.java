/*
 * Moves a license between the file decodeEngine/lic.data on external storage and a KeyMaster key
 * block at BLOCK_OFFSET. The block holds a framed record: 0x02, a two-byte big-endian length, the
 * payload, then 0x03. syncLicenseStrore writes the file into the block only when the block's
 * framed payload is missing, malformed or different; updateLicenseToCAStrore writes it without
 * comparing; updateLicensFromCAStrore checks the frame and hands the payload to writeFile. Each
 * KeyMaster access is wrapped in init then release.
 */
package com.dallafen.client;

import android.content.Context;
import android.device.KeyMaster;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class LicenseHelper {
	
	private static final String TAG = "UPOSLicenseHelper";
	
	/**
	 * Both paths are built once, when the class loads, from the external storage directory at that
	 * moment; filePath is the file inside dirFilePath.
	 */
	static String filePath = String.format("%s/decodeEngine/lic.data",Environment.getExternalStorageDirectory());
	static String dirFilePath = String.format("%s/decodeEngine/",Environment.getExternalStorageDirectory());
	
	final static int BLOCK_OFFSET = 1044480;
	
	/**
	 * Returns true whenever an active network is reported at all; the NetworkInfo's connected
	 * state is not checked.
	 */
	public static boolean isNetworkAvailable(Context mContext) {
		ConnectivityManager connectivity = (ConnectivityManager) mContext
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		return (info != null);
	}
	
	public static boolean checkFileExists(){
		File f = new File(filePath);
		boolean isExists = f.exists();
        Log.d(TAG,"checkFileExists="+isExists);
		return isExists;
	}
	
	/**
	 * 同步文件和CA证书存储数据
	 */
	public static void syncLicenseStrore(){
		byte[] buffer= new byte[4096];
        try {
        	FileInputStream input =new FileInputStream(filePath);
        	// A single read of at most 4096 bytes; an empty file gives -1, which skips all
        	// KeyMaster work below, and the license is taken as whatever this one read returns.
        	int len =  input.read(buffer, 0, 4096);
        	input.close();
        	Log.d(TAG,"License length="+len);
        	if(len>0){
        		byte[] keyValue = null;
        		byte[] inKEY= new byte[4096];
	    		int ioRet = -1;
        		ioRet = KeyMaster.init();
        		ioRet = KeyMaster.readKey(BLOCK_OFFSET, inKEY);
        		ioRet = KeyMaster.release();
        		
        		// Decodes the big-endian length from bytes 1 and 2; for example 0x01, 0x2C gives
        		// 1*256+44 = 300.
        		int bitlength = (inKEY[1]&0xff)*256 + (inKEY[2]&0xff);
        		Log.d(TAG,"Licens bitlength="+bitlength);
        		// Only a length of 1 to 4095, with STX at index 0 and ETX right after the payload,
        		// counts as a stored license; otherwise keyValue stays null and the block is
        		// rewritten.
        		if(bitlength<4096&&bitlength>0){
        			int STX = inKEY[0];
        			int ETX = inKEY[bitlength+3];
        			if(STX==0x02&&ETX==0x03){
        				keyValue = new  byte[bitlength];
        				System.arraycopy(inKEY, 3, keyValue, 0, bitlength);
        			
        				String newLicese = new String(buffer,0,len);
        				String StoreLicese = new String(keyValue,0,bitlength);
        				// Clearing keyValue on a mismatch is what triggers the write below.
        				if(!newLicese.equals(StoreLicese)){
        					Log.d(TAG,"Licens up");
        					keyValue = null;
        				} 
        			}
        			Log.d(TAG,"Licens STX="+STX+" ETX = "+ETX);
        		}
        		// keyValue is null when the block had no valid frame or held different content, so
        		// an identical stored license causes no write.
        		if(keyValue==null){
        			byte[] outKEY= new  byte[len+4];
        			outKEY[0]=0x02;
        			// Frames the payload with the layout the readers decode: for len 300 the bytes
        			// are 0x02, 0x01, 0x2C, the 300 payload bytes, then 0x03, 304 bytes in all.
        			outKEY[1] = (byte) (len>>8);
        			outKEY[2] = (byte) (len&0xff);
        			System.arraycopy(buffer, 0, outKEY, 3, len);
        			outKEY[3+len] = 0x03;
    	
           		    ioRet = KeyMaster.init();
    	    		ioRet = KeyMaster.writeKey(BLOCK_OFFSET, outKEY, outKEY.length);
                	ioRet = KeyMaster.release();
        		}
        	}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,e.getLocalizedMessage());
		}
	}
	
	/**
	 * update License to CA Strore from file
	 */
	public static boolean updateLicenseToCAStrore(){
		boolean isSuccess = false;
		byte[] buffer= new byte[4096];
        try {
          	FileInputStream input = new FileInputStream(filePath);
          	int len =  input.read(buffer, 0, 4096);
        	Log.d(TAG,"License length="+len);
          	if(len>0){
          	    byte[] outKEY= new  byte[len+4];
    			outKEY[0]=0x02;
    			outKEY[1] = (byte) (len>>8);
    			outKEY[2] = (byte) (len&0xff);
    			System.arraycopy(buffer, 0, outKEY, 3, len);
    			outKEY[3+len] = 0x03;
    	
    			int ioRet = KeyMaster.init();
	    		ioRet = KeyMaster.writeKey(BLOCK_OFFSET, outKEY, outKEY.length);
	    		// Success is decided by writeKey alone: 0 means success, and the release result
	    		// does not change it.
	    		if(ioRet!=0){
	    			isSuccess =  false;
	    		}else{
	    			isSuccess =  true;
	    		}
            	ioRet = KeyMaster.release();
          	}
        	input.close();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG,e.getLocalizedMessage());
			// Any exception, such as a missing license file, yields false.
			isSuccess = false;
		}
		return isSuccess;
	}
	
	/**
	 * update License to File from CA Strore 
	 */
	public static boolean updateLicensFromCAStrore(){
		byte[] inKEY= new byte[4096];
		int ioRet = -1;
		ioRet = KeyMaster.init();
		ioRet = KeyMaster.readKey(BLOCK_OFFSET, inKEY);
		ioRet = KeyMaster.release();
		
		int bitlength = (inKEY[1]&0xff)*256 + (inKEY[2]&0xff);
		Log.d(TAG,"Licens bitlength="+bitlength);
		// Same frame check as in syncLicenseStrore; the file is written only for a valid record,
		// and every other case returns false without touching it.
		if(bitlength<4096&&bitlength>0){
			int STX = inKEY[0];
			int ETX = inKEY[bitlength+3];
			if(STX==0x02&&ETX==0x03){
				byte[] keyValue = new  byte[bitlength];
        	    System.arraycopy(inKEY, 3, keyValue, 0, bitlength);
        	    return writeFile(keyValue);
        	}
			Log.d(TAG,"Licens STX="+STX+" ETX = "+ETX);
		}

		return false;
	}
	
	private static boolean  writeFile(byte[] keyValue){
		boolean isSuccess = false;
        File file = null;
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
    	
		try {
			File fileDir = new File(dirFilePath);
			// The result of mkdirs is ignored; if the directory still does not exist, opening the
			// stream throws and the method returns false.
			fileDir.mkdirs();
			
			file = new File(filePath);
			// createNewFile does nothing when the file already exists; FileOutputStream then
			// truncates it, so the file ends up holding exactly keyValue.
			file.createNewFile();
			fos = new FileOutputStream(file);
			bos = new BufferedOutputStream(fos);
			bos.write(keyValue);
            bos.flush();
			isSuccess = true;
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		} finally {
            // Closing the buffered stream also closes fos; the separate close of fos covers the
            // case where bos was never created.
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e1) {
                	e1.printStackTrace();
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e1) {
                	e1.printStackTrace();
                }
            }
		}
		return isSuccess;
	}
	
}
