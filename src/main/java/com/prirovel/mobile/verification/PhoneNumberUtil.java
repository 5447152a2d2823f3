/*
 * Derives the device's own phone number from the telephony service and splits it into a calling
 * code and the remaining national digits. getCountryCode turns a two-letter country ISO code into
 * calling-code digits through a static table, taking that ISO code from the SIM on CDMA phones and
 * from the network otherwise. getRegionalPhoneNumber normalises the line number and, off CDMA,
 * strips that calling code as a prefix, while the pair and combined methods just call both. Each
 * public method catches exceptions itself or calls ones that do, hands them to the optional logger
 * and falls back to false or an empty string instead of throwing.
 */
package com.prirovel.mobile.verification;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import java.util.HashMap;

public class PhoneNumberUtil {

    private static final String logTag = PhoneNumberUtil.class.getSimpleName();

    /**
     * Keys are upper-case two-letter country codes and values are calling-code digits without a
     * plus sign; several countries share a value, such as CA, US and PR all mapping to 1, so a
     * value does not identify one country.
     */
    private static final HashMap<String, String> countryCodes = new HashMap<>();
    static {
        // Populated once at class load and only read afterwards, by getCountryCode(String).
        countryCodes.put("AF","93");
        countryCodes.put("AL","355");
        countryCodes.put("DZ","213");
        countryCodes.put("AD","376");
        countryCodes.put("AO","244");
        countryCodes.put("AQ","672");
        countryCodes.put("AR","54");
        countryCodes.put("AM","374");
        countryCodes.put("AW","297");
        countryCodes.put("AU","61");
        countryCodes.put("AT","43");
        countryCodes.put("AZ","994");
        countryCodes.put("BH","973");
        countryCodes.put("BD","880");
        countryCodes.put("BY","375");
        countryCodes.put("BE","32");
        countryCodes.put("BZ","501");
        countryCodes.put("BJ","229");
        countryCodes.put("BT","975");
        countryCodes.put("BO","591");
        countryCodes.put("BA","387");
        countryCodes.put("BW","267");
        countryCodes.put("BR","55");
        countryCodes.put("BN","673");
        countryCodes.put("BG","359");
        countryCodes.put("BF","226");
        countryCodes.put("MM","95");
        countryCodes.put("BI","257");
        countryCodes.put("KH","855");
        countryCodes.put("CM","237");
        countryCodes.put("CA","1");
        countryCodes.put("CV","238");
        countryCodes.put("CF","236");
        countryCodes.put("TD","235");
        countryCodes.put("CL","56");
        countryCodes.put("CN","86");
        countryCodes.put("CX","61");
        countryCodes.put("CC","61");
        countryCodes.put("CO","57");
        countryCodes.put("KM","269");
        countryCodes.put("CG","242");
        countryCodes.put("CD","243");
        countryCodes.put("CK","682");
        countryCodes.put("CR","506");
        countryCodes.put("HR","385");
        countryCodes.put("CU","53");
        countryCodes.put("CY","357");
        countryCodes.put("CZ","420");
        countryCodes.put("DK","45");
        countryCodes.put("DJ","253");
        countryCodes.put("TL","670");
        countryCodes.put("EC","593");
        countryCodes.put("EG","20");
        countryCodes.put("SV","503");
        countryCodes.put("GQ","240");
        countryCodes.put("ER","291");
        countryCodes.put("EE","372");
        countryCodes.put("ET","251");
        countryCodes.put("FK","500");
        countryCodes.put("FO","298");
        countryCodes.put("FJ","679");
        countryCodes.put("FI","358");
        countryCodes.put("FR","33");
        countryCodes.put("PF","689");
        countryCodes.put("GA","241");
        countryCodes.put("GM","220");
        countryCodes.put("GE","995");
        countryCodes.put("DE","49");
        countryCodes.put("GH","233");
        countryCodes.put("GI","350");
        countryCodes.put("GR","30");
        countryCodes.put("GL","299");
        countryCodes.put("GT","502");
        countryCodes.put("GN","224");
        countryCodes.put("GW","245");
        countryCodes.put("GY","592");
        countryCodes.put("HT","509");
        countryCodes.put("HN","504");
        countryCodes.put("HK","852");
        countryCodes.put("HU","36");
        countryCodes.put("IN","91");
        countryCodes.put("ID","62");
        countryCodes.put("IR","98");
        countryCodes.put("IQ","964");
        countryCodes.put("IE","353");
        countryCodes.put("IM","44");
        countryCodes.put("IL","972");
        countryCodes.put("IT","39");
        countryCodes.put("CI","225");
        countryCodes.put("JP","81");
        countryCodes.put("JO","962");
        countryCodes.put("KZ","7");
        countryCodes.put("KE","254");
        countryCodes.put("KI","686");
        countryCodes.put("KW","965");
        countryCodes.put("KG","996");
        countryCodes.put("LA","856");
        countryCodes.put("LV","371");
        countryCodes.put("LB","961");
        countryCodes.put("LS","266");
        countryCodes.put("LR","231");
        countryCodes.put("LY","218");
        countryCodes.put("LI","423");
        countryCodes.put("LT","370");
        countryCodes.put("LU","352");
        countryCodes.put("MO","853");
        countryCodes.put("MK","389");
        countryCodes.put("MG","261");
        countryCodes.put("MW","265");
        countryCodes.put("MY","60");
        countryCodes.put("MV","960");
        countryCodes.put("ML","223");
        countryCodes.put("MT","356");
        countryCodes.put("MH","692");
        countryCodes.put("MR","222");
        countryCodes.put("MU","230");
        countryCodes.put("YT","262");
        countryCodes.put("MX","52");
        countryCodes.put("FM","691");
        countryCodes.put("MD","373");
        countryCodes.put("MC","377");
        countryCodes.put("MN","976");
        countryCodes.put("ME","382");
        countryCodes.put("MA","212");
        countryCodes.put("MZ","258");
        countryCodes.put("NA","264");
        countryCodes.put("NR","674");
        countryCodes.put("NP","977");
        countryCodes.put("NL","31");
        countryCodes.put("AN","599");
        countryCodes.put("NC","687");
        countryCodes.put("NZ","64");
        countryCodes.put("NI","505");
        countryCodes.put("NE","227");
        countryCodes.put("NG","234");
        countryCodes.put("NU","683");
        countryCodes.put("KP","850");
        countryCodes.put("NO","47");
        countryCodes.put("OM","968");
        countryCodes.put("PK","92");
        countryCodes.put("PW","680");
        countryCodes.put("PA","507");
        countryCodes.put("PG","675");
        countryCodes.put("PY","595");
        countryCodes.put("PE","51");
        countryCodes.put("PH","63");
        countryCodes.put("PN","870");
        countryCodes.put("PL","48");
        countryCodes.put("PT","351");
        countryCodes.put("PR","1");
        countryCodes.put("QA","974");
        countryCodes.put("RO","40");
        countryCodes.put("RU","7");
        countryCodes.put("RW","250");
        countryCodes.put("BL","590");
        countryCodes.put("WS","685");
        countryCodes.put("SM","378");
        countryCodes.put("ST","239");
        countryCodes.put("SA","966");
        countryCodes.put("SN","221");
        countryCodes.put("RS","381");
        countryCodes.put("SC","248");
        countryCodes.put("SL","232");
        countryCodes.put("SG","65");
        countryCodes.put("SK","421");
        countryCodes.put("SI","386");
        countryCodes.put("SB","677");
        countryCodes.put("SO","252");
        countryCodes.put("ZA","27");
        countryCodes.put("KR","82");
        countryCodes.put("ES","34");
        countryCodes.put("LK","94");
        countryCodes.put("SH","290");
        countryCodes.put("PM","508");
        countryCodes.put("SD","249");
        countryCodes.put("SR","597");
        countryCodes.put("SZ","268");
        countryCodes.put("SE","46");
        countryCodes.put("CH","41");
        countryCodes.put("SY","963");
        countryCodes.put("TW","886");
        countryCodes.put("TJ","992");
        countryCodes.put("TZ","255");
        countryCodes.put("TH","66");
        countryCodes.put("TG","228");
        countryCodes.put("TK","690");
        countryCodes.put("TO","676");
        countryCodes.put("TN","216");
        countryCodes.put("TR","90");
        countryCodes.put("TM","993");
        countryCodes.put("TV","688");
        countryCodes.put("AE","971");
        countryCodes.put("UG","256");
        countryCodes.put("GB","44");
        countryCodes.put("UA","380");
        countryCodes.put("UY","598");
        countryCodes.put("US","1");
        countryCodes.put("UZ","998");
        countryCodes.put("VU","678");
        countryCodes.put("VA","39");
        countryCodes.put("VE","58");
        countryCodes.put("VN","84");
        countryCodes.put("WF","681");
        countryCodes.put("YE","967");
        countryCodes.put("ZM","260");
        countryCodes.put("ZW","263");
    }

