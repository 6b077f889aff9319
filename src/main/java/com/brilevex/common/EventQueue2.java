package com.brilevex.common;

import java.util.Queue;

/**
 * Marker type over the raw Queue. It adds no methods.
 */
public interface EventQueue2 extends Queue {

}
