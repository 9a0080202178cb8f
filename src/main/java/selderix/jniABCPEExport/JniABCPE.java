/*
 * Loads a native card and EMV kernel and pairs its static native entry points (card detection,
 * AID/CAPK lists, PBOC and online-result steps) with static Java callbacks that the kernel
 * invokes. Each callback hands its event to one of four process-wide holders: the check-card
 * listener, the PBOC handler, the online-result handler or the EMV transaction listener. Binary
 * payloads are either decoded into Strings with the platform default charset or expanded through
 * PeAppFuns.BcdToAsc into arrays twice their input length before delivery. The matching setter
 * must run before the kernel raises an event; a null holder means the event reaches no handler.
 */
package selderix.jniABCPEExport;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.selderix.i9000s.api.utils.LogUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * 刷卡联机EMV交易接口类 （非阻塞模式）
 * 
 */
public class JniABCPE {

	static {
		// Runs once on first use of the class, so the kernel is bound before any native method
		// here can be called; if the library cannot be loaded, class initialization itself fails.
		System.loadLibrary("BCMPEKernal");
	}
	
	/**
	 * Handler of check card.
	 *检卡事件回调接口
	 */
	public static interface JniABCPECheckCardListener {
		/**
		 * Interface definition for a callback when get magnetic card's info.
		 * 
		 * @param trackData
		 *            Hashtable of magnetic data.
		 */
		void onFindMagCard(Hashtable<String, Object> trackData);

		/**
		 * @Function 刷卡失败时
		 * 
		 * 
		 */
		void onSwipeCardFail();

		/**
		 * @brief Interface definition for a callback when get IC card's info.
		 */
		void onFindICCard();

		/**
		 * @brief Interface definition for a callback when get RF card's info.
		 */
		void onFindRFCard();

		/**
		 * @brief Interface definition for a callback when check card timeout.
		 */
		void onTimeout();

		/**
		 * @brief Interface definition for a callback when check card canceled.
		 */
		void onCanceled();

		/**
		 * @brief Interface definition for a callback when check card error.
		 * 
		 * @param object
		 *            error message.
		 */
		void onError(String object);
	}

	/**
	 * Single static target shared by all check-card callbacks; setting a new listener replaces the
	 * old one for every later event.
	 */
	static JniABCPECheckCardListener mCheckCardListener = null;

	/**
	 * @brief Set listener of check card
	 * 
	 * @param aListener
	 */
	public static void setCheckCardListener(JniABCPECheckCardListener aListener) {
		// Passing null stops delivery: every check-card callback tests for null and then does
		// nothing.
		mCheckCardListener = aListener;
	}

	/**
	 * @brief Check card timeout.
	 */
	public static void JniABConTimeout() {
		if (mCheckCardListener != null) {
			mCheckCardListener.onTimeout();
		}
	}

	/**
	 * @brief RF card activated.
	 */
	public static void JniABConCardActivate() {
		// A contactless activation is reported to the listener as an RF card find.
		if (mCheckCardListener != null) {
			mCheckCardListener.onFindRFCard();
		}
	}

	/**
	 * @brief Check card error.
	 * @param error
	 *            error code.
	 * @param object
	 *            error message.
	 */
	public static void JniABCChkonError(int error, byte[] object) {
		// Only the message reaches the listener; the numeric error code is not forwarded.
		if (mCheckCardListener != null) {

			// Decoded with the platform default charset; object must not be null, because new
			// String rejects a null array.
			String strerr = new String(object);
			mCheckCardListener.onError(strerr);
		}
	}

	/**
	 * @brief Check card power up.
	 */
	public static void JniABConCardPowerUp() {
		// A contact card power-up is reported as an IC card find.
		if (mCheckCardListener != null) {
			mCheckCardListener.onFindICCard();
		}
	}

	/**
	 * Upper bound on the bytes copied for one track in GetMagCardStr.
	 */
	final static int MAX_TRACK_LEN = 512;

