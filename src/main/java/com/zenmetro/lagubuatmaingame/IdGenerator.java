package com.zenmetro.lagubuatmaingame;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ids, such as the request codes of pending intents.
 */
public final class IdGenerator {
	/**
	 * The last id handed out.
	 */
	private static final AtomicInteger lastId = new AtomicInteger();

	/**
	 * Gets an id that no earlier call returned.
	 * @return the id.
	 */
	public static int next() {
		return lastId.incrementAndGet();
	}
}
