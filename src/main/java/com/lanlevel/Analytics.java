/*
 * Answers two PhoneGap plugin actions from the web layer with device facts read at call time.
 * getExtendedInfo gathers phone number, locale, make and model, time zone, hashed device
 * identifiers, screen size, OS version, connection class, carrier and a display name into one JSON
 * object, while getLanguage returns only the locale. Each helper queries a system service or a
 * Build field directly through the plugin's ctx and keeps no state between calls.
 */
package com.lanlevel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.Display;

import com.phonegap.api.Plugin;
import com.phonegap.api.PluginResult;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics extends Plugin {

	// Network type names
	public static final String LTE = "lte";
	/**
	 * Lower-case network and subtype names that getType compares against.
	 */
	public static final String UMB = "umb";
	public static final String HSDPA = "hsdpa";
	public static final String EDGE = "edge";
	public static final String GPRS = "gprs";
	public static final String GSM = "gsm";
	public static final String UMTS = "umts";
	public static final String CDMA = "cdma";
	public static final String WIMAX = "wimax";
	public static final String MOBILE = "mobile";
	public static final String WIFI = "wifi";
	
	/**
	 * Connection classes that getType reports.
	 */
	public static final String TYPE_ETHERNET = "ethernet";
	public static final String TYPE_WIFI = WIFI;
	public static final String TYPE_2G = "2g";
	public static final String TYPE_3G = "3g";
	public static final String TYPE_4G = "4g";
	public static final String TYPE_NONE = "none";
	public static final String TYPE_UNKNOWN = "unknown";
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult.Status status = PluginResult.Status.OK;
		PluginResult result;
		try{
			// Any other action yields CLASS_NOT_FOUND_EXCEPTION, and a JSONException from any put
			// yields JSON_EXCEPTION rather than a partial object.
			if(action.equals("getExtendedInfo")){
				JSONObject r = new JSONObject();
				r.put("phoneNumber", getPhoneNumber());
				r.put("locale", getLocale());
				r.put("manufacturer", getManufacturer());
				r.put("model", getModel());
				r.put("timezone", getTimeZoneID());
				// applicationId, notificationId and duid all come from the same createUniqueId
				// method.
				r.put("applicationId", createUniqueId());
				r.put("notificationId", createUniqueId());
				r.put("duid", createUniqueId());
				// When the device id is null this value is null, and JSONObject.put with a null
				// value removes the key, so legacyDuid is then absent.
				r.put("legacyDuid", createLegacyUniqueId());
				r.put("screenResolution", getResolution());
				r.put("osName", "Android");
				r.put("osVersion", getOSVersion());
				r.put("connectivityType", getType());
				r.put("carrier", getCarrier());
				r.put("nickname", getUserReadable());
				r.put("hasCamera", isCameraAvailable());
				result = new PluginResult(status, r);
			}else if(action.equals("getLanguage")){
				JSONObject r = new JSONObject();
				r.put("locale", getLocale());
				result = new PluginResult(status, r);
			}else{
				result = new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION);
			}
		}catch(JSONException e){
			result = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
		}
		return result;
	}


	private String getUserReadable() {
		// Capitalizes only the first letter, so manufacturer "acme" with model "X1" gives "Acme
		// X1"; the manufacturer string must be non-empty or substring throws.
		String manufacturer = getManufacturer().substring(0, 1).toUpperCase() + getManufacturer().substring(1);
		return manufacturer + " " + getModel();
	}
	private String createUniqueId() {
		String uuid = new DeviceUuidFactory(ctx).getDeviceUuid().toString();
		// Get the bytes of the String
		try {
			// The SHA-1 of the UUID string is hex-encoded to 40 lower-case characters; if SHA-1 is
			// unavailable the unhashed UUID string is returned.
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			digest.update(uuid.getBytes());
			uuid = new String(Hex.encodeHex(digest.digest()));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return uuid;
	}
	
	private String createLegacyUniqueId(){
		TelephonyManager mTelMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);

		String imei =  mTelMgr.getDeviceId();
		// Without a device id there is nothing to hash, so null is returned.
		if (imei == null){
			return null;
		}

		try {
			MessageDigest digest = MessageDigest.getInstance("SHA1");
			digest.update(imei.getBytes());
			byte messageDigest[] = digest.digest();

			// Create Hex String
			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++)
				hexString.append(Integer.toHexString(0xFF & messageDigest[i]));

			// If SHA-1 is unavailable the raw device id is returned unhashed.
			imei = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		return imei;
	}
	
	private String getLocale(){
		Locale mLocale  = Locale.getDefault();
		return mLocale.toString();
	}
	private String getPhoneNumber(){
		TelephonyManager mTelMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelMgr.getLine1Number();
	}

	public String getModel() { return android.os.Build.MODEL; }
	public String getProductName() { return android.os.Build.PRODUCT; }
	public String getApplicationId() { return ctx.getPackageName(); }

	public String getResolution() {
		Display display = ctx.getWindowManager().getDefaultDisplay();
		int screenWidth = display.getWidth();
		int screenHeight = display.getHeight();
		// For example, a 480 by 800 display gives "480x800".
		return String.valueOf(screenWidth) + "x" + String.valueOf(screenHeight);
	}
	public String getManufacturer() { return android.os.Build.MANUFACTURER; }

	public String getTimeZoneID() {
		TimeZone tz = TimeZone.getDefault();
		return tz.getID();
	}

	public String getCarrier() {
		TelephonyManager mTelMgr = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
		return mTelMgr.getNetworkOperatorName();
	}
	public String getOSVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	public boolean isCameraAvailable() {
		PackageManager pckManager = ctx.getPackageManager();
		return pckManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
	}
	
	// network info
	private String getType() {
		// Getting Android Connectivity Manager
		ConnectivityManager connManager = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection and is reported as "none"; otherwise the type
		// name is compared case-insensitively.
		NetworkInfo info = connManager.getActiveNetworkInfo();
		String type = TYPE_UNKNOWN;
	
		if (info == null){
			type = TYPE_NONE;
		} else {
			type = info.getTypeName();
	
			if (type.toLowerCase().equals(WIFI)){
				type = TYPE_WIFI;
			} else if (type.toLowerCase().equals(MOBILE)){
	
				// Cellular network flavor
				type = info.getSubtypeName();
				// Subtype names map to classes by lower-cased name: type "MOBILE" with subtype
				// "EDGE" becomes "2g", "UMTS" becomes "3g", "LTE" becomes "4g", and any unlisted
				// subtype becomes "unknown".
				if (type.toLowerCase().equals(GSM) ||
						type.toLowerCase().equals(GPRS) ||    
						type.toLowerCase().equals(EDGE)){
					type = TYPE_2G;
				} else if (type.toLowerCase().equals(CDMA) ||
						type.toLowerCase().equals(UMTS)) {
					type = TYPE_3G;
					
				} else if (type.toLowerCase().equals(LTE) ||     
						type.toLowerCase().equals(HSDPA) ||  
						type.toLowerCase().equals(UMB) ) {
					type = TYPE_4G;
				} else {
					type = TYPE_UNKNOWN;
				}
			} else {
				// Networks that are neither Wi-Fi nor mobile, such as Ethernet, fall to "unknown",
				// so TYPE_ETHERNET is never returned here.
				type = TYPE_UNKNOWN;
			}
		}
	
		return type;
	
	}
}