	/**
	 * @brief Parses track data tagged 0xD1/0xD2/0xD3, each followed by a length byte.
	 */
	public static String[] GetMagCardStr(byte[] Tracks) {
		// i is a single cursor shared by all three tag checks. For example, with
		// {D1,03,'A','B','C',D2,02,'1','2',D3,00}, track 1 gives "ABC" and i=5, track 2 gives "12"
		// and i=9, and track 3 has length 0 and stays "".
		int i = 0;
		int Tlen = 0;

		// Every slot starts as an empty string, so an absent or zero-length track yields "" and
		// never null.
		String Str[] = new String[3];
		Str[0] = "";
		Str[1] = "";
		Str[2] = "";

		// The tags are only recognized in the order D1, D2, D3. When a tag is absent, i does not
		// move and the next check reads the same byte. Each check reads Tracks[i], so the array
		// must extend at least one byte past the previous track.
		if (Tracks[i] == (byte) 0xD1) {
			i++;
			// The length is a signed Java byte, so length bytes of 0x80 and above read as negative
			// and fall into the no-data branch.
			Tlen = Tracks[i];
			i++;
			if (Tlen > 0) {
				if (Tlen > MAX_TRACK_LEN)
					Tlen = MAX_TRACK_LEN;
				byte Btrack1[] = new byte[Tlen];
				// The array must hold Tlen bytes after the length byte; otherwise arraycopy throws
				// IndexOutOfBoundsException.
				System.arraycopy(Tracks, i, Btrack1, 0, Tlen);
				Str[0] = new String(Btrack1);
				i += Tlen;
				Log.d("轨道1=", "len=" + Tlen);
			}
		}

		// As with track 1, i moves past the length byte whatever the length, so the next tag
		// check reads from the right offset even when this length is zero.
		if (Tracks[i] == (byte) 0xD2) {
			i++;
			Tlen = Tracks[i];
			i++;
			if (Tlen > 0) {
				if (Tlen > MAX_TRACK_LEN)
					Tlen = MAX_TRACK_LEN;
				byte Btrack2[] = new byte[Tlen];
				System.arraycopy(Tracks, i, Btrack2, 0, Tlen);
				Str[1] = new String(Btrack2);
				i += Tlen;
				Log.d("轨道2=", "len=" + Tlen);
			}
		}
		if (Tracks[i] == (byte) 0xD3) {
			i++;
			// Here the cursor passes the length byte only inside the non-empty branch; nothing is
			// read after this block, so the result is the same either way.
			Tlen = Tracks[i];
			if (Tlen > 0) {
				if (Tlen > MAX_TRACK_LEN)
					Tlen = MAX_TRACK_LEN;
				byte Btrack2[] = new byte[Tlen];
				i++;
				System.arraycopy(Tracks, i, Btrack2, 0, Tlen);
				Str[2] = new String(Btrack2);
				i += Tlen;
				Log.d("轨道3=", "len=" + Tlen);
			}
		}
		return Str;
	}

