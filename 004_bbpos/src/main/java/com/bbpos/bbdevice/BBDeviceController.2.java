package com.bbpos.bbdevice;

import android.content.Context;
import android.os.Build;
import com.bbpos.bb03z.AudioController;
import com.bbpos.bbdevice001.BarcodeReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Locale;

/**
 * Controller for the communication between the Android device and the BBDevice
 * reader.
 */
public class BBDeviceController {
	/**
	 * Contains the list of possible communication channels.
	 */
	enum ConnectionType {
		NONE,
		AUDIO,
		BLUETOOTH_2,
		BLUETOOTH_4,
		SERIAL,
		USB
	}

	/**
	 * This interface is used to receive callbacks
	 * from BBDeviceSPoCController
	 */
	public interface BBDeviceControllerSPoCListener {

		/**
		 * Notifies if the secure provisioning is required
		 */
		public void onSPoCRequestSecureProvisioning();

		/**
		 * Notifies if the secure provisioning was performed successfully
		 */
		public void onSPoCSecureProvisioningCompleted();
		public void onSPoCError(SPoCError error, String initData);
	}

	/**
	 * Filled once in the static initializer below and read afterwards.
	 */
	static final Hashtable<String, Integer> codeTypes = new Hashtable<String, Integer>();

	/** Command prefix chosen from the device model and its rate. */
	static byte COMMAND_BDK_PREFIX;
	/** Rate chosen from the device model. */
	static int modelRate;

