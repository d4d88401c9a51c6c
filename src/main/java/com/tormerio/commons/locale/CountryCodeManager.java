/*
 * Keeps one process-wide country code. It comes from the SIM or network country, a value saved in
 * preferences, an IP lookup, or finally the default locale. The constructor loads the saved value
 * and then starts a thread that prefers the telephony result and begins an IP lookup only if the
 * code is still empty. Each session start event repeats the lookup while the code is empty.
 */
package com.tormerio.commons.locale;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.tormerio.app.framework.AppFramework;
import com.tormerio.commons.events.EventListener;
import com.tormerio.commons.events.GlobalEventCenter;
import com.tormerio.commons.iplocale.IpLocaleFetcher;
import com.tormerio.commons.settings.ParamBundle;
import com.tormerio.commons.settings.PreferenceManager;

import java.util.Locale;

public class CountryCodeManager {

	private volatile String countryCode;

	private TelephonyManager telephonyManager;

	public static CountryCodeManager instance;

	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private IpLocaleFetcher.Callback ipLocaleListener = new IpLocaleFetcher.Callback() {
		@Override
		public void onResult(boolean isSuccessful, IpLocaleFetcher fetcher) {
			if (isSuccessful) {
				String ipLocale = fetcher.getIpLocale();
				// Applies a non-empty IP result that differs from the current code. A telephony
				// country then overrides it, so the IP value only fills in when telephony gives
				// nothing, and whichever value wins is saved.
				if (!TextUtils.isEmpty(ipLocale) && !TextUtils.equals(ipLocale, countryCode)) {
					countryCode = ipLocale.toUpperCase();
					String detectedCountryCode = detectCountryCode();
					if (!TextUtils.isEmpty(detectedCountryCode)) {
						countryCode = detectedCountryCode;
					}
					saveCountryCode(countryCode);
				}
			}
		}
	};

	private EventListener sessionListener = new EventListener() {
		@Override
		public void onEvent(String eventName, ParamBundle param) {
			// Retries the IP lookup at each session start until a country code is known.
			if ("hs.diverse.session.SESSION_START".equals(eventName) && TextUtils.isEmpty(countryCode)) {
				ipLocaleFetcher.fetchIpLocale(ipLocaleListener, mainHandler);
			}
		}
	};

	private IpLocaleFetcher ipLocaleFetcher;

	public synchronized static CountryCodeManager getInstance() {
		if (instance == null) {
			instance = new CountryCodeManager();
		}
		return instance;
	}

	private CountryCodeManager() {
		Context context = AppFramework.getContext();
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		ipLocaleFetcher = new IpLocaleFetcher(context);
		countryCode = loadCountryCode();

		new Thread() {
			@Override
			public void run() {
				String detectedCountryCode = detectCountryCode();
				synchronized (CountryCodeManager.this) {
					if (!TextUtils.isEmpty(detectedCountryCode)) {
						countryCode = detectedCountryCode;
					}
				}
				if (TextUtils.isEmpty(countryCode)) {
					ipLocaleFetcher.fetchIpLocale(ipLocaleListener, mainHandler);
				}
			}
		}.start();

		synchronized (this) {
			if (!TextUtils.isEmpty(countryCode)) {
				countryCode = countryCode.toUpperCase();
			}
		}
		GlobalEventCenter.addListener("hs.diverse.session.SESSION_START", sessionListener);
	}

	private void saveCountryCode(String code) {
		if (!TextUtils.isEmpty(code)) {
			PreferenceManager.getInstance().commitString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", code);
		}
	}

	private String loadCountryCode() {
		return PreferenceManager.getInstance().readString("hs.app.countrycode.PREF_KEY_COUNTRYCODE", "");
	}


	/**
	 * The SIM country wins over the network country. An empty result passes through
	 * saveCountryCode, which ignores it, so a previously saved code is kept.
	 */
	public String detectCountryCode() {
		String promotedRegion = "";

		if(telephonyManager != null) {
            if(!TextUtils.isEmpty(telephonyManager.getSimCountryIso())) {
                promotedRegion = telephonyManager.getSimCountryIso().trim();
            } else if(!TextUtils.isEmpty(telephonyManager.getNetworkCountryIso())) {
                promotedRegion = telephonyManager.getNetworkCountryIso().trim();
            }
        }
		saveCountryCode(promotedRegion);
		return promotedRegion;
	}

	public String getCountryCode() {
		if (TextUtils.isEmpty(countryCode)) {
			countryCode = detectCountryCode();
		}
		// Upper-cases on read, because telephony values are stored as returned, for example "us"
		// becomes "US". With no stored or detected code, the default locale's country is used.
		String result = TextUtils.isEmpty(countryCode) ? Locale.getDefault().getCountry().trim() : countryCode;
		return result.toUpperCase();
	}

}
