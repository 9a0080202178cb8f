/*
 * Connects a listener-based API to native key and crypto routines. It loads DUKPT initial keys
 * from an RSA-encrypted block, exports the RSA public key as PEM, and encrypts or MACs hex data
 * with a DUKPT working key. Requests arrive as Hashtables of named fields. Results go to one
 * static EncryptListener rather than being returned, except for generateRsaKey and RsaPkEncrypt,
 * which return directly. Data moves as hex strings and becomes bytes only around native calls and
 * the XOR step.
 */
package com.selderix.i9000s.api.Encrypt;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.selderix.i9000s.api.SelderixDeviceController;
import com.selderix.i9000s.api.jni.DukptJni;
import com.selderix.i9000s.api.utils.Base64Utils;
import com.selderix.i9000s.api.utils.Funs;
import com.selderix.i9000s.api.utils.LogUtils;

import java.util.Hashtable;

public class EncryptApi{
	public interface mKeyType
	{
		int EMV_KEY=1;
		int PIN_KEY=2;
		int MAC_KEY=3;
		int MAIN_KEY=4;
		int TRACK_KEY=5;
	}
	public interface mAlg
	{
		int ECB=1;
		int CBC=2;
	}
	/**
	 * Static, so the listener passed to the most recent constructor call is the one every instance
	 * reports to.
	 */
	private  static EncryptListener mEncryptListener = null;
	public EncryptApi(Context context,EncryptListener listener)
	{
		mEncryptListener= listener;
	}
	/**
	 * Only KeyType "DUKPT" is handled, and any other value gets a failure callback that echoes the
	 * type. A missing KeyType makes equals throw NullPointerException.
	 */
	public void injectSessionKey(Hashtable<String,String> data){
        String strKeyType = data.get("KeyType");
        if(strKeyType.equals("DUKPT"))
        {
        	injectSessionDukpt(data);
        }
        else {
        	Hashtable<String, String> returnData = new Hashtable<String, String>();
			returnData.put("errorMessage","keyTpye err strKeyType="+strKeyType);
			mEncryptListener.onReturnInjectSessionKeyResult(false, returnData);
		}

	}
	/**
	 * Returns the native status code unchanged. The result of getInstance is discarded because
	 * generateKeyFiles is called statically.
	 */
	public int generateRsaKey(){
		int iRet = 0;
		EncryptUtils.getInstance();
		iRet = EncryptUtils.generateKeyFiles();
		return iRet;
	}

