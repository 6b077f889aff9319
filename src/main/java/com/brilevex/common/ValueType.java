package com.brilevex.common;

/**
 * Declaration order fixes each constant's ordinal. Reordering changes anything stored by ordinal.
 */
public enum ValueType {
	STRING, LONG, INT, BOOLEAN, FLOAT
}
