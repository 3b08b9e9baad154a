package com.dalrotia.mp.api.util;

import java.util.Random;

public class CommonsFunction {

	private static final Random RANDOM = new Random();

	/** A random time of day, HH:mm:ss. */
	public static String getRandomTime() {
		return String.format("%02d:%02d:%02d", RANDOM.nextInt(24), RANDOM.nextInt(60), RANDOM.nextInt(60));
	}
}