	/**
	 * Builds the table for encrypted swipe data. Each present item is expanded to an output array
	 * twice its input length, so an 8-byte KSN becomes a 16-character string. Keys appear only for
	 * data that was supplied.
	 */
	public static void JniABConCardSwiped(byte[] ksn, byte[] track1,
			int track1Length, byte[] track2, int track2Length, byte[] track3,
			int track3Length) {

		if (mCheckCardListener != null) {

			Hashtable<String, Object> trackdata = new Hashtable<String, Object>();

			// A null KSN leaves the "KSN" key out of the table and is only logged.
			if (ksn != null) {
				byte[] KSN_ASC = new byte[ksn.length * 2];
				PeAppFuns.BcdToAsc(KSN_ASC, ksn, KSN_ASC.length);
				String strKSN = new String(KSN_ASC);
				trackdata.put("KSN", strKSN);
			} else
				Log.e("JniABConCardSwiped", "KSN== null");

			// A zero length skips the track even when the array is present. The stored length is
			// the value the native side passed, written as a decimal String, and it can differ
			// from track1.length.
			if (track1Length != 0) {
				if (track1 != null) {
					trackdata.put("track1Length", "" + track1Length);
					byte[] encTrack1_ASC = new byte[track1.length * 2];
					PeAppFuns.BcdToAsc(encTrack1_ASC, track1,
							encTrack1_ASC.length);
					String strEncTrack1 = new String(encTrack1_ASC);
					trackdata.put("encTrack1", strEncTrack1);
				} else
					Log.e("JniABConCardSwiped", "encTrack1== null");

			}

			if (track2Length != 0) {
				if (track2 != null) {
					trackdata.put("track2Length", "" + track2Length);
					byte[] encTrack2_ASC = new byte[track2.length * 2];
					PeAppFuns.BcdToAsc(encTrack2_ASC, track2,
							encTrack2_ASC.length);
					String strEncTrack2 = new String(encTrack2_ASC);
					trackdata.put("encTrack2", strEncTrack2);
				} else
					Log.e("JniABConCardSwiped", "encTrack2== null");
			}

			if (track3Length != 0) {
				if (track3 != null) {
					trackdata.put("track3Length", "" + track3Length);
					byte[] encTrack3_ASC = new byte[track3.length * 2];
					PeAppFuns.BcdToAsc(encTrack3_ASC, track3,
							encTrack3_ASC.length);
					String strEncTrack3 = new String(encTrack3_ASC);
					trackdata.put("encTrack3", strEncTrack3);
				} else
					Log.e("JniABConCardSwiped", "encTrack3== null");
			}

			// Called even if no key was added, so the listener can receive an empty table.
			mCheckCardListener.onFindMagCard(trackdata);
		}
	}

	// 直接解析出三个字符串
	public static void JniABConCardSwiped1(byte[] Tracks) {
		if (mCheckCardListener != null) {

			// Parsing only happens when a listener is registered, so a malformed buffer cannot
			// throw while no listener is set.
			String str[] = GetMagCardStr(Tracks);

			Hashtable<String, Object> trackdata = new Hashtable<String, Object>();

			// An empty track is stored as the literal text "null". Hashtable rejects null values,
			// so consumers must compare against that text rather than test for a missing key.
			if (!TextUtils.isEmpty(str[0])) {
				trackdata.put("track1", str[0]);
			} else {
				trackdata.put("track1", "null");
				LogUtils.d("track1 has no data ");
			}
			if (!TextUtils.isEmpty(str[1])) {
				trackdata.put("track2", str[1]);
			} else {
				trackdata.put("track2", "null");
				LogUtils.d("track2 has no data ");
			}
			if (!TextUtils.isEmpty(str[2])) {
				trackdata.put("track3", str[2]);
			} else {
				trackdata.put("track3", "null");
				LogUtils.d("track3 has no data ");
			}
			mCheckCardListener.onFindMagCard(trackdata);
		}
	}

	public static void JniABConOnSwipeCardFail() {

		if (mCheckCardListener != null) {

			mCheckCardListener.onSwipeCardFail();
		}
	}

	/*****************************
	 * Native Method About Check Card
	 *****************************/

	native public static int CCgetAppslen();

	/**
	 * 刷卡的启动函数
	 * 
	 * @param cardType
	 * @param cardTimeout
	 * @return
	 */
	native public static int CCcheckCard(byte cardType, int cardTimeout);

	/**
	 * 刷卡的停止函数
	 * 
	 * @return
	 */
	native public static int CCstopCheckCard();

	/**
	 * AID Function
	 */
	native public static int CCupdateAIDAdd(byte[] aid, int len);

	native public static int CCupdateAIDRemove(byte[] aid, int len);

	native public static int CCupdateAIDClr();

	/**
	 * CAPK Function
	 */
	native public static int CCupdateCAPKAdd(byte[] capk, int len);

	native public static int CCupdateCAPKRemove(byte[] capk, int len);

	native public static int CCupdateCAPKClr();

	native public static int CCSetOfflinePin(String pin);

	/**
	 * EMV Function
	 */
	native public static void CCsetEMVData(byte[] data, int len);

	native public static int CCenPinBlock(byte[] amt, int pintype,
			byte[] pandata, byte[] pinblock);

	/**
	 * PBOC Function
	 */

	native public static void PBOCAllInit();

	native public static void PBOCAllUnInit();

	/**
	 * PBOC Function
	 */
	native public static void CCimportAmount(int amount);

