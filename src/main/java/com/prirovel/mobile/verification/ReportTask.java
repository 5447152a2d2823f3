package com.prirovel.mobile.verification;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * Asynchronous task for reading all stored error reports and sending them.
 */
class ReportTask
		extends AsyncTask {

	private static final String tag = ReportTask.class.getSimpleName();

	private VerificationLogger logger;
	private LogStore logStore;
	private ErrorReporter reportSender;

	ReportTask(VerificationLogger logger, LogStore logStore, ErrorReporter reportSender) {
		this.logger = logger;
		this.logStore = logStore;
		this.reportSender = reportSender;
	}

	@Override
	protected Object doInBackground(Object[] voids) {
		return sendAllReports();
	}

	/** Send all error reports to a web service. */
	private Void sendAllReports() {
		try {
			List<ErrorMessage> messages = logStore.getLogMessages();
			List<String> logIds = logStore.getLogIds();

			// Messages are grouped by logId; each list keeps the order the store returned.
			Map<String, List<ErrorMessage>> reports = new HashMap<>();
			for (ErrorMessage msg : messages) {
				if (!reports.containsKey(msg.logId)) {
					List<ErrorMessage> report = new ArrayList<>();
					report.add(msg);
					reports.put(msg.logId, report);
				}
				else {
					List<ErrorMessage> report = reports.get(msg.logId);
					report.add(msg);
				}
			}

			// Ids that have only optional parameters get an empty list, so their parameters are
			// still deleted.
			for (String logId : logIds) {
				if (!reports.containsKey(logId)) {
					reports.put(logId, new ArrayList<ErrorMessage>());
				}
			}

			logger.logInfo(tag, "Error reports to send: " + reports.size());
			for (Map.Entry<String, List<ErrorMessage>> pair : reports.entrySet()) {
				sendLogReport(pair.getKey(), pair.getValue());
				// Waits one second between reports. An InterruptedException here is caught below
				// and stops the remaining reports.
				Thread.sleep(1000);
			}
			logger.logInfo(tag, "Finished submitting error reports.");
		}
		catch (RuntimeException e) {
			// Failures are logged and otherwise ignored.
			logger.logWarning(tag, "A RuntimeException occurred.", e);
		}
		catch (Exception e) {
			logger.logWarning(tag, "", e);
		}
		return null;
	}

	private void sendLogReport(String logId, List<ErrorMessage> logMessages)
			throws ApiException, JSONException {

		try {
			if (logMessages.isEmpty()) {
				logger.logInfo(tag, "No messages to send for logId " + logId);
			}
			else {
				logger.logInfo(tag, "Sending error report for logId " + logId);

				Map<String, String> optionalParams = logStore.getOptionalParams(logId);
				for (Map.Entry<String, String> pair : optionalParams.entrySet()) {
					// The token is not written to the log.
					String value = "jwt".equals(pair.getKey()) ? "***" : pair.getValue();
					logger.logInfo(tag, pair.getKey() + ": " + value);
				}

				// jwt and customer_id are passed as separate arguments, so they are taken out of
				// the parameter map.
				String jwt = optionalParams.remove("jwt");
				String customerId = optionalParams.remove("customer_id");

				reportSender.sendErrorReport(logId, jwt, customerId, logMessages, optionalParams);
			}
			// Logs are deleted after a send and for empty reports. An ApiErrorException also deletes
			// them, so a rejected report is never retried. ApiException and JSONException
			// propagate and leave the logs for the next run.
			logStore.deleteLogs(logId);
		}
		catch (ApiErrorException e) {
			logger.logWarning(tag, "Unable to send error report for logId " + logId, e);
			logStore.deleteLogs(logId);
		}
	}

}
