package com.prirovel.mobile.verification;

import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends SDK error reports to the verification service.
 */
@SuppressWarnings("WeakerAccess")
final class ErrorReporter extends WebServiceClient {

    private String baseUrl;

    ErrorReporter(Context context, VerificationLogger logger, String baseUrl) {
        super(context, logger);
        this.baseUrl = baseUrl;
    }

    /**
     * Send an error report to the server
     *
     * @param sessionId   The session id
     * @param jwt         The jwt
     * @param customerId  The customer id
     * @param appMessages Application level messages to use in diagnosing the
     *                    problem
     * @param context     Values sent along with the report as its context
     */
    final void sendErrorReport(
            String sessionId, String jwt, String customerId,
            List<ErrorMessage> appMessages, Map<String, String> context)
            throws ApiException, ApiErrorException, JSONException {

        // The report is sent under the customer id given here, as none is passed at construction.
        this.customerId = customerId;

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("log_id", sessionId);
        parameters.put("customer_id", customerId);
        parameters.put("jwt", jwt);
        // context and messages are sent as JSON text inside the request parameters, not as nested
        // objects.
        parameters.put("context", new JSONObject(context).toString());
        parameters.put("messages", serializeMessages(appMessages));

        HttpResponse response = this.execute("POST",
                this.baseUrl + "/v1/mobile/verification/sdk/errors", parameters);
        // Any status other than 200, including other 2xx codes, is raised as ApiErrorException.
        if (response.statusCode != 200) {
            throw new ApiErrorException(response);
        }
    }

    /**
     * Each message becomes an object with severity, message and created_on_utc. An empty list
     * gives "[]", and a null list throws NullPointerException.
     */
    private static String serializeMessages(List<ErrorMessage> appMessages)
            throws JSONException {
        final JSONArray list = new JSONArray();
        for (ErrorMessage message : appMessages) {
            final JSONObject msgJson = new JSONObject();
            msgJson.put("severity", message.severity);
            msgJson.put("message", message.message);
            msgJson.put("created_on_utc", message.createdOnUtc);
            list.put(msgJson);
        }
        return list.toString();
    }
}
