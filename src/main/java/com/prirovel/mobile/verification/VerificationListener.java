package com.prirovel.mobile.verification;

/** Receives the progress and outcome of a verification run, on the main thread. */
public interface VerificationListener {

	void onSuccess();

	void onStageStart(int stage);

	void onStageSuccess(int stage);

	void onStageFailure(int stage, VerificationError error);

}
