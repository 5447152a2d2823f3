package com.prirovel.mobile.verification;

/** Base of the failures to reach or use the web service that WebServiceClient raises. */
class ApiException
		extends Exception {
}
