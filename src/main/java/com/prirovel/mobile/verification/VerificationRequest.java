package com.prirovel.mobile.verification;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends verification requests to the verification service.
 */
@SuppressWarnings("WeakerAccess")
final class VerificationRequest extends WebServiceClient {
    /**
     * Only these keys are copied from the caller's map; any other key is never sent. The 2 and 3
     * sets match the second- and third-SIM keys from DeviceInfo.toParameterMap.
     */
    private final static String allowedParamKeys[] = {"android_id",
            "app_name", "app_version", "call_state", "carrier", "mcc", "mnc",
            "connection_type", "data_state", "device", "device_icc",
            "device_id", "device_phone_number", "has_dialer", "imsi",
            "is_roaming", "is_sms_capable", "is_voice_capable",
            "manufacturer", "model", "network_type", "os_build_number",
            "os_version", "phone_type", "platform_version", "session_id",
            "sim_state", "snet_jws", "snet_time_ms", "tst_params",
            "voice_mail_phone_number",
            "mcc2", "mnc2", "device_icc2", "device_phone_number2",
            "mcc3", "mnc3", "device_icc3", "device_phone_number3"};

    String baseUrl = null;

    VerificationRequest(
            Context context,
            VerificationLogger logger,
            String customer,
            String baseUrl) {
        super(context, logger, customer);
        this.baseUrl = baseUrl;
    }

    /**
     * customer_id comes from the token's issuer, not from the customer given to the constructor.
     * The phone number is normalized before sending, and any non-200 status throws ApiErrorException.
     */
    final JSONObject requestVerification(String method,
                                         String pathAndQueryString, JsonWebToken jwt, String phoneNumber,
                                         HashMap<String, String> parameters)
            throws ApiException, ApiErrorException, JSONException {
        // info that must be included with **all** verification requests
        HashMap<String, String> postParameters = new HashMap<>();

        // customer id, phone number and jwt are must haves
        postParameters.put("customer_id", jwt.issuer);
        postParameters.put("phone_number",
                Verification.normalizePhoneNumber(phoneNumber));
        postParameters.put("jwt", jwt.token);
        // A fixed SDK version string is sent with every request.
        postParameters.put("mv_sdk_version", Verification.MV_SDK_VERSION);

        // initialize the HashMap if it is null
        if (parameters == null) {
            // A null map is treated as empty, so only the fixed fields are sent.
            parameters = new HashMap<>();
        }

        // since there are so many potential params
        // iterate through the ones that are allowed and include those in the
        // post to verify
        for (String key : allowedParamKeys) {
            // if the list of params includes a value for this param
            if (parameters.containsKey(key)) {
                // and this param has a length limitation
                if (ParamLimits.hasParam(key)) {
                    int maxLength = ParamLimits.getMaxLength(key);
                    // compare its length to its max and get a truncated
                    // value to send along
                    postParameters.put(key,
                            truncate(parameters.get(key),
                                    maxLength));
                } else {
                    // it is included but has no limit so it is sent without
                    // truncation
                    postParameters.put(key, parameters.get(key));
                }
            }
        }

        JSONObject tstParameters = new JSONObject();

        // only add test parameters to the post if some were set
        if (tstParameters.length() > 0) {
            postParameters.put("tst_params", tstParameters.toString());
        }

        // make the request
        HttpResponse result = super.executeWithRetry(method,
                pathAndQueryString, postParameters, new HashMap<>(), 0);

        // any HTTP status code other than 200 is thrown as an error
        if (result.statusCode == 200) {
            // return the parsed response body
            return new JSONObject(result.body);
        } else {
            throw new ApiErrorException(result);
        }
    }

    /**
     * Only the two subclasses are created; the verification runs build them from the initiate
     * response.
     */
    static class ParamDescriptor {
        protected final String name;
        protected final int ttlMs;

        private ParamDescriptor(String name, int ttlMs) {
            this.name = name;
            this.ttlMs = ttlMs;
        }
    }

    static final class StringParam extends ParamDescriptor {
        final String value;

        StringParam(String name, int ttlMs, String value) {
            super(name, ttlMs);
            this.value = value;
        }
    }

    static final class PairParam extends ParamDescriptor {
        final String first;
        final String second;

        PairParam(String name, int ttlMs, String first, String second) {
            super(name, ttlMs);
            this.first = first;
            this.second = second;
        }
    }
}