	native public static void CCimportAppSelect(int select);

	native public static void CCimportPin(int len, byte[] randNum, int length);

	native public static void CCimportCertConfirmResult(int bCertConfirmed);

	native public static void CCimportCardConfirmResult(int confirmed);

	native public static void LogOutEnable(int _enable);

	native public static void SetTextLogPath(byte[] path);

	native public static int SleepEnableSuspend(int sec);

	native public static int SleepSuspendTimeout(int sec);

	native public static int GMax3250Open();

	native public static int GMax3250Close();

	/*****************************
	 * pboc_AllinOneCard Function
	 *****************************/
	static JniABCPEPBOCHandler pPBOCHandler = null;

	/**
	 * Target for every Jni* PBOC callback below; the last call to this setter wins.
	 */
	public static void setPBOCHandler(JniABCPEPBOCHandler aHandler) {
		pPBOCHandler = aHandler;
	}

	native public static void CCabortPBOC();

	native public static void CCstartPBOC(int Cardtype, int Amt, int Other_Amt,
			int CurrCode, int CountryCode, int TerminalType, int SupportPBOC,
			byte[] TRANS_TYPE, byte[] bTmlno, byte[] SupportPrivateBrands,
			int iTRANS_TYPE_Lenght, int iSupportPrivateBrands_Lenght);

	public static void JniABConRequestAmount(int amt) {
		if (pPBOCHandler != null) {
			// The kernel's argument is passed on as requestAmountType.
			pPBOCHandler.requestImportAmount(amt);
		}
	}

	/**
	 * jni回调java层函数，脱机确认小费
	 */
	public static void JniABCRequestTipsConfirm(byte[] bMsg) {
		// The message is decoded before the null check, so bMsg must be non-null even when no
		// handler is set.
		String strMsg = new String(bMsg);
		if (pPBOCHandler != null)
			pPBOCHandler.requestTipsConfirm(strMsg);
	}

	/**
	 * jni回调java层函数，[所有交易结果]
	 */
	public static void JniABConTransactionResult(int ilTransResult) {
		// Only the low 8 bits survive; for example, 0x1FF becomes (byte)0xFF, which is -1.
		byte bResult = (byte) (ilTransResult & 0xFF);
		if (pPBOCHandler != null)
			pPBOCHandler.onTransResult(bResult);
	}

	/**
	 * jni回调java层函数，[错误]
	 */
	public static void JniABConError(int erroCode) {
		// The code is sent as its decimal text; for example, -3 becomes "-3".
		if (pPBOCHandler != null)
			pPBOCHandler.onErrorKernel("" + erroCode);
	}

	/**
	 * jni回调java层函数，脱机转联机
	 */
	public static void JniABConRequestOnlineProcess(byte[] bsARQC,
			byte[] bsKsn) {
		if (pPBOCHandler != null) {

			// Both arrays must be non-null. Each expanded copy is twice as long as its input, so a
			// 5-byte input gives 10 characters.
			byte[] ARQC_TLV_ASC = new byte[bsARQC.length * 2];
			byte[] REVERSAL_TLV_ASC = new byte[bsKsn.length * 2];
			PeAppFuns.BcdToAsc(ARQC_TLV_ASC, bsARQC, ARQC_TLV_ASC.length);
			PeAppFuns.BcdToAsc(REVERSAL_TLV_ASC, bsKsn,
					REVERSAL_TLV_ASC.length);
			String strEnField55Data = new String(ARQC_TLV_ASC);
			String strKsn = new String(REVERSAL_TLV_ASC);

			// The expanded bsKsn goes in as the ksn argument and the expanded bsARQC as
			// field55Data, which matches the interface's parameter order.
			pPBOCHandler.onRequestOnline(strKsn, strEnField55Data);
		}
	}

	/**
	 * jni回调java层函数，读卡片中的脱机消费数据[钱包]，未实现
	 */
	public static void JniABConReadCardOffLineBalance() {
	}

	/**
	 * jni回调java层函数，读卡片中的交易日志，未实现
	 */
	public static void JniABConReadCardTransLog() {
	}

