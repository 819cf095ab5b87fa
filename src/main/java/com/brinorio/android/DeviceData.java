/*
 * Static helpers that read identity and build details from the Android platform: telephony
 * identifiers, a per-app device id, the model, version strings, intent availability and the
 * signing certificate. Most methods catch any exception and return null instead of throwing, so
 * callers must handle null. getLauncherVersion and getUserAgent build on getApplicationVersion.
 * isDebugBuild builds on getApplicationCertificate and caches its answer in a static field for the
 * life of the process.
 */
package com.brinorio.android;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.brinorio.Version;
import com.brinorio.android.impl.SystemPropertiesProxy;
import com.brinorio.log.Logger;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Provides utilities to access device data.
 */
public class DeviceData {
    private static final Logger log = Logger.get("DeviceData");
    private static final X500Principal DEBUG_DN = new X500Principal("CN=Android Debug,O=Android,C=US");
    private static final X500Principal PRODUCTION_DN = new X500Principal("CN=Example Corp,OU=Development,O=Example Corp,L=Example City,ST=Example Province,C=ZA");

    /**
     * Null until isDebugBuild first runs; it is shared by all callers, so the answer computed for
     * the first context is kept.
     */
    private static Boolean debugBuild = null;

    /**
     * Returns the IMEI (International Mobile Equipment Number). Returns null if
     * this information cannot be obtained.
     * <p>
     * Requires permission
     * <code>android.Manifest.permission.READ_PHONE_STATE</code> on some
     * devices.
     */
    public static String getIMEI(Context context) {
        String imei = null;
        try {
            TelephonyManager mTelephonyMgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            imei = mTelephonyMgr.getDeviceId();
        } catch (Exception exc) {
            log.warn("Could not get IMEI", exc);
        }
        return imei;
    }

    /**
     * Returns the IMSI (International Mobile Subscriber Identity). For a GSM
     * phone, the IMSI is needed to identify the SIM card. Returns null if the
     * IMSI number could not be obtained.
     * <p>
     * Requires permission
     * <code>android.Manifest.permission.READ_PHONE_STATE</code> on some
     * devices.
     */
    public static String getIMSI(Context context) {
        String imsi = null;
        try {
        	// The radio system property is tried first. A null value, or one shorter than 6
        	// characters such as "12345", falls through to the TelephonyManager subscriber id.
        	imsi = SystemPropertiesProxy.get(context, "ril.IMSI");

        	if (imsi == null || imsi.length() < 6){
	            TelephonyManager mTelephonyMgr = (TelephonyManager)
	                    context.getSystemService(Context.TELEPHONY_SERVICE);
	            imsi = mTelephonyMgr.getSubscriberId();
        	}

        } catch (Exception exc) {
            log.warn("Could not get IMSI", exc);
        }
        return imsi;
    }

    /**
     * Returns an opaque string that is unique to this device for this
     * application.
     */
    public static String getDeviceId(Context context) {
        String android_id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        String packageName = getPackageName(context);
        // For example, id "abc123" and package "com.brinorio.android" give
        // "abc123-com.brinorio.android"; a null part appears as the text "null" through string
        // concatenation.
        return android_id + "-" + packageName;
    }

    /**
     * Returns an opaque string that describes this device model.
     */
    public static String getDeviceDescription() {
        return Build.MODEL;
    }

    /**
     * Returns the application version. May return null if the information could
     * not be read.
     */
    public static String getApplicationVersion(Context context) {
        String version = null;
        try {
            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    packageName, 0);
            // versionName comes from the installed package's manifest; any lookup failure is
            // swallowed and leaves null.
            version = pInfo.versionName;
        } catch (Exception exc) {
        }
        return version;
    }
    
    public static Version getLauncherVersion(Context context) {
    	Version version = null;
    	String versionString = getApplicationVersion(context);
    	if (versionString != null) {
    		try {
    			// The debug suffix is stripped before parsing, so "2.1.0-DEBUG" becomes "2.1.0". A
    			// string the Version constructor rejects makes the method return null.
    			if (versionString.endsWith("-DEBUG")) {
    				versionString = versionString.substring(0, versionString.length() - "-DEBUG".length());
    			}
	    		version = new Version(versionString);
    		}
    		catch (Exception exc) { }
    	}
		return version;
    }

    /**
     * Returns the package name for this application. May return null if the
     * information could not be read.
     */
    public static String getPackageName(Context context) {
        String name = null;
        try {
            String packageName = context.getPackageName();
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    packageName, 0);
            name = pInfo.packageName;
        } catch (Exception exc) {
        }
        return name;
    }

    /**
     * Returns true if the given intent is available for use on this device.
     */
    public static boolean isIntentAvailable(Context context, Intent intent) {
        final PackageManager packageManager = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept the default category, which are
        // the ones an implicit startActivity can reach.
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Returns the user-agent that should be used by http clients to identify
     * themselves to the server.
     */
    public static String getUserAgent(Context context) {
        String version = getApplicationVersion(context);
        // A null version is concatenated as the text "null" between the product token and the
        // platform suffix.
        return "Journey/" + version + " (Android)";
    }
    
    private static X509Certificate getApplicationCertificate(Context context) {
    	X509Certificate certificate = null;
    	
    	try {
    		PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
    		// Only the first signer is examined, and its encoded bytes are parsed as an X.509
    		// certificate. Any failure, including a missing signature array, returns null.
    		Signature signature = pinfo.signatures[0];
    		CertificateFactory cf = CertificateFactory.getInstance("X.509");
    		certificate = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signature.toByteArray()));
    	}
    	catch (Exception exc) {
    		// Could not determine signature
    	}
    	
    	return certificate;
    }
    
    /**
     * Returns true if the application is signed with the Android debug certificate
     * @param context The context of this application
     */
    public static boolean isDebugBuild(Context context) {
    	// Cache the result
    	if (debugBuild == null) {
    		X500Principal dn = getApplicationCertificate(context).getSubjectX500Principal();
    		// Only the subject distinguished name is compared with the standard Android debug-key
    		// subject; the issuer and key are not checked.
    		debugBuild = dn.equals(DEBUG_DN);
    	}
    	return debugBuild;
    }
}