	static {
		// Models in this list use the alternate set of command prefixes
		boolean altPrefix = false;
		// Build.MODEL is compared ignoring case but must otherwise match in full. Some models here
		// also appear in a rate list below (MT620 with 2000, XT800 and ST25i with 4000), so both
		// choices combine to pick the prefix.
		if ((Build.MODEL.equalsIgnoreCase("mb860"))
				|| Build.MODEL.equalsIgnoreCase("droid2")
				|| Build.MODEL.equalsIgnoreCase("LG-P920") || Build.MODEL.equalsIgnoreCase("DROIDX")
				|| Build.MODEL.equalsIgnoreCase("MB525") || Build.MODEL.equalsIgnoreCase("ME722")
				|| Build.MODEL.equalsIgnoreCase("MT870") || Build.MODEL.equalsIgnoreCase("XT800")
				|| Build.MODEL.equalsIgnoreCase("XT882")
				|| Build.MODEL.equalsIgnoreCase("ME600") || Build.MODEL.equalsIgnoreCase("HTC T528w")
				|| Build.MODEL.equalsIgnoreCase("milestone") || Build.MODEL.equalsIgnoreCase("MB855")
				|| Build.MODEL.equalsIgnoreCase("DROID RAZR HD")
				|| Build.MODEL.equalsIgnoreCase("MT680") || Build.MODEL.equalsIgnoreCase("GT-P3110")
				|| Build.MODEL.equalsIgnoreCase("XT702") || Build.MODEL.equalsIgnoreCase("ST25i")
				|| Build.MODEL.equalsIgnoreCase("Q10") || Build.MODEL.equalsIgnoreCase("ME525+")
				|| Build.MODEL.equalsIgnoreCase("MB612") || Build.MODEL.equalsIgnoreCase("XT1058")
				|| Build.MODEL.equalsIgnoreCase("DROID Pro")
				|| Build.MODEL.equalsIgnoreCase("DROID X2")
				|| Build.MODEL.equalsIgnoreCase("Motorola Electrify")
				|| Build.MODEL.equalsIgnoreCase("MT620")) {
			altPrefix = true;
		}
		// The rate lists are checked in order and the first match wins. A model listed under 2000
		// would never reach the 4000 check.
		if (Build.MODEL.equalsIgnoreCase("L39H") || Build.MODEL.equalsIgnoreCase("C6902")
				|| Build.MODEL.equalsIgnoreCase("C6903") || Build.MODEL.equalsIgnoreCase("C6906")
				|| Build.MODEL.equalsIgnoreCase("GT-I8268")
				|| Build.MODEL.equalsIgnoreCase("vivo S3")
				|| Build.MODEL.equalsIgnoreCase("G17") || Build.MODEL.equalsIgnoreCase("GHONG W100")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A65")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A366t")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A520")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A500") || Build.MODEL.equalsIgnoreCase("XT390")
				|| Build.MODEL.equalsIgnoreCase("VS930 4G")
				|| Build.MODEL.equalsIgnoreCase("GT-S6102")
				|| Build.MODEL.equalsIgnoreCase("SCH-R680")
				|| Build.MODEL.equalsIgnoreCase("MT620") || Build.MODEL.equalsIgnoreCase("Huawei-M835")
				|| Build.MODEL.equalsIgnoreCase("VS840 4G")
				|| Build.MODEL.equalsIgnoreCase("LG-LS840")
				|| Build.MODEL.equalsIgnoreCase("LG-P999") || Build.MODEL.equalsIgnoreCase("SCH-I200")
				|| Build.MODEL.equalsIgnoreCase("SGH-T769")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI T8950")
				|| Build.MODEL.equalsIgnoreCase("YUSUN--W 800")
				|| Build.MODEL.equalsIgnoreCase("ZTE-T U830") || Build.MODEL.equalsIgnoreCase("IM-A850K")) {
			modelRate = 2000;
		} else if ((Build.MODEL.equalsIgnoreCase("Lenovo A360"))
				|| Build.MODEL.equalsIgnoreCase("Lenovo A690")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A789")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A798T")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S720")
				|| Build.MODEL.equalsIgnoreCase("Lenovo S880")
				|| Build.MODEL.equalsIgnoreCase("Nexus One")
				|| Build.MODEL.equalsIgnoreCase("HTC One X")
				|| Build.MODEL.equalsIgnoreCase("HTC X920e")
				|| Build.MODEL.equalsIgnoreCase("TOOKY T1982")
				|| Build.MODEL.equalsIgnoreCase("TOOKY T85") || Build.MODEL.equalsIgnoreCase("Hyundai H6")
				|| Build.MODEL.equalsIgnoreCase("HUAWEI T8951")
				|| Build.MODEL.equalsIgnoreCase("R801") || Build.MODEL.equalsIgnoreCase("XT800")
				|| Build.MODEL.equalsIgnoreCase("MI 1SC")
				|| Build.MODEL.equalsIgnoreCase("MI-One Plus")
				|| Build.MODEL.equalsIgnoreCase("MI 2") || Build.MODEL.equalsIgnoreCase("MI 2S")
				|| Build.MODEL.equalsIgnoreCase("LG-LS970")
				|| Build.MODEL.equalsIgnoreCase("LG-E975") || Build.MODEL.equalsIgnoreCase("ST25i")
				|| Build.MODEL.equalsIgnoreCase("LT22i")
				|| Build.MODEL.equalsIgnoreCase("K-Touch W619")
				|| Build.MODEL.equalsIgnoreCase("U705T") || Build.MODEL.equalsIgnoreCase("HTC One X+")
				|| Build.MODEL.equalsIgnoreCase("C771")
				|| Build.MODEL.equalsIgnoreCase("ADR6400L")
				|| Build.MODEL.equalsIgnoreCase("VS920 4G") || Build.MODEL.equalsIgnoreCase("LG-E739")
				|| Build.MODEL.equalsIgnoreCase("LG-MS840")
				|| Build.MODEL.equalsIgnoreCase("7260A")
				|| Build.MODEL.equalsIgnoreCase("Lenovo P700i") || Build.MODEL.equalsIgnoreCase("R811")
				|| Build.MODEL.equalsIgnoreCase("GT-I9082i")
				|| Build.MODEL.equalsIgnoreCase("R821T") || Build.MODEL.equalsIgnoreCase("2013022")
				|| Build.MODEL.equalsIgnoreCase("Lenovo A750")
				|| Build.MODEL.equalsIgnoreCase("H30-T00")
				|| Build.MODEL.equalsIgnoreCase("HTC S720t")
				|| Build.MODEL.equalsIgnoreCase("GT-I9082")
				|| Build.MODEL.equalsIgnoreCase("S36h")
				|| Build.MODEL.equalsIgnoreCase("SAMSUNG-SGH-I717")
				|| Build.MODEL.equalsIgnoreCase("SM-N9009")
				|| Build.MODEL.equalsIgnoreCase("SM-N9005")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9300")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9305")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SHV-E210")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-T999")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-I747")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-R530")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I535")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SPH-L710")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-I9308")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I939")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N064")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-06D")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SGH-N035")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SC-03E")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-J021")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCL21")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7500")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("GT-P7510")
				|| Build.MODEL.toUpperCase(Locale.ENGLISH).contains("SCH-I905")) {
			modelRate = 4000;
		} else {
			// Any model not listed in either rate list gets this rate.
			modelRate = 7350;
		}

		// The prefix is derived from both choices. Each alternate value is the normal value plus
		// one: for example MT620 gives rate 2000 and alternate prefix 3, where a non-alternate
		// 2000 model gets 2. This runs once when the class loads, so both values stay fixed for
		// the life of the process.
		if (altPrefix) {
			if (modelRate == 2000) {
				COMMAND_BDK_PREFIX = 3;
			} else if (modelRate == 4000) {
				COMMAND_BDK_PREFIX = 1;
			} else {
				COMMAND_BDK_PREFIX = 17;
			}
		} else if (modelRate == 2000) {
			COMMAND_BDK_PREFIX = 2;
		} else if (modelRate == 4000) {
			COMMAND_BDK_PREFIX = 0;
		} else {
			COMMAND_BDK_PREFIX = 16;
		}

		// Keys are four-character, zero-padded strings, so lookups must use the same form: "108"
		// does not find "0108". Every value is 0, 2 or 3. Hashtable.get returns null for a key not
		// listed here, so callers must check for null before unboxing.
		codeTypes.put("0108", 0);
		codeTypes.put("0152", 0);
		codeTypes.put("0174", 0);
		codeTypes.put("0218", 0);
		codeTypes.put("0262", 0);
		codeTypes.put("0324", 0);
		codeTypes.put("0352", 0);
		codeTypes.put("0392", 0);
		codeTypes.put("0410", 0);
		codeTypes.put("0548", 0);
		codeTypes.put("0600", 0);
		codeTypes.put("0646", 0);
		codeTypes.put("0704", 0);
		codeTypes.put("0800", 0);
		codeTypes.put("0940", 0);
		codeTypes.put("0950", 0);
		codeTypes.put("0952", 0);
		codeTypes.put("0953", 0);
		codeTypes.put("0974", 0);
		codeTypes.put("0990", 0);
		codeTypes.put("0008", 2);
		codeTypes.put("0012", 2);
		codeTypes.put("0032", 2);
		codeTypes.put("0036", 2);
		codeTypes.put("0044", 2);
		codeTypes.put("0048", 3);
		codeTypes.put("0050", 2);
		codeTypes.put("0051", 2);
		codeTypes.put("0052", 2);
		codeTypes.put("0060", 2);
		codeTypes.put("0064", 2);
		codeTypes.put("0068", 2);
		codeTypes.put("0072", 2);
		codeTypes.put("0084", 2);
		codeTypes.put("0090", 2);
		codeTypes.put("0096", 2);
		codeTypes.put("0104", 2);
		codeTypes.put("0116", 2);
		codeTypes.put("0124", 2);
		codeTypes.put("0132", 2);
		codeTypes.put("0136", 2);
		codeTypes.put("0144", 2);
		codeTypes.put("0156", 2);
		codeTypes.put("0170", 2);
		codeTypes.put("0188", 2);
		codeTypes.put("0191", 2);
		codeTypes.put("0192", 2);
		codeTypes.put("0203", 2);
		codeTypes.put("0208", 2);
		codeTypes.put("0214", 2);
		codeTypes.put("0222", 2);
		codeTypes.put("0230", 2);
		codeTypes.put("0232", 2);
		codeTypes.put("0238", 2);
		codeTypes.put("0242", 2);
		codeTypes.put("0270", 2);
		codeTypes.put("0292", 2);
		codeTypes.put("0320", 2);
		codeTypes.put("0328", 2);
		codeTypes.put("0332", 2);
		codeTypes.put("0340", 2);
		codeTypes.put("0344", 2);
		codeTypes.put("0348", 2);
		codeTypes.put("0356", 2);
		codeTypes.put("0360", 2);
		codeTypes.put("0364", 2);
		codeTypes.put("0368", 3);
		codeTypes.put("0376", 2);
		codeTypes.put("0388", 2);
		codeTypes.put("0398", 2);
		codeTypes.put("0400", 3);
		codeTypes.put("0404", 2);
		codeTypes.put("0408", 2);
		codeTypes.put("0414", 3);
		codeTypes.put("0417", 2);
		codeTypes.put("0418", 2);
		codeTypes.put("0422", 2);
		codeTypes.put("0426", 2);
		codeTypes.put("0428", 2);
		codeTypes.put("0430", 2);
		codeTypes.put("0434", 3);
		codeTypes.put("0440", 2);
		codeTypes.put("0446", 2);
		codeTypes.put("0454", 2);
		codeTypes.put("0458", 2);
		codeTypes.put("0462", 2);
		codeTypes.put("0478", 2);
		codeTypes.put("0480", 2);
		codeTypes.put("0484", 2);
		codeTypes.put("0496", 2);
		codeTypes.put("0498", 2);
		codeTypes.put("0504", 2);
		codeTypes.put("0512", 3);
		codeTypes.put("0516", 2);
		codeTypes.put("0524", 2);
		codeTypes.put("0532", 2);
		codeTypes.put("0533", 2);
		codeTypes.put("0554", 2);
		codeTypes.put("0558", 2);
		codeTypes.put("0566", 2);
		codeTypes.put("0578", 2);
		codeTypes.put("0586", 2);
		codeTypes.put("0590", 2);
		codeTypes.put("0598", 2);
		codeTypes.put("0604", 2);
		codeTypes.put("0608", 2);
		codeTypes.put("0634", 2);
		codeTypes.put("0643", 2);
		codeTypes.put("0654", 2);
		codeTypes.put("0678", 2);
		codeTypes.put("0682", 2);
		codeTypes.put("0690", 2);
		codeTypes.put("0694", 2);
		codeTypes.put("0702", 2);
		codeTypes.put("0706", 2);
		codeTypes.put("0710", 2);
		codeTypes.put("0728", 2);
		codeTypes.put("0748", 2);
		codeTypes.put("0752", 2);
		codeTypes.put("0756", 2);
		codeTypes.put("0760", 2);
		codeTypes.put("0764", 2);
		codeTypes.put("0776", 2);
		codeTypes.put("0780", 2);
		codeTypes.put("0784", 2);
		codeTypes.put("0788", 3);
		codeTypes.put("0807", 2);
		codeTypes.put("0818", 2);
		codeTypes.put("0826", 2);
		codeTypes.put("0834", 2);
		codeTypes.put("0840", 2);
		codeTypes.put("0858", 2);
		codeTypes.put("0860", 2);
		codeTypes.put("0882", 2);
		codeTypes.put("0886", 2);
		codeTypes.put("0901", 2);
		codeTypes.put("0928", 2);
		codeTypes.put("0931", 2);
		codeTypes.put("0932", 2);
		codeTypes.put("0933", 2);
		codeTypes.put("0934", 2);
		codeTypes.put("0936", 2);
		codeTypes.put("0937", 2);
		codeTypes.put("0938", 2);
		codeTypes.put("0941", 2);
		codeTypes.put("0943", 2);
		codeTypes.put("0944", 2);
		codeTypes.put("0946", 2);
		codeTypes.put("0947", 2);
		codeTypes.put("0948", 2);
		codeTypes.put("0949", 2);
		codeTypes.put("0951", 2);
		codeTypes.put("0967", 2);
		codeTypes.put("0968", 2);
		codeTypes.put("0969", 2);
		codeTypes.put("0970", 2);
		codeTypes.put("0971", 2);
		codeTypes.put("0972", 2);
		codeTypes.put("0973", 2);
		codeTypes.put("0975", 2);
		codeTypes.put("0976", 2);
		codeTypes.put("0977", 2);
		codeTypes.put("0978", 2);
		codeTypes.put("0979", 2);
		codeTypes.put("0980", 2);
		codeTypes.put("0981", 2);
		codeTypes.put("0984", 2);
		codeTypes.put("0985", 2);
		codeTypes.put("0986", 2);
		codeTypes.put("0997", 2);
		codeTypes.put("0998", 2);
	}

	/** The listener of the BBDeviceController. */
	static BBDeviceControllerListener listener;

	/** The application context. */
	private static Context appContext;

	/**
	 * These fields are static and shared by every controller. Each construction replaces them, so
	 * only the most recent controller's helpers stay reachable through them.
	 */
	static AudioController audioController = null;
	static AudioHelper audioHelper = null;
	private static CommandChannel commandBuffer;
	private static BluetoothController bluetoothController;
	static BarcodeReader barcodeReader = null;
	static EventRouter eventRouter = null;
	/** Instance of the SPoC controller listener, created by reflection. */
	static Object connectionLock = null;
	static boolean hasOtaController = false;
	static boolean hasSPoCController = false;
	private static ClassLoader classLoader;

	static BBDeviceControllerSPoCListener spocListener;

	/* BLE client instance */
	BtLeSession btLeSession;

	/*Bluetooth client instance */
	BluetoothSession btSession;

	CommandState commandState;
	SPoCSecureChannel pairingHelper;

	/**
	 * Constructs the BBDeviceController with BBDeviceControllerListener.
	 * 
	 * @param context the application context
	 * @param controllerListener the listener of BBDeviceController
	 */
    BBDeviceController(Context context, BBDeviceControllerListener controllerListener) {
		DebugLog.debug("[BBDeviceController] [BBDeviceController]");
		// The context and listener are static, so a second controller replaces the first one's
		// values.
		appContext = context;
		listener = controllerListener;

		DebugLog.init();
		ControllerHolder.controller = this;

		clearDeviceId();
		commandBuffer = new CommandChannel(this);
		bluetoothController = new BluetoothController(context, this);
		audioHelper = new AudioHelper(this);
		eventRouter = new EventRouter(this);

		// The barcode reader must be created after eventRouter, because it is handed that router.
		barcodeReader = new BarcodeReader(context, eventRouter);

		setLinkType(ConnectionType.NONE);


		// Class.forName also initializes the class, so its static initializers run during this
		// check.
		hasOtaController = isClassAvailable("com.bbpos.bbdevice.ota.BBDeviceOTAController");

		hasSPoCController = isClassAvailable("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
		log("[BBDeviceController] [BBDeviceController] hasReferenceBBDeviceSPoCController : " + hasSPoCController);

		if (hasSPoCController) {
			// The listener class must be loadable by the same class loader that loaded this class.
			classLoader = BBDeviceController.class.getClassLoader();

			try {
				// connectionLock holds the listener instance. newInstance needs an accessible
				// no-argument constructor.
				Class<?> aClass = classLoader.loadClass("com.bbpos.bbdevice.MyBBDeviceSPoCControllerListener");
				log ("aClass.getName() = " + aClass.getName());
				connectionLock = aClass.newInstance();
				Method[] method = aClass.getDeclaredMethods();
				for (Method aMethod : method) {
					String mname = aMethod.getName();
					log ("mname = " + mname);
					// Every declared method with this name, in any letter case, is invoked with
					// this controller. Exceptions it throws are swallowed.
					if (mname.equalsIgnoreCase("setBBDeviceController")) {
						try {
							aMethod.invoke(connectionLock, this);
						} catch (InvocationTargetException e) {
						}
					}
				}
			} catch (ClassNotFoundException e) {
				// When the class is missing, only the stack trace is printed. connectionLock keeps
				// its previous value, which is null on first construction, and the next block
				// still runs with that value.
				e.printStackTrace();
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}

			// Any failure here, including a missing method, is caught and only logged, so
			// construction always continues. getInstance is invoked with a null receiver, so it
			// must be static and take a Context. setAccessible allows non-public methods to be
			// called.
			try {
				Class<?> aClass = classLoader.loadClass("com.bbpos.bbdevice.SPoC_BBDeviceSPoCController");
				log ("sClass.getName() = " + aClass.getName());
				Method getInstanceMethod = aClass.getDeclaredMethod("getInstance", Context.class);
				getInstanceMethod.setAccessible(true);
				Object aObject = getInstanceMethod.invoke(null, context);
				// The parameter type must be exactly Object for getDeclaredMethod to find this
				// method.
				Method setListener = aClass.getDeclaredMethod("setCallbackListener", Object.class);
				setListener.setAccessible(true);
				setListener.invoke(aObject, connectionLock);
			} catch (Throwable e) {
				log("[BBDeviceController] e : " + e.toString());
				e.printStackTrace();
			}

			// Created only when the SPoC class exists. Otherwise pairingHelper stays null.
			pairingHelper = new SPoCSecureChannel(this);
		}

		// These instance fields are null until this point in the constructor.
		commandState = new CommandState();
		btLeSession = new BtLeSession();
		btSession = new BluetoothSession(this);
	}

	/** Debug logging; intentionally does nothing. */
	private void log(String msg) {}

	/**
	 * The audio controller is created on the first call only. It uses the context and helper
	 * present at that moment, and later calls keep that instance even after a new construction.
	 */
	private void lazyInit() {
		if (null == audioController) {
			audioController = AudioController.getInstance(appContext, audioHelper);
		}
	}

	/**
	 * Only ClassNotFoundException is turned into false. Other errors raised while loading or
	 * initializing the class propagate to the caller.
	 */
	static boolean isClassAvailable(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException ex) {
			return false;
		}
	}

	/**
	 * Stored in a static field, so the listener is shared by all controllers and replaced by each
	 * call.
	 */
	public void setSPoCListener(BBDeviceControllerSPoCListener spocListener) {
		BBDeviceController.spocListener = spocListener;
	}

}