	/**
	 * jni回调java层函数，读卡片中的转入日志，未实现
	 */

	public static void JniABConReadCardLoadLog() {
	}

	/**
	 * jni回调java层函数，输入用户证件
	 */
	public static void JniABConConfirmCertInfo(int ilCertType,
			byte[] BcertInfo) {
		// Every exception is swallowed, including one thrown by the handler's requestUserAuth, so
		// the kernel never sees a failure from this path.
		try {
			String certInfo = new String(BcertInfo);
			if (pPBOCHandler != null)
				pPBOCHandler.requestUserAuth(ilCertType, certInfo);
		} catch (Exception e) {
		}
	}

	/**
	 * jni回调java层函数，请输入PIN
	 */
    public static void JniABConRequestInputPIN(int bOnlinePIN, int lasttimeFlag) {
        //lasttimeFlag里包含着脱机密码重试次数；0 代表 最后一次 输入机会；
        Log.d("JniABConRequestInputPIN", "JniABConRequestInputPIN start ");
        // The flag ends up true only for an offline PIN whose lasttimeFlag is 0; it is handed to
        // requestImportPin as alsoInputAmountFlag.
        Boolean blastTimeFlag = true;
        String amt = "";
        blastTimeFlag = false;

        if (pPBOCHandler != null) {
            // Any value other than 1 takes the offline branch. The variable amt holds the prompt
            // text and is passed as aprompt.
            if (bOnlinePIN == 1) {
                amt = "请输入联机密码";
            } else {
                amt = "请输入脱机密码";
                if (lasttimeFlag == 0)
                    blastTimeFlag = true;
            }

            // bOnlinePIN is passed unchanged as numOfPIN.
            pPBOCHandler.requestImportPin(bOnlinePIN, blastTimeFlag, amt);
        }
    }

	/**
	 * jni回调java层函数，请确认卡信息
	 */
	public static void JniABConConfirmCardInfo(byte[] bsPan) {
		if (pPBOCHandler != null) {
			// The PAN is decoded with the platform default charset before it is handed over.
			String strPan = new String(bsPan);
			pPBOCHandler.onConfirmCardInfo(strPan);
		}
	}

	/**
	 * jni回调java层函数，选择应用时的回调接口
	 * 
	 * 应用标签以"\r\n"分隔；最多取10个。
	 */
	public static void JniABConSelectApplication(byte[] appNameList) {

		if (pPBOCHandler != null) {

			// An entry counts only when "\r\n" follows it. For example, "A\r\nB\r\nC" yields A and
			// B; the trailing C is dropped because no terminator follows it. Back-to-back
			// separators produce empty entries.
			int loop = 0;
			int eindex = 0;
			int sindex = 0;
			String appstr = "";
			String str = "";
			List<String> appList = new ArrayList<String>();
			str = new String(appNameList);
			for (loop = 0; loop < 10; loop++) {
				eindex = str.indexOf("\r\n", sindex);
				if (eindex == -1)
					break;
				appstr = str.substring(sindex, eindex);

				Log.d("jnipboc", "App:" + appstr);
				appList.add(appstr);
				sindex = eindex + 2;
			}

			String[] aids = new String[appList.size()];
			for (loop = 0; loop < appList.size(); loop++) {
				aids[loop] = appList.get(loop);
			}
			// Passes 0 as numOfAid; the number of applications is the length of the aids array.
			pPBOCHandler.requestAidSelect(0, aids);

		}
	}

	/**
	 * jni回调java层函数，电子现金小费确认，未实现
	 */
	public static void JniABCRequestEcashTipsConfirm() {
	}

	// 处理联机结果
	native public static void CCinputOnlineResult(byte bOnlineResult,
			byte[] bsRetData, int iRetDataLenght, byte[] bsIc55Data,
			int iIc55DataLenght, byte[] bsField55Data, int iField55DataLenght);