	/**
	 * Turns a PEM-style text buffer into Base64 of headbuf followed by the key bytes. It takes the
	 * Base64 body between the header and footer lines, joins its lines, decodes it and drops
	 * trailing zero bytes before re-encoding. Returns null if decoding or encoding throws.
	 */
	String newPublicKey(byte[] pubdata,int pubLength)
	{
		int readlen=0;

		// DER header of an RSA-2048 SubjectPublicKeyInfo
		byte[] headbuf = new byte[]
				{
						0x30, (byte)0x82, 0x01, 0x22, 0x30, 0x0D ,0x06, 0x09,
						0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01,
						0x01, 0x01, 0x05, 0x00 ,0x03 ,(byte)0x82 ,0x01, 0x0F ,0x00,


				};
		byte[] pts = new byte[1024];
		byte[] ptr = new byte[pubLength];
		int len=0;
		int t1=0,t2=0,t3=0;
		int i=0;
		// t1 ends at the newline just after the header dashes, and t2 at the newline just before
		// the footer dashes. t3 counts newlines from the start through t2, and the loop stops one
		// step after t2 is found.
		for(i=0;i<pubLength;i++)
		{
			if(t2>0) break;
			if(pubdata[i]==0x0a&&pubdata[i-1]==0x2d)        //find the first "\n"
			{
				t1=i;
			}
			if(pubdata[i]==0x0a&&pubdata[i+1]==0x2d)        //find the last "\n"
			{
				t2=i;
			}
			if(pubdata[i]==0x0a) {							//get all the "\n" number
				t3++;
			}
		}



		// readbuff holds the body strictly between t1 and t2, still including the newlines between
		// its lines.
		byte[] readbuff=new byte[t2-t1-1];
		System.arraycopy(pubdata, t1+1, readbuff, 0, t2-t1-1);



		/**
		 *the follow function is to connect the data,here just delete the '\n' between the data.
		 */
		byte[] newbuff = new byte[t2 - t1 - t3 + 1];

		// Assumes 64-character lines, each followed by a newline, so every line takes 65 bytes in
		// readbuff. Example: a 64-char line and a 20-char line give t3=3, an 85-byte readbuff and
		// an 84-byte newbuff. The loop copies one 64-byte line, and the tail copy takes readbuff
		// bytes 65 to 84.
		for (i = 0; i < t3 -2; i++) {
			System.arraycopy(readbuff, i * 65, newbuff, i * 64, 64);
		}
		System.arraycopy(readbuff, i * 65, newbuff, i*64, (t2 - t1 - 1 - i * 65));
		String strpts= new String(newbuff); 	// make byte[] become string.

		try
		{
			pts = Base64Utils.decode(strpts);		// now do the Base64 decode

			readlen = pts.length;				// get the data length of Base64 decode
			// Only bufen uses the trimmed readlen. The Base64 logged just below still covers all
			// of pts.
			while(pts[readlen-1]==0)
			{
				readlen=readlen-1;
			}												//drop the trailing zero bytes of the decoded data




			byte[] bufen = new byte[readlen + headbuf.length];

			System.arraycopy(headbuf, 0, bufen, 0, headbuf.length);
			System.arraycopy(pts, 0, bufen, headbuf.length, readlen);

			String ptr1=Base64Utils.encode(pts);
			Log.d("pts after Base64:",ptr1);
			try
			{
				String ptr2=Base64Utils.encode(bufen);
				Log.d("PublicKey after Base64:",ptr2);
				return ptr2;
			}catch (Exception e){

				e.printStackTrace();
			}

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Reads the public key from native code into a 2048-byte buffer, where a non-positive length
	 * means failure. On success the Base64 from newPublicKey is wrapped in BEGIN/END PUBLIC KEY
	 * lines and reported under "Pk".
	 */
	public void getRsaPK(){
		byte[] headbuf = new byte[]
		{
			0x30, (byte)0x82, 0x01, 0x22, 0x30, 0x0D ,0x06, 0x09,
			0x2A, (byte)0x86, 0x48, (byte)0x86, (byte)0xF7, 0x0D, 0x01,
			0x01, 0x01, 0x05, 0x00 ,0x03 ,(byte)0x82 ,0x01, 0x0F ,0x00,
		};
		byte[] bsPk = new byte[2048];
		int iRetLen;
		EncryptUtils.getInstance();
		iRetLen = EncryptUtils.getRsaPk(bsPk);
		Hashtable<String, String> retData = new Hashtable<String, String>();
		if (iRetLen <= 0)
		{
			retData.put("errorMessage","get rsa pk  err iRet ="+iRetLen);
			mEncryptListener.onReturnGetRsaPkResult(false, retData);
			return;
		}
		String strPk = newPublicKey(bsPk , iRetLen);
		strPk = "-----BEGIN PUBLIC KEY-----\n"+strPk+'\n'+"-----END PUBLIC KEY-----";
		retData.put("Pk",strPk);
		mEncryptListener.onReturnGetRsaPkResult(true, retData);
	}

	/**
	 * Takes hex input, so the byte count passed is half the string length. The whole 256-byte
	 * output buffer comes back as 512 hex characters.
	 */
	public static String RsaPkEncrypt(String strData){
		byte[] bsOutPut = new byte[256];
		EncryptUtils.RsaPkEncrypt(Funs.StrToHexByte(strData), strData.length()/2, bsOutPut);
		return Funs.bytesToHexString(bsOutPut);
	}
	
	
	/**
	 * Dispatches on the "encryptionMethod" entry. Any other method falls through without calling
	 * the listener, and a null entry makes the switch throw NullPointerException.
	 */
	public void encryptDataWithSettings(Hashtable<String, Object> data){
		SelderixDeviceController.EncryptionMethod encryptionMethod = (SelderixDeviceController.EncryptionMethod )data.get("encryptionMethod");
		switch(encryptionMethod)
		{
		  case DUKPT_EN:
			  LogUtils.d(" encryptDataWithSettings DUKPT_EN " );
		      encryptDataDukpt(data);
		     break;
		  case MAC_CBC:
			  Mac_CBC(data);
			     break;
		  case MAC_ANSI_X9_19:
			  Mac_919(data);
			     break;
		  default:
			     break;
		}
	}
	
	/**
	 * Expects "data" and "KSN" as hex strings. It pads the data, derives the working key for the
	 * key usage and computes the MAC. It then reports "mac" together with the KSN returned by the
	 * native call.
	 */
	private void Mac_919(Hashtable<String, Object> data)
	{
		// 获取各项参数
		String strData = (String)data.get("data");
		SelderixDeviceController.EncryptionPaddingMethod encryptionPaddingMethod = (SelderixDeviceController.EncryptionPaddingMethod )data.get("encryptionPaddingMethod");
		String strIV = (String)data.get("initialVector");
		String strKsn = (String)data.get("KSN");
		
		 // Pads to a multiple of 16 hex characters (8 bytes). Example: 10 characters give len 16.
		 // Zero padding appends six '0's, while any other method appends (10%16)/2 = 5 as "5" six
		 // times.
		 if(strData.length() % 16 != 0)//补齐16整数倍
	     {
	      int len =strData.length() +(16 - strData.length()%16) ;
	      String strTemp = null ;
	      if(encryptionPaddingMethod == SelderixDeviceController.EncryptionPaddingMethod.ZERO_PADDING)
	      {
	       strTemp = behindFillZero(strData,len);
	      }
	      else
	      {
	       int iFill = (strData.length() %16)/2;
	       strTemp = behindFillString(strData,len,""+iFill);
	              
	      }
	      strData =strTemp;
	     }

	  	SelderixDeviceController.EncryptionKeyUsage encryptionKeyUsage = (SelderixDeviceController.EncryptionKeyUsage )data.get("keyUsage");
	  	// Usage codes passed to DukptGetKey are MSR 1, EMV 2 and PIN 3. Any other usage, including
	  	// null, fails before any native call.
	  	int iWkType = 0;
	  	Hashtable<String, String> data1 = new Hashtable<String, String>();
	  	if(encryptionKeyUsage==SelderixDeviceController.EncryptionKeyUsage.MSR)
	  		iWkType = 1;
	  	else if(encryptionKeyUsage==SelderixDeviceController.EncryptionKeyUsage.EMV)
	  		iWkType = 2;
	  	else if(encryptionKeyUsage==SelderixDeviceController.EncryptionKeyUsage.PIN)
	  		iWkType = 3;
	  	else
	  	{
	  		data1.put("errorMessage","DesEncryptByWorkKey err");
	  		mEncryptListener.onReturnEncryptDataResult(false, data1);
	  		return;
	  	}
	    byte bsPlainWKey[] = new byte[16];
	    byte[] bsKsn = Funs.StrToHexByte(strKsn);
	    byte bsRetKsn[] = new byte[10];
	    // Fills the 16-byte working key and the 10-byte KSN in mode3. A nonzero return is reported
	    // as failure along with the code.
	    int iRet = DukptJni.DukptGetKey(DukptJni.mMode.mode3, iWkType, bsKsn,bsKsn.length, bsPlainWKey, bsRetKsn);
	    if(iRet!=0)
	    {
	    	data1.put("errorMessage","DukptGetKey mode3 err iRet="+iRet);
	  		mEncryptListener.onReturnEncryptDataResult(false, data1);
	  		return;
	    }
	    String strMac = Mac_919(Funs.bytesToHexString(bsPlainWKey), strIV, strData);
	    if(TextUtils.isEmpty(strMac))
		{
			data1.put("errorMessage","Mac_919 err");
	  		mEncryptListener.onReturnEncryptDataResult(false, data1);
		}
		else {
			data1.put("mac",strMac);
			data1.put("KSN",Funs.bytesToHexString(bsRetKsn));
	  		mEncryptListener.onReturnEncryptDataResult(true, data1);
		}
	}
	/**
	 * Needs a 32-hex-character (16-byte) key and otherwise returns null. It chains the MAC under
	 * the left half, decrypts that result under the right half and encrypts it again under the
	 * left half. The first 16 hex characters are kept.
	 */
	private String Mac_919(String key,String strIv,String data)
	{
		
		String ret;
		Hashtable<String, String> data1 = new Hashtable<String, String>();
		if(key.length() != 32)
		{
			return null;
		}
		String left = key.substring(0, 16);
		String right = key.substring(16);
		
		String mac = __MAC9_9(left, strIv, data);
		String result1 = DES_1(mac, right, 1);
		String result2 = DES_1(result1, left, 0);
		ret =  result2.substring(0, 16);
		return ret;
	}
	/**
	 * CBC chaining with a 16-hex-character key. Each 16-character block is XORed with the running
	 * value and encrypted, and the IV seeds the first block. A missing or wrong-length IV becomes
	 * sixteen '0's, and empty data yields no blocks, so the IV itself is returned.
	 */
	private String __MAC9_9(String key,String vector,String data) {
		Hashtable<String, String> data1 = new Hashtable<String, String>();
		if(key.length() != 16)
		{
			data1.put("errorMessage","key's length must be 16!");
	  		mEncryptListener.onReturnEncryptDataResult(false, data1);
	  		return null;
		}
		 if (null == vector || vector.length() != 16) {
			vector = "0000000000000000";
		}
		// 填充byte[]使长度为8的倍数
		StringBuffer sb = new StringBuffer(data);
		// Data from Mac_919 is already a multiple of 16 characters, so this fill then adds
		// nothing.
		int mod = data.length() % 16;
		if (mod != 0) {
			for (int i = 0; i < 16 - mod; i++) {
				sb.append("0");
			}
		}
		//使长度为8的倍数结束
		// 拆分成8字节的byte[]
		String operator = sb.toString();
		 int count = operator.length() / 16;
		String[] blocks = new String[count];
		for (int i = 0; i < count; i++) {
			blocks[i] = operator.substring(i*16, i*16+16);
		}
		//拆分长度的结束
		//开始做异或运算
		for (int i = 0; i < count; i++) {
			String xor = xOrString(vector, blocks[i]);
			vector = DES_1(xor, key, 0);
		}
		//异或运算结束
		String strMac = vector;
		return strMac;
	}
	/**
	 * Type 0 encrypts and type 1 decrypts source under key. Both must be 16 hex characters, and
	 * any other length or type returns null.
	 */
	private String DES_1(String source,String key,int type){
		if (source.length() != 16 || key.length() != 16 ) {
			return null;
		}
		if(type==0)
		{
			return CryptoUtil.UnionEncryptData(key, source);
		}
		if(type==1)
		{
			return CryptoUtil.UnionDecryptData(key, source);		
		}
		return null;
	}


	/**
	 * Same flow as Mac_919, but the MAC is a plain CBC chain under the full 16-byte working key,
	 * with no final decrypt and encrypt step.
	 */
	private void Mac_CBC(Hashtable<String, Object> data)
	{
		// 获取各项参数
		String strData = (String)data.get("data");
		SelderixDeviceController.EncryptionPaddingMethod encryptionPaddingMethod = (SelderixDeviceController.EncryptionPaddingMethod )data.get("encryptionPaddingMethod");
		String strIV = (String)data.get("initialVector");
		String strKsn = (String)data.get("KSN");
		
		 if(strData.length() % 16 != 0)//补齐16整数倍
	     {
	      int len =strData.length() +(16 - strData.length()%16) ;
	      String strTemp = null ;
	      if(encryptionPaddingMethod == SelderixDeviceController.EncryptionPaddingMethod.ZERO_PADDING)
	      {
	       strTemp = behindFillZero(strData,len);
	      }
	      else
	      {
	       int iFill = (strData.length() %16)/2;
	       strTemp = behindFillString(strData,len,""+iFill);
	              
	      }
	      strData =strTemp;
	     }

	  	SelderixDeviceController.EncryptionKeyUsage encryptionKeyUsage = (SelderixDeviceController.EncryptionKeyUsage )data.get("keyUsage");
	  	int iWkType = 0;
	  	Hashtable<String, String> data1 = new Hashtable<String, String>();
	  	if(encryptionKeyUsage==SelderixDeviceController.EncryptionKeyUsage.MSR)
	  		iWkType = 1;
	  	else if(encryptionKeyUsage==SelderixDeviceController.EncryptionKeyUsage.EMV)
	  		iWkType = 2;
	  	else if(encryptionKeyUsage==SelderixDeviceController.EncryptionKeyUsage.PIN)
	  		iWkType = 3;
	  	else
	  	{
	  		data1.put("errorMessage","DesEncryptByWorkKey err");
	  		mEncryptListener.onReturnEncryptDataResult(false, data1);
	  		return;
	  	}
	    byte bsPlainWKey[] = new byte[16];
	    byte[] bsKsn = Funs.StrToHexByte(strKsn);
	    byte bsRetKsn[] = new byte[10];
	    int iRet = DukptJni.DukptGetKey(DukptJni.mMode.mode3, iWkType, bsKsn,bsKsn.length, bsPlainWKey, bsRetKsn);
	    if(iRet!=0)
	    {
	    	data1.put("errorMessage","DukptGetKey mode3 err iRet="+iRet);
	  		mEncryptListener.onReturnEncryptDataResult(false, data1);
	  		return;
	    }
	    String strMac = __MAC_CBC(Funs.bytesToHexString(bsPlainWKey), strIV, strData);
	    if(TextUtils.isEmpty(strMac))
		{
			data1.put("errorMessage","Mac_919 err");
	  		mEncryptListener.onReturnEncryptDataResult(false, data1);
		}
		else {
			data1.put("mac",strMac);
			data1.put("KSN",Funs.bytesToHexString(bsRetKsn));
	  		mEncryptListener.onReturnEncryptDataResult(true, data1);
		}
	}
	/**
	 * Like __MAC9_9, but the key is all 32 hex characters and each XORed block goes straight to
	 * UnionEncryptData. The last chained value is the MAC.
	 */
	private String __MAC_CBC(String key,String vector,String data) {
		Hashtable<String, String> data1 = new Hashtable<String, String>();
		if(key.length() != 32)
		{
			data1.put("errorMessage","key's length must be 32!");
	  		mEncryptListener.onReturnEncryptDataResult(false, data1);
	  		return null;
		}
		 if (null == vector || vector.length() != 16) {
			vector = "0000000000000000";
		}
		// 填充byte[]使长度为8的倍数
		StringBuffer sb = new StringBuffer(data);
		int mod = data.length() % 16;
		if (mod != 0) {
			for (int i = 0; i < 16 - mod; i++) {
				sb.append("0");
			}
		}
		//使长度为8的倍数结束
		// 拆分成8字节的byte[]
		String operator = sb.toString();
		 int count = operator.length() / 16;
		String[] blocks = new String[count];
		for (int i = 0; i < count; i++) {
			blocks[i] = operator.substring(i*16, i*16+16);
		}
		//拆分长度的结束
		//开始做异或运算
		for (int i = 0; i < count; i++) {
			String xor = xOrString(vector, blocks[i]);
			vector = CryptoUtil.UnionEncryptData(key, xor);
		}
		//异或运算结束
		String strMac = vector;
		return strMac;
	}
	//异或运算
	private String xOrString(String pan, String pin) {
		// Both hex strings must be the same length. On a mismatch it prints a stack trace and
		// returns null; otherwise the bytes are XORed pairwise and returned as hex.
		if (pan.length() != pin.length()) {
			new Exception("异或因子长度不一致").printStackTrace();
			return null;
		}
		byte[] bytepan = Funs.StrToHexByte(pan);
		byte[] bytepin = Funs.StrToHexByte(pin);
		byte[] result = new byte[bytepan.length];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) (bytepan[i] ^ bytepin[i]);
		}
		return Funs.bytesToHexString(result);
	}
	/**
	 * Encrypts the padded hex data in one call under the DUKPT working key and reports "encData"
	 * with the returned KSN. Padding and key-usage handling match the MAC paths.
	 */
	private void encryptDataDukpt(Hashtable<String, Object> data){
		// 获取各项参数
		String strData = (String)data.get("data");
		SelderixDeviceController.EncryptionPaddingMethod encryptionPaddingMethod = (SelderixDeviceController.EncryptionPaddingMethod )data.get("encryptionPaddingMethod");
		String strKsn = (String)data.get("KSN");
		
		 if(strData.length() % 16 != 0)//补齐16整数倍
	     {
	      int len =strData.length() +(16 - strData.length()%16) ;
	      String strTemp = null ;
	      if(encryptionPaddingMethod == SelderixDeviceController.EncryptionPaddingMethod.ZERO_PADDING)
	      {
	       strTemp = behindFillZero(strData,len);
	      }
	      else
	      {
	       int iFill = (strData.length() %16)/2;
	       strTemp = behindFillString(strData,len,""+iFill);
	              
	      }
	      strData =strTemp;
	     }
	  	SelderixDeviceController.EncryptionKeyUsage encryptionKeyUsage = (SelderixDeviceController.EncryptionKeyUsage )data.get("keyUsage");
	  	int iWkType = 0;
	  	Hashtable<String, String> data1 = new Hashtable<String, String>();
	  	LogUtils.d(" encryptDataDukpt  encryptionKeyUsage= " +encryptionKeyUsage );
	  	if(encryptionKeyUsage==SelderixDeviceController.EncryptionKeyUsage.MSR)
	  		iWkType = 1;
	  	else if(encryptionKeyUsage==SelderixDeviceController.EncryptionKeyUsage.EMV)
		  	iWkType = 2;
	  	else if(encryptionKeyUsage==SelderixDeviceController.EncryptionKeyUsage.PIN)
		  {
		  	iWkType = 3;
		  }
		else
		{
			data1.put("errorMessage","DesEncryptByWorkKey err");
	  		mEncryptListener.onReturnEncryptDataResult(false, data1);
	  		return;
		}
	    byte bsPlainWKey[] = new byte[16];
	    byte[] bsKsn = Funs.StrToHexByte(strKsn);
	    byte bsRetKsn[] = new byte[10];
		LogUtils.d("DukptJni.mMode.mode3="+DukptJni.mMode.mode3);
		LogUtils.d("iWkType="+iWkType);
		LogUtils.d("bsKsn.length="+bsKsn.length);
		LogUtils.dHex("bsKsn=",bsKsn);
	    int iRet = DukptJni.DukptGetKey(DukptJni.mMode.mode3, iWkType, bsKsn,bsKsn.length, bsPlainWKey, bsRetKsn);
		LogUtils.dHex("bsRetKsn=",bsRetKsn);
	    if(iRet!=0)
	    {
			LogUtils.e("DukptGetKey="+iRet);
			data1.put("errorMessage","DukptGetKey mode3 err iRet="+iRet);
	  		mEncryptListener.onReturnEncryptDataResult(false, data1);
	  		return;
	    }
	    String strEn = CryptoUtil.UnionEncryptData(Funs.bytesToHexString(bsPlainWKey), strData);
		LogUtils.d("strEn="+strEn);
	    if(TextUtils.isEmpty(strEn))
		{
			data1.put("errorMessage","UnionEncryptData err");
	  		mEncryptListener.onReturnEncryptDataResult(false, data1);
		}
		else {
			data1.put("encData",strEn);
			data1.put("KSN",Funs.bytesToHexString(bsRetKsn));
	  		mEncryptListener.onReturnEncryptDataResult(true, data1);	
		}

	}

