/*
 * Adapts SharedPreferences.Editor onto a DatabaseSharedPreferences. Each put and remove call is
 * forwarded to the store at once and returns this, so calls chain as usual. Because changes reach
 * the store as they are made, commit and apply have nothing left to flush.
 */
package telsavan.prefs;

import android.content.SharedPreferences;

import java.util.Set;

public class PrefsEditor implements SharedPreferences.Editor {

    /**
     * Receives every forwarded write. The constructor is package-private, so editors are only
     * created inside this package.
     */
    DatabaseSharedPreferences store;
    PrefsEditor(DatabaseSharedPreferences store) {
        this.store = store;
    }

    @Override
    public SharedPreferences.Editor putBoolean(String key, boolean value) {
        store.putBoolean(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putLong(String key, long value) {
        store.putLong(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putInt(String key, int value) {
        store.putInt(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putString(String key, String value) {
        store.putString2(key, value);
        return this;
    }

    @Override
    public boolean commit() {
        return true;
    }

    @Override
    public SharedPreferences.Editor clear() {
        return this;
    }

    @Override
    public SharedPreferences.Editor remove(String key) {
        store.removeValue(key);
        return this;
    }

    @Override
    public void apply() {

    }

    @Override
    public SharedPreferences.Editor putFloat(String key, float value) {
        store.putFloat(key, value);
        return this;
    }

    @Override
    public SharedPreferences.Editor putStringSet(String key, Set<String> values) {
            throw new RuntimeException("Not implemented");
    }
}