	/**
	 * Bundle keys follow the parameters, not the local variable names: bsRetData goes to
	 * RESULT_TLV, bsIc55Data to SCRIPT_TLV and bsField55Data to REVERSAL_TLV. A null array leaves
	 * its key absent, and iProcessRet is forwarded unchanged.
	 */
	public static void JnionProccessResult(int iProcessRet, byte[] bsRetData,
			byte[] bsIc55Data, byte[] bsField55Data) {
		if (pOnlineResultHandler != null) {

			byte[] ARQC_TLV_ASC = null;
			byte[] REVERSAL_TLV_ASC = null;
			byte[] Input_TLV_ASC = null;

			String strIc55Data = "";
			String strRetData = "";
			String strField55Data = "";
			Bundle data = new Bundle();

			if (bsRetData != null) {

				ARQC_TLV_ASC = new byte[bsRetData.length * 2];
				PeAppFuns.BcdToAsc(ARQC_TLV_ASC, bsRetData, ARQC_TLV_ASC.length);
				strRetData = new String(ARQC_TLV_ASC);
				data.putString("RESULT_TLV", strRetData);

			}
			if (bsIc55Data != null) {

				Input_TLV_ASC = new byte[bsIc55Data.length * 2];
				PeAppFuns.BcdToAsc(Input_TLV_ASC, bsIc55Data,
						Input_TLV_ASC.length);
				strIc55Data = new String(Input_TLV_ASC);
				data.putString("SCRIPT_TLV", strIc55Data);
			}
			if (bsField55Data != null) {

				REVERSAL_TLV_ASC = new byte[bsField55Data.length * 2];
				PeAppFuns.BcdToAsc(REVERSAL_TLV_ASC, bsField55Data,
						REVERSAL_TLV_ASC.length);
				strField55Data = new String(REVERSAL_TLV_ASC);
				data.putString("REVERSAL_TLV", strField55Data);
			}

			pOnlineResultHandler.onProccessResult(iProcessRet, data);
		}
	}

	/**
	 * Handler of verify online process.
	 */
	public static interface JniABCPEOnlineResultHandler {
		/**
		 * @brief Interface definition for a callback when online's process done
		 *        or occur exception..
		 * 
		 * @param result
		 *            the process result.
		 */
		void onProccessResult(int result, Bundle data);
	};

	/**
	 * Read by JnionProccessResult; while it is null, online results are dropped.
	 */
	static JniABCPEOnlineResultHandler pOnlineResultHandler = null;

	public static void setOnlineResultHandler(JniABCPEOnlineResultHandler aHandler) {
		pOnlineResultHandler = aHandler;
	}

	/**
	 * Separate from pPBOCHandler; the EMV-style callbacks below use only this listener.
	 */
	static JniEmvTransListener mEmvTransListener;

	/**
	 * Handler of EMV Transaction
	 * 
	 */
	public interface JniEmvTransListener {
		public void onSelApp(List<String> appList, Boolean bFirstSelect);
		public void onConfirmCardNo(String cardNo);
		public void onCardHolderInputPin(int keyIndex, String cardno, int cardno_len,
				String amount, int timeout, int pinTrys, int isOnlinePin);

		public void onPinPress(byte c);
		public void onCertVerify(String inputTip, String certNo);

		public void onOnlineProc(Bundle data);
		public void onFinish(final int nCode, final Bundle extraData);

	}

	/**
	 * @brief Set listener of EMV transaction
	 * 
	 * @param aListener
	 */
	public static void setEmvTransListener(JniEmvTransListener aListener) {
		mEmvTransListener = aListener;
	}

	/**
	 * cardno must be non-null because its length is computed. cardno_len is the String length, so
	 * "12345678" gives 8.
	 */
	public static void onCardHolderInputPin(int keyIndex, String cardno,
			String amount, int timeout, int pinTrys,
			int isOnlinePin) {

		Boolean lbIsOnLinePIN = false;
		Log.d("jnipboc", "onCardHolderPwd");

		String stramount = amount;
		if (mEmvTransListener != null) {
			Log.d("jnipboc", "onCardHolderPwd is OK");
			Log.d("jnipboc", "cardNo:" + cardno);
			Log.d("jnipboc", "stramount" + stramount);

			// amount and the remaining arguments pass through unchanged.
			mEmvTransListener.onCardHolderInputPin(keyIndex, cardno, cardno.length(),
					stramount, timeout, pinTrys, isOnlinePin);
		} else
			Log.d("jnipboc", "onCardHolderPwd is NULL");
	}