	/**
	 * Left-pads with '0' up to len. A string already len characters or longer is returned
	 * unchanged.
	 */
	private String preFillZero(String strIn,int len)
	{
		int iZeroLen = len - strIn.length();
		String strZero = "";
		for(int i =0;i<iZeroLen;i++)
		{
			strZero += "0";
		}
		return strZero+strIn;
	}
	/**
	 * Right-pads with '0' up to len. A string already len characters or longer is returned
	 * unchanged.
	 */
	private String behindFillZero(String strIn,int len)
	{
		int iZeroLen = len - strIn.length();
		String strZero = "";
		for(int i =0;i<iZeroLen;i++)
		{
			strZero += "0";
		}
		return strIn+strZero;
	}
	/**
	 * Appends strdata once per missing character, so the result reaches exactly len only when
	 * strdata is one character. Example: a 10-char strIn with len 16 and strdata "5" gains
	 * "555555".
	 */
	private String behindFillString(String strIn,int len,String strdata)
	{
		int iZeroLen = len - strIn.length();
		String strZero = "";
		for(int i =0;i<iZeroLen;i++)
		{
			strZero += strdata;
		}
		return strIn+strZero;
	}
	/**
	 * RSA-decrypts the hex "encSK" in native code, passing the 7 bytes of strPosSn alongside. It
	 * then splits the plaintext into four KSN/IPEK pairs and loads them into native DUKPT slots 1
	 * to 4.
	 */
	private void injectSessionDukpt(Hashtable<String,String> data){
		String strEncSK = data.get("encSK");
		String strPosSn = "12345678901234";
		byte[] bsOut = new byte[512];
		EncryptUtils.getInstance();
		int iRet = EncryptUtils.RsaDkDecrypt(Funs.StrToHexByte(strPosSn), strPosSn.length()/2, Funs.StrToHexByte(strEncSK), strEncSK.length()/2,bsOut);
		LogUtils.d("iRet="+iRet);
	    Hashtable<String, String> data1 = new Hashtable<String, String>();
		if(iRet <=0)
		{
			LogUtils.e(" injectSessionDukpt RsaPkDecrypt err iRet= "+iRet);
			data1.put("errorMessage","RsaPkDecrypt err iRet ="+iRet);
			mEncryptListener.onReturnInjectSessionKeyResult(false,data1);
			return;
		}
		// iRet is the plaintext length, so only that many bytes of the 512-byte buffer are kept.
		byte bsOut1[] = new byte[iRet];
		System.arraycopy(bsOut, 0, bsOut1, 0, iRet);
		String strOut = Funs.bytesToHexString(bsOut1);
		LogUtils.d(" injectSessionDukpt RsaPkDecrypt suc ");
		// decrypted block: KSN (7 bytes) + IPEK (16 bytes) for MSR, EMV, PIN and MAC in turn
		String strMsrKsn = strOut.substring(0, 14);
		int iStartPos = strMsrKsn.length();
		LogUtils.d(" injectSessionDukpt strMsrKsn = "+strMsrKsn);
		String strMsrIpek = strOut.substring(iStartPos, iStartPos+32);
		iStartPos += strMsrIpek.length();

		String strEmvKsn = strOut.substring(iStartPos, iStartPos+14);
		iStartPos += strEmvKsn.length();
		LogUtils.d(" injectSessionDukpt strEmvKsn = "+strEmvKsn);
		String strEmvIpek = strOut.substring(iStartPos, iStartPos+32);
		iStartPos += strEmvIpek.length();



		String strPinKsn = strOut.substring(iStartPos, iStartPos+14);
		iStartPos += strPinKsn.length();
		LogUtils.d(" injectSessionDukpt strPinKsn = "+strPinKsn);
		String strPinIpek = strOut.substring(iStartPos, iStartPos+32);

		iStartPos += strPinIpek.length();

		String strMacKsn =  strOut.substring(iStartPos, iStartPos+14);
		iStartPos += strMacKsn.length();
		LogUtils.d(" injectSessionDukpt strMacKsn = "+strMacKsn);
		String strMacIpek = strOut.substring(iStartPos, iStartPos+32);
		iStartPos += strMacIpek.length();

		
		EncryptUtils.getInstance();
		// Slots are loaded in order, and the method stops at the first nonzero return. Slots
		// loaded before the failure are not reset here.
		iRet = EncryptUtils.DuptInitial(1, Funs.StrToHexByte(strMsrKsn), strMsrKsn.length()/2, Funs.StrToHexByte(strMsrIpek), strMsrIpek.length()/2);
		if(iRet !=0)
		{
			LogUtils.e(" DuptInitial MSR_KEY  err iRet= " + iRet);
			data1.put("errorMessage","DuptInitial MSR_KEY err iRet ="+iRet);
			mEncryptListener.onReturnInjectSessionKeyResult(false,data1);
			return;
		}
		EncryptUtils.getInstance();
		iRet = EncryptUtils.DuptInitial(2, Funs.StrToHexByte(strEmvKsn), strEmvKsn.length()/2, Funs.StrToHexByte(strEmvIpek), strEmvIpek.length()/2);
		if(iRet !=0)
		{
			LogUtils.e(" DuptInitial EMV_KEY  err iRet= " + iRet);
			data1.put("errorMessage","DuptInitial EMV_KEY err iRet ="+iRet);
			mEncryptListener.onReturnInjectSessionKeyResult(false,data1);
			return;
		}
		EncryptUtils.getInstance();
		iRet = EncryptUtils.DuptInitial(3, Funs.StrToHexByte(strPinKsn), strPinKsn.length()/2, Funs.StrToHexByte(strPinIpek), strPinIpek.length()/2);
		if(iRet!=0)
		{
			LogUtils.e(" DuptInitial PIN_KEY  err iRet= " + iRet);
			data1.put("errorMessage","DuptInitial PIN_KEY err iRet ="+iRet);
			mEncryptListener.onReturnInjectSessionKeyResult(false,data1);
			return;
		}

		EncryptUtils.getInstance();
		iRet = EncryptUtils.DuptInitial(4, Funs.StrToHexByte(strMacKsn), strMacKsn.length()/2, Funs.StrToHexByte(strMacIpek), strMacIpek.length()/2);
		if(iRet!=0)
		{
			LogUtils.e(" DuptInitial MAC_KEY  err iRet= " + iRet);
			data1.put("errorMessage","DuptInitial MAC_KEY err iRet ="+iRet);
			mEncryptListener.onReturnInjectSessionKeyResult(false,data1);
			return;
		}

		// The success callback carries an empty table.
		mEncryptListener.onReturnInjectSessionKeyResult(true,data1);
	}
	

}
