package com.brilevex.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

/**
 * Leaves storage handles out when a configuration is shown as JSON.
 */
final class ConfigJsonRule implements ExclusionStrategy {

	@Override
	public boolean shouldSkipField(FieldAttributes f) {
		return shouldSkipClass(f.getDeclaredClass());
	}

	@Override
	public boolean shouldSkipClass(Class<?> clazz) {
		return SharedPreferences.class.isAssignableFrom(clazz) || Context.class.isAssignableFrom(clazz);
	}
}
