/*
 * Declares three call-ending operations, implemented here by TelephonyCallEnder.
 */
package com.prirovel.mobile.verification;

interface CallEndActions {

    void endCall();

    void alertAndEnd();

    void markCallEnded();
}
