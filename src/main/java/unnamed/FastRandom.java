/*
 * FastRandom replaces the generator behind java.util.Random with a 64-bit xorshift over one long
 * state. Every output method advances that state through nextLong, so a given seed always yields
 * the same sequence.
 */
package unnamed;

import java.util.Random;

/** Xorshift-based random number generator. */
public class FastRandom extends Random {
	private long seed;

	public FastRandom() {
		super();
		setSeed(System.currentTimeMillis());
	}

	public FastRandom(long seed) {
		super();
		setSeed(seed);
	}

	/**
	 * Keeps the low nbits of the next long; next(24) masks with 0xFFFFFF.
	 */
	protected int next(int nbits) {
		// N.B. Not thread-safe!
		if (nbits <= 0) {
			throw new IllegalArgumentException(
					"FastRandom.nextInt() numberOfBits must be positive");
		}
		return (int) (nextLong() & ((1L << nbits) - 1L));
	}

	public int nextInt() {
		return (int) nextLong();
	}

	public long nextLong() {
		long x = seed;
		x ^= (x << 21);
		x ^= (x >>> 35);
		x ^= (x << 4);
		seed = x;

		return x;
	}

	public void setSeed(long seed) {
		this.seed = seed;
	}

	public int nextInt(int modulus) {
		return Math.abs(nextInt() % modulus);
	}

	/**
	 * Joins 26 and 27 random bits into a 53-bit integer and divides by 2^53, giving a value from 0
	 * up to, but not including, 1.
	 */
	public double nextDouble() {
		return (((long) next(26) << 27) + next(27)) / (double) (1L << 53);
	}

	public float nextFloat() {
		return next(24) / ((float) (1 << 24));
	}
}
