package com.brilevex.common;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * A blocking queue whose additions all go through append(), so that subclasses decide what
 * happens when it is full. Without a capacity it is unbounded.
 */
public class BaseBlockingQueue<E> extends LinkedBlockingQueue<E> {

	public BaseBlockingQueue() {
	}

	public BaseBlockingQueue(int capacity) {
		super(capacity);
	}

	/**
	 * @return false when the queue is full and the element was not added
	 */
	public synchronized boolean append(E object) {
		return offer(object);
	}

	@Override
	public boolean add(E object) {
		return append(object);
	}

	/**
	 * Removes the oldest element, if any.
	 */
	protected E evict() {
		return poll();
	}
}
