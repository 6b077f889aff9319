/*
 * Combines EventQueue2 and the raw BlockingQueue interface under one type.
 */
package com.brilevex.common;

import java.util.concurrent.BlockingQueue;

public interface EventQueue extends EventQueue2, BlockingQueue {
}