	/**
	 * Only isFirstSelect == 1 means a first selection; every other value gives false.
	 */
	public static void onSelApp(byte[] appNameList, int isFirstSelect) {

		Boolean blFirstSelect = false;
		Log.d("jnipboc", "onWaitAppSelect");
		if (isFirstSelect == 1) {
			blFirstSelect = true;
		} else
			blFirstSelect = false;

		if (mEmvTransListener != null) {
			Log.d("jnipboc", "mEmvTransListener is OK");

			int loop = 0;
			int eindex = 0;
			int sindex = 0;
			String appstr = "";
			String str = "";
			List<String> appList = new ArrayList<String>();
			str = new String(appNameList);
			// Uses the same "\r\n" split and 10-entry limit as JniABConSelectApplication, but
			// hands over the List itself instead of copying it into an array.
			for (loop = 0; loop < 10; loop++) {
				eindex = str.indexOf("\r\n", sindex);
				if (eindex == -1)
					break;
				appstr = str.substring(sindex, eindex);

				Log.d("jnipboc", "App:" + appstr);
				appList.add(appstr);
				sindex = eindex + 2;
			}

			mEmvTransListener.onSelApp(appList, blFirstSelect);
		} else
			Log.d("jnipboc", "mEmvTransListener=NULL");
	}

	public static void onConfirmCardNo(String cardno) {

		Log.d("jnipboc", "onConfirmCardNo");
		// When no listener is set, the call is only logged.
		if (mEmvTransListener != null) {
			Log.d("jnipboc", "mEmvTransListener is OK");
			mEmvTransListener.onConfirmCardNo(cardno);
		} else
			Log.d("jnipboc", "mEmvTransListener is NULL");
	}

	public static void onPinPress(byte c) {

		if (mEmvTransListener != null) {
			// Each key event is forwarded raw; nothing here interprets the byte.
			mEmvTransListener.onPinPress(c);
		}
	}

	public static void onCertVerify(String inputTip, String certNo) {

		if (mEmvTransListener != null) {
			mEmvTransListener.onCertVerify(inputTip, certNo);
		}
	}

	public static void onOnlineProc(byte[] PinBlock, byte[] cardSn) {

		if (mEmvTransListener != null) {

			// The two arrays travel under the keys "pin" and "cardSN" for the listener to read
			// back.
			Bundle data = new Bundle();
			data.putByteArray("pin", PinBlock);
			data.putByteArray("cardSN", cardSn);
			Log.d("jnipboc", "onOnlineProc() start call");
			mEmvTransListener.onOnlineProc(data);
			Log.d("jnipboc", "onOnlineProc() End call");
		}
	}

	/**
	 * Handler of C Pboc.
	 */
	public static interface JniABCPEPBOCHandler {
		/**
		 * 获取输入的金额 and 非阻塞
		 */
		void requestImportAmount(int requestAmountType);

		/**
		 * 确认小费 and 非阻塞
		 */
		void requestTipsConfirm(String amount);

		/**
		 * 选择应用
		 * 
		 * @param numOfAid
		 * @param lszAidList
		 */
		void requestAidSelect(int numOfAid, String[] lszAidList);

		/**
		 * 获取用户密码
		 * 
		 * @param numOfPIN
		 * @param alsoInputAmountFlag
		 * @param aprompt
		 */
		void requestImportPin(int numOfPIN, boolean alsoInputAmountFlag,
				String aprompt);

		/**
		 * 确认卡号 and 非阻塞
		 * 
		 * @param cardNumber
		 */
		void onConfirmCardInfo(String cardNumber);

		/**
		 * 输入用户证件
		 */
		void requestUserAuth(int ilCertType, String certInfo);

		/**
		 * jni回调java层函数，脱机转联机
		 */
		void onRequestOnline(String ksn, String field55Data);

		/**
		 * jni回调java层函数，所有交易结果，
		 */
		void onTransResult(byte result);

		/**
		 * jni回调java层函数，错误
		 */
		void onErrorKernel(String erroCode);
	};

}
