/*
 * Applies a line-based configuration file to shared preferences while respecting values the user
 * changed. Each parseLine call queues writes or removals on the single editor taken in the
 * constructor, and only markUpdated commits that editor, so it must follow the last parsed line. A
 * key counts as user-changed while a companion key with the _USER_OVERRIDE2 suffix exists; such
 * keys are overwritten only when the loader is forced or the line's section is force.
 */
package com.brilevex.common;

import android.content.SharedPreferences;

import telsavan.log.AppLogger;

public class PrefsConfigLoader {
	private int lineCount=0;
	private int differingCount = 0, removedCount = 0, overrideClearedCount = 0, setCount = 0, matchedCount = 0;
	private boolean forced = false;
	
	private BrilevexApplication app;
	private SharedPreferences.Editor editor;
	
	public PrefsConfigLoader(BrilevexApplication app, boolean forced) {
		this.app = app;
		this.forced = forced;
		this.editor = app.getSharedPrefs().getEditor();
	}
	
	String section, typeName, key, value;
	ValueType valueType;
	int firstSemi, lastSemi, equalsPos;
	
	// line format: section;type;key=value
	public void parseLine(String line) {
		// if line starts with # ignore and continue
		if(line.startsWith("#")) return;
		if(line.trim().length()==0) return;
		
		// Counted before the format check, so malformed lines are included.
		lineCount++;
		
		firstSemi = line.indexOf(";");
		lastSemi = line.lastIndexOf(";");
		equalsPos = line.indexOf("=");
		
		// Needs two distinct semicolons, both before the first equals sign: a;INT;k=5 gives
		// section a, type INT, key k and value 5. A value holding a semicolon breaks this rule, so
		// the line is skipped silently, while extra equals signs stay in the value.
		if(firstSemi!=-1 && firstSemi<lastSemi && firstSemi <= equalsPos && lastSemi!=-1 && equalsPos!=-1 && lastSemi<=equalsPos) {
			section = line.substring(0, firstSemi);
			typeName = line.substring(firstSemi+1, lastSemi);
			key = line.substring(lastSemi+1, equalsPos);
			value = line.substring(equalsPos+1);
			
			try {
				// An unknown type name throws here and is logged by the outer catch without
				// touching the editor.
				valueType = ValueType.valueOf(typeName);
			
				boolean hasUserOverride = app.getSharedPrefs().contains(key+"_USER_OVERRIDE2");
				
				// (forced || "force".equals(section)) => means that the config file force this preference value
				if(
					!hasUserOverride || (forced || "force".equals(section)) 
				) {
					if(value==null || value.trim().length()==0) {
						// empty value => remove corresponding preference item
						editor.remove(key);
						editor.remove(key+"_USER_OVERRIDE2");
						removedCount++;
					} else {
						// we also remove the override when forcing
						if(forced || "force".equals(section)) {
							// This removal and the counter update happen before the value is
							// parsed, so a bad number below still leaves them queued while the
							// write itself is skipped.
							editor.remove(key+"_USER_OVERRIDE2");
							overrideClearedCount++;
						} else {
							setCount++;
						}
						
						switch(valueType) {
							case STRING:
								editor.putString(key, value); break;
							case BOOLEAN:
								// Boolean.valueOf maps any text other than true, ignoring case, to
								// false; the numeric parsers throw instead, and the outer catch
								// logs it.
								editor.putBoolean(key, Boolean.valueOf(value)); break;
							case LONG:
								editor.putLong(key, Long.valueOf(value)); break;
							case INT:
								editor.putInt(key, Integer.valueOf(value)); break;
							case FLOAT:
								editor.putFloat(key, Float.valueOf(value)); break;
						}
					}
				} else {
					// the user changed this preference: if the configured value equals the stored one,
					// remove the user override key field
					
					try {
						// Stored values are read back and compared as text with the configured
						// value; a match means the user's choice equals the configuration, so the
						// marker is dropped.
						switch(valueType) {
						case STRING:
							String currentValue = app.getSharedPrefs().getString(key, null);
							if ((value==null || value.trim().length()==0) && !app.getSharedPrefs().contains(key)) {
								editor.remove(key+"_USER_OVERRIDE2");
								matchedCount++;
							} else
							if(equalsNullSafe(value, currentValue)) {
								editor.remove(key+"_USER_OVERRIDE2");
								matchedCount++;
							} else {
								differingCount++;
							}
							break;
						case BOOLEAN:
							// A missing key reads as true here, so a configured value of true
							// matches an absent preference.
							boolean currentBooleanValue = app.getSharedPrefs().getBoolean(key, true);
							if ((value==null || value.trim().length()==0) && !app.getSharedPrefs().contains(key)) {
								editor.remove(key+"_USER_OVERRIDE2");
								matchedCount++;
							} else
							if(equalsNullSafe(value, String.valueOf(currentBooleanValue))) {
								editor.remove(key+"_USER_OVERRIDE2");
								matchedCount++;
							} else {
								differingCount++;
							}
							break;
						case LONG:
							long currentLongValue = app.getSharedPrefs().getLong(key, 0);
							
							if ((value==null || value.trim().length()==0) && !app.getSharedPrefs().contains(key)) {
								editor.remove(key+"_USER_OVERRIDE2");
								matchedCount++;
							} else
							if(equalsNullSafe(value, String.valueOf(currentLongValue))) {
								editor.remove(key+"_USER_OVERRIDE2");
								matchedCount++;
							} else {
								differingCount++;
							}
							break;
						case INT:
							int currentIntValue = app.getSharedPrefs().getInt(key, 0);
							if ((value==null || value.trim().length()==0) && !app.getSharedPrefs().contains(key)) {
								editor.remove(key+"_USER_OVERRIDE2");
								matchedCount++;
							} else
							if(equalsNullSafe(value, String.valueOf(currentIntValue))) {
								editor.remove(key+"_USER_OVERRIDE2");
								matchedCount++;
							} else {
								differingCount++;
							}
							break;
						case FLOAT:
							float currentFloatValue = app.getSharedPrefs().getFloat(key, 0);
							
							if ((value==null || value.trim().length()==0) && !app.getSharedPrefs().contains(key)) {
								editor.remove(key+"_USER_OVERRIDE2");
								matchedCount++;
							} else
							if(equalsNullSafe(value, String.valueOf(currentFloatValue))) {
								editor.remove(key+"_USER_OVERRIDE2");
								matchedCount++;
							} else {
								differingCount++;
							}
							break;
						}
					} catch(Throwable t) {
						// stored value has another type => drop it
						editor.remove(key);
					}
				}
			} catch(Throwable t) {
				AppLogger.getInstance().writeThrowable(this, t);
			}
		}
	}
	
	private boolean equalsNullSafe(String a, String b) {
		if(a==null || b==null) {
			return a==null ? b==null : false;
		} else {
			return a.equals(b);
		}
	}

	public void markUpdated() {
		long now = System.currentTimeMillis();
		editor.putLong("l_r_c_u3", now);
		editor.commit();
	}
}
