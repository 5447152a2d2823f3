package com.prirovel.mobile.verification;

import android.content.Context;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

class TimeoutFinalizer extends WebServiceClient {

    private static final String logTag = TimeoutFinalizer.class
            .getSimpleName();

    // these are the params that are allowed to be used
    // in a timeout finalize call
    private final static String allowedParamKeys[] = {"app_name", "app_version",
            "carrier", "device_id", "os_build_number", "os_version",
            "platform_version", "signal_wait_time_ms",
            "verification_time_ms", "unknown_caller_id"};

    String baseUrl = null;

    TimeoutFinalizer(Context context, VerificationLogger logger, String customer, String baseUrl) {
        super(context, logger, customer);
        this.baseUrl = baseUrl;
    }

    /**
     * Only keys in allowedParamKeys are copied from parameters; all others are dropped. Values
     * with a limit in ParamLimits are truncated to it. customer_id, initiate_id and
     * verification_code are always sent, even when null.
     */
    final JSONObject postRequest(String method, String pathAndQueryString, String customerId,
                                 String sessionId, String verificationCode,
                                 HashMap<String, String> parameters
    )
            throws JSONException, ApiException, ApiErrorException {
        // these params will always be included in a finalize call
        HashMap<String, String> postParameters = new HashMap<>();
        postParameters.put("customer_id", customerId);
        postParameters.put("initiate_id", sessionId);
        postParameters.put("verification_code", verificationCode);

        // since there are so many potential params
        // iterate through the ones that are allowed and include those in the
        // post to finalize
        if (parameters != null) {
            // foreach param type that can be included in this request
            for (String key : TimeoutFinalizer.allowedParamKeys) {
                // if the list of params includes a value for this param
                if (parameters.containsKey(key)) {
                    // and this param has a length limitation
                    if (ParamLimits.hasParam(key)) {
                        int maxLength = ParamLimits.getMaxLength(key);
                        // compare its length to its max and get a truncated
                        // value to send along
                        postParameters.put(key,
                                truncate(
                                        parameters.get(key),
                                        maxLength));
                    } else {
                        // it is included but has no limit so it is sent without
                        // truncation
                        postParameters.put(key, parameters.get(key));
                    }
                }
            }
        }

        // make the request
        HttpResponse result = this.execute(method, pathAndQueryString,
                postParameters);

        // any HTTP status code other than 200 is thrown as an error
        if (result.statusCode == 200) {
            // return the parsed response body
            return new JSONObject(result.body);
        } else {
            // A non-200 response is logged before being thrown.
            logger.logInfo(logTag, result.toString());
            throw new ApiErrorException(result);
        }

    }

    /**
     * A timeout has no code, so verification_code is sent as null. The response's "ok" flag
     * becomes the result, and a response without it throws JSONException.
     */
    final TimeoutResult finalizeTimeout(
            String customerId,
            String initiateId,
            HashMap<String, String> parameters)
            throws
            JSONException, ApiException, ApiErrorException {
        JSONObject finalizeResultJson = postRequest(
                "POST", this.baseUrl + "/v1/mobile/verification/finalize/timeout",
                customerId,
                initiateId,
                null,
                parameters);
        return new TimeoutResult(
                finalizeResultJson.getBoolean("ok"));
    }

    final static class TimeoutResult {
        final boolean ok;

        TimeoutResult(boolean ok) {
            this.ok = ok;
        }
    }
}
