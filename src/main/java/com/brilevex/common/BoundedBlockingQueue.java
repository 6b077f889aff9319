package com.brilevex.common;

/**
 * A queue that, when added to while full, first evicts an element
 * to make room for the new one.
 */
public class BoundedBlockingQueue<E> extends BaseBlockingQueue<E> {

	public BoundedBlockingQueue() {
	}
	
	public BoundedBlockingQueue(int initialCapacity) {
		super(initialCapacity);
	}
	
	@Override
	public synchronized boolean append(E object) {
		// Never refuses an element: when full, evict() frees a slot first, so it always returns
		// true.
		if (remainingCapacity() == 0)
			evict();
		super.append(object);
		return true;
	}

}
