package LanlaDor;

import java.util.Random;

/**	Implementation of a Count-Min Sketch for keeping track of frequency.
*/
public class CountMinSketch {

	private int width;
	private int depth;
	private int[][] table;
	private long[] hashMultipliers;
	private long[] hashOffsets;
	private StringHasher stringHasher;
	private int hashSeed;

	/**
	 * Class constructor
	 * @param delta chance that an estimate exceeds the error bound
	 * @param epsOTC epsilon of total count
	 */
	public CountMinSketch(double delta, double epsOTC) {
		// For example epsOTC 0.01 gives width ceil(271.8) = 272.
		width = (int)Math.ceil(Math.exp(1) / epsOTC);				// width of count-min sketch
		// For example delta 0.01 gives depth ceil(4.6) = 5.
		depth = (int)Math.ceil(Math.log(1 / delta));		// depth of count-min sketch

		initHashes();
		stringHasher = new StringHasher();
		table = new int[depth][width];
	}

	/**
	 * @param s item to be added
	 */
	public void add(String s) {
		// Math.abs of Integer.MIN_VALUE stays negative.
		int hash = Math.abs(hash(s));
		for (int i = 0; i < depth; i++) {
			int j = index(i, hash);
			table[i][j] += 1;
		}
	}

	/**
	 * @param s item whose occurrence frequency is to be estimated
	 */
	public int estimate(String s) {
		int min = Integer.MAX_VALUE;
		int hash = Math.abs(hash(s));
		for (int i = 0; i < depth; i++) {
			int j = index(i, hash);
			min = Math.min((table[i][j]), min);
		}

		// Counts only ever grow, so an estimate never falls below the true count, though
		// collisions can raise it.
		return min;
	}

	/**
	 * @param i row number of 2D array
	 * @param hash hash value of string
	 */
	private int index(int i, int hash) {
		// floorMod keeps the bucket non-negative, also for a hash that Math.abs left negative.
		return (int)(Math.floorMod(hashMultipliers[i] * hash + hashOffsets[i], 2147483647L) % width);
	}

	/**
	 * @param s item to be hashed
	 */
	private int hash(String s) {
		return stringHasher.hash(s, hashSeed);
	}

	/**
	 * Initialize coefficients used for hashing result functions
	 */
	private void initHashes() {
		hashMultipliers = new long[depth];
		hashOffsets = new long[depth];

		Random rand = new Random();
		// Seeds and coefficients are random, so separate instances bucket items differently.
		hashSeed = rand.nextInt(Integer.MAX_VALUE);
		for (int i = 0; i < depth; i++) {
			hashMultipliers[i] = (long)(rand.nextDouble() * 2147483646);
			hashOffsets[i] = (long)(rand.nextDouble() * 2147483646);
		}
	}
}
