/*
 * Works out which phone dial code to prefill for this device, preferring the SIM's region over the
 * locale's.
 */
package com.transsion.xuanniao.account.model.data;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.Locale;

public class CountryData {
    /** The dial code of the SIM's country, else of the locale's (e.g. "234"); empty when unknown. */
    public static String getCountryCode(Context context) {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service leaves region null, so the locale's country is used instead.
        String region = telephony != null ? telephony.getSimCountryIso() : null;
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        // Region codes are upper-cased first because the SIM's ISO code may be lower case, e.g.
        // "ng" becomes "NG", which maps to 234.
        int code = PhoneNumberUtil.getInstance().getCountryCodeForRegion(region.toUpperCase(Locale.ROOT));
        // An unknown region, such as an empty locale country, yields 0.
        return code == 0 ? "" : String.valueOf(code);
    }
}