    /**
     * Null when the context has no telephony service; every use sits inside a try block, so that
     * case ends in the empty fallbacks.
     */
    private TelephonyManager telephonyManager = null;
    private VerificationLogger logger = null;

    /**
     * The logger stays null for instances built here, so logException discards their exceptions.
     */
    public PhoneNumberUtil(@NonNull Context context) {
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Takes both collaborators as given instead of looking the telephony service up, and is the
     * only way to set a logger.
     */
    PhoneNumberUtil(TelephonyManager telephonyManager, VerificationLogger logger) {
        this.telephonyManager = telephonyManager;
        this.logger = logger;
    }

    /**
     * True only when the telephony service reports a non-empty line-1 number; a null number, an
     * empty one or any exception gives false.
     */
    public boolean deviceHasPhoneNumber() {
        boolean result = false;
        try {
            String lineNumber = telephonyManager.getLine1Number();
            result = !TextUtils.isEmpty(lineNumber);
        } catch (Exception e) {
            logException(e);
        }
        return result;
    }

    /**
     * First holds the calling code and second the regional number; the regional part queries the
     * country code again, so the two halves come from separate telephony reads.
     */
    @NonNull
    public Pair<String, String> getSeparatedPhoneNumberPair() {
        return Pair.create(getCountryCode(), getRegionalPhoneNumber());
    }

    /**
     * Reads the line-1 number and delegates the parsing; an exception from the read leaves the
     * empty default.
     */
    @NonNull
    public String getRegionalPhoneNumber() {
        String regionalPhoneNumber = "";
        try {
            regionalPhoneNumber = getRegionalPhoneNumber(telephonyManager.getLine1Number());
        } catch (Exception e) {
            logException(e);
        }

        return regionalPhoneNumber;
    }

    /**
     * Returns empty for a null or empty input, and also resets to empty if any step throws, so a
     * partly stripped number is never returned.
     */
    @NonNull
    public String getRegionalPhoneNumber(String fullPhoneNumber) {
        String regionalPhoneNumber = "";
        try {
            if (!TextUtils.isEmpty(fullPhoneNumber)) {
                // Drops everything except digits and dots, so "+1 (555) 123-4567" becomes
                // "15551234567".
                regionalPhoneNumber = fullPhoneNumber.replaceAll("[^\\d.]", "");
                // Removes a run of leading zeros, turning an international prefix such as
                // "0044..." into "44...".
                regionalPhoneNumber = regionalPhoneNumber.replaceFirst("^0+", "");

                // On CDMA the digits are returned without any prefix removal.
                boolean isCdma = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
                if (!isCdma) {
                    String countryCode = getCountryCode();
                    // Compares against the calling code of the network country, since this branch
                    // is non-CDMA; with US this turns "15551234567" into "5551234567". An unknown
                    // country yields an empty code, startsWith of an empty string is true, and
                    // substring(0) then leaves the number unchanged.
                    if (regionalPhoneNumber.startsWith(countryCode)) {
                        regionalPhoneNumber = regionalPhoneNumber.substring(countryCode.length());
                    }
                }
            }
        } catch (Exception e) {
            logException(e);
            // Clearing here discards digits already cleaned, for example when the phone-type or
            // country lookup throws midway.
            regionalPhoneNumber = "";
        }

        return regionalPhoneNumber;
    }

    /**
     * Returns empty when the ISO code is missing or not in the table, or when a telephony call
     * throws.
     */
    @NonNull
    public String getCountryCode() {
        String countryCode = "";
        try {
            // CDMA phones take the SIM's country, others the country of the registered network.
            boolean isCdma = telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA;
            countryCode = getCountryCode(
                    isCdma ? telephonyManager.getSimCountryIso() : telephonyManager.getNetworkCountryIso());


        } catch (Exception e) {
            logException(e);
        }

        return countryCode;
    }

    /**
     * Matching ignores case because the candidate is upper-cased first: "gb" and "GB" both give
     * "44", while null or an unlisted code gives an empty string.
     */
    @NonNull
    public String getCountryCode(String countryCodeCandidate) {
        String countryCode = "";
        try {
            if (countryCodeCandidate != null) {
                String possibleCountryCode = countryCodes.get(countryCodeCandidate.toUpperCase());
                if (possibleCountryCode != null) {
                    countryCode = possibleCountryCode;
                }
            }
        } catch (Exception e) {
            logException(e);
        }
        return countryCode;
    }

    /**
     * Concatenates without a separator or plus sign, so "1" and "5551234567" give "15551234567";
     * if the country is unknown only the regional digits remain.
     */
    @NonNull
    public String getCombinedCountryCodePhoneNumber() {
        return getCountryCode() + getRegionalPhoneNumber();
    }

    /**
     * Logs under this class's simple name with an empty message; without a logger the exception is
     * dropped silently.
     */
    private void logException(Exception e) {
        if (logger != null) {
            logger.logWarning(logTag, "", e);
        }
    }

}
