package com.prirovel.mobile.verification;

/** Measures elapsed execution time in Milliseconds. */
final class Stopwatch {

	long startNanos = 0;

	/**
	 * startNanos must be set first. The result is truncated, so 2,900,000 ns gives 2 ms.
	 */
	final long elapsedMillis() { return (System.nanoTime() - startNanos) / 1000000; }

}
