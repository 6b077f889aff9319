package com.brilevex.common;

import java.io.Serializable;

/**
 * State of a screen fragment, kept in its saved instance state across recreation.
 */
public class FragmentState implements Serializable {

	private static final long serialVersionUID = 1L;
}
