/*
 * Each instance takes the next value of a shared AtomicInteger when constructed, so ids start at 0
 * and rise by one per object, even across threads.
 */
package com.garrobex.ids;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sequential request id, unique within the running process.
 */
public class RequestId implements Serializable {

	private static final AtomicInteger counter = new AtomicInteger(0);
	private final int requestId = counter.getAndIncrement();

	public int getRequestId() {
		return requestId;
	}

	@Override
	public String toString() {
		return Integer.toString(requestId);
	}
}
