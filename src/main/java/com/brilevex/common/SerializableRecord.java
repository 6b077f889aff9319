package com.brilevex.common;

import java.io.Serializable;

public class SerializableRecord implements Serializable {
	/**
	 * Static, so it is not written into the serialized form.
	 */
	public static int version = 1;
	public int timestamp, count;
	public String key, value;
}
