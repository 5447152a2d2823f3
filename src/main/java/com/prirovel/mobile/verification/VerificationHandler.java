package com.prirovel.mobile.verification;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/** Dispatches verification callbacks and stage transitions to the listener. */
class VerificationHandler
		extends Handler {

	private static final String tag = VerificationHandler.class.getSimpleName();

	/**
	 * When false, messages are dropped without any listener call.
	 */
	boolean enabled = true;
	private Context context;
	private VerificationLogger logger;
	private WeakReference<VerificationListener> listenerRef;
	// Names of message codes 42 to 46, in order.
	private static final String[] messageNames = new String[] {
			"REQUEST_ADD_CALL_LISTENER", "REQUEST_LISTENER_ON_SUCCESS", "REQUEST_LISTENER_ON_STAGE_SUCCESS",
			"REQUEST_LISTENER_ON_STAGE_FAILURE", "REQUEST_LISTENER_ON_STAGE_START" };

	/**
	 * @param listener User activity callback for changes of state.
	 */
	VerificationHandler(Context context, VerificationLogger logger, VerificationListener listener) {
		super();
		this.context = context;
		this.logger = logger;
		this.listenerRef = new WeakReference<>(listener);
	}

	/**
	 * Pass information about a verification run that completed successfully or encountered an error.
	 * @param msg Describes user interface action required.
	 */
	@Override
	public void handleMessage(Message msg) {
		VerificationListener listener = listenerRef.get();
		// Once the listener is collected or disabled, nothing is dispatched and
		// super.handleMessage is skipped.
		if (listener != null && enabled) {
			try {
				// Codes outside 42 to 46 throw ArrayIndexOutOfBoundsException here, and the
				// listener receives an Unknown failure.
				logger.logInfo(tag, "$MSG2 " + messageNames[msg.what - 42]);
				switch (msg.what) {

				// Code 42 is only logged; it reaches default.
				case 43: { // REQUEST_LISTENER_ON_SUCCESS
					logger.logInfo(tag, "$MSG3 ");
					logger.logInfo(tag, "#RUN_END");
					// Success and stage failure end the run, so logger cleanup runs before the
					// listener is notified.
					logger.cleanup(context);
					listener.onSuccess();
					break;
				}
				case 46: { // REQUEST_LISTENER_ON_STAGE_START
					logger.logInfo(tag, "$MSG4 " + VerificationStage.getDescription(msg.arg1));
					listener.onStageStart(msg.arg1);
					break;
				}
				case 44: { // REQUEST_LISTENER_ON_STAGE_SUCCESS
					logger.logInfo(tag, "$MSG5 " + VerificationStage.getDescription(msg.arg1));
					listener.onStageSuccess(msg.arg1);
					break;
				}
				case 45: { // REQUEST_LISTENER_ON_STAGE_FAILURE
					logger.logInfo(tag, "$MSG6 " + VerificationStage.getDescription(msg.arg1));
					logger.logInfo(tag, "#RUN_END");
					logger.cleanup(context);
					// msg.obj must be a VerificationError; anything else throws
					// ClassCastException, which is reported as Unknown.
					listener.onStageFailure(msg.arg1, (VerificationError) msg.obj);
					break;
				}
				default: {
					break;
				}
				}
			}
			catch (Exception e) {
				// Any failure while dispatching is reported as an unknown error.
				listener.onStageFailure(msg.arg1, VerificationError.of(VerificationError.ErrorType.Unknown));
			}
			super.handleMessage(msg);
		}
	}

}
