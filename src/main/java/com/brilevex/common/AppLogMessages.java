/*
 * Declares an empty class, annotated so ProGuard keeps it and its name.
 */
package com.brilevex.common;

import proguard.annotation.Keep;

@Keep
public class AppLogMessages {
}
