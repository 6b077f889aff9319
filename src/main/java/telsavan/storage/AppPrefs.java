/*
 * Keeps app settings in the default SharedPreferences. Ten address slots form a ring whose newest
 * entry is tracked under SP_KEY_INDEX: saveAddress advances the ring, and getSavedAddresses reads
 * it back newest first. The remaining methods read and write single flags or ints, and every write
 * is committed at once.
 */
package telsavan.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.location.Address;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Locale;

public class AppPrefs {

	/**
	 * Slot keys are the digits 0 to 9, which bounds the ring at ten entries and matches the wrap
	 * at index 9 in saveAddress.
	 */
	public final static String[] slotKeys = new String[] { "0", "1", "2", "3",
			"4", "5", "6", "7", "8", "9" };

	private static SharedPreferences getPrefs(Context con) {
		return PreferenceManager.getDefaultSharedPreferences(con);
	}

	public static int getCurrentIndex(Context con) {
		// Index of the most recently written slot, defaulting to 0 when nothing has been saved
		// yet.
		return getPrefs(con).getInt("SP_KEY_INDEX", 0);
	}

	/**
	 * Returns stored addresses from newest to oldest, skipping empty slots. With currentIndex 2
	 * the slots are read in the order 2, 1, 0, 9, 8 and so on down to 3. Each Address carries only
	 * its first line, with no coordinates.
	 */
	public static ArrayList<Address> getSavedAddresses(Context con) {
		ArrayList<Address> addresses = new ArrayList<Address>();
		int currentIndex = getCurrentIndex(con);

		for (int i = currentIndex; i >= 0; i--) {
			String addressString = getStoredAddress(con, slotKeys[i]);
			if (!"".equals(addressString)) {
				Address address = new Address(Locale.getDefault());
				address.clearLatitude();
				address.clearLongitude();
				address.setAddressLine(0, addressString);
				addresses.add(address);
			}
		}
		// Starts at slots.length, using i - 1 as the key, so this pass covers slots 9 down to
		// currentIndex + 1 and never revisits the current slot.
		for (int i = slotKeys.length; i > currentIndex + 1; i--) {
			String addressString = getStoredAddress(con, slotKeys[i - 1]);
			if (!"".equals(addressString)) {
				Address address = new Address(Locale.getDefault());
				address.clearLatitude();
				address.clearLongitude();
				address.setAddressLine(0, addressString);
				addresses.add(address);
			}
		}
		return addresses;
	}

	public static String getStoredAddress(Context con, String key) {
		return getPrefs(con).getString(key, "");
	}

	/**
	 * Ignores an address that already sits in any slot. Otherwise the index moves forward one and
	 * wraps from 9 to 0, which overwrites the oldest entry. Because the stored index starts at 0,
	 * the first save lands in slot 1.
	 */
	public static void saveAddress(Context con, String address) {
		boolean contains = containsAddress(con, address);
		if (!contains) {
			SharedPreferences prefs = getPrefs(con);
			int index = getCurrentIndex(con);
			if (index >= 9) {
				index = 0;
			} else {
				index++;
			}
			Editor editor = prefs.edit();
			editor.putString(slotKeys[index], address);
			editor.putInt("SP_KEY_INDEX", index);
			// The address and the new index are committed together in one edit, so readers never
			// see one without the other.
			editor.commit();
		}
	}

	/**
	 * Exact, case-sensitive comparison against all ten slots; a null address throws
	 * NullPointerException.
	 */
	private static boolean containsAddress(Context con, String address) {
		boolean contains = false;
		for (int i = 0; i < slotKeys.length; i++) {
			String string = getStoredAddress(con, slotKeys[i]);
			if (address.equals(string)) {
				contains = true;
				break;
			}
		}
		return contains;
	}

	/**
	 * Defaults to false, and the only setter in this class sets it to true.
	 */
	public static boolean isPagerSwiped(Context con) {
		return getPrefs(con).getBoolean("SP_KEY_IS_PAGER_SWIPED2", false);
	}

	public static void setPagerSwiped(Context fragmentActivity) {
		Editor edit = getPrefs(fragmentActivity).edit();
		edit.putBoolean("SP_KEY_IS_PAGER_SWIPED2", true);
		edit.commit();
	}

	public static int getLastRadioGroupButton(Context con) {
		int lastClickedButton = getPrefs(con).getInt(
				"SP_KEY_LAST_RADIO_GROUP_BUTTON", 0);
		return lastClickedButton;
	}

	public static void setLastRadioGroupButton(Context fragmentActivity,
			int clickedId) {
		Editor edit = getPrefs(fragmentActivity).edit();
		edit.putInt("SP_KEY_LAST_RADIO_GROUP_BUTTON", clickedId);
		edit.commit();
	}

	/**
	 * The caller supplies the default used when no value is stored yet.
	 */
	public static boolean getLastSpeedtestType(Context con,
			boolean defaultValue) {
		return getPrefs(con).getBoolean("SP_KEY_LAST_SPEEDTEST_TYPE2",
				defaultValue);
	}

	public static void setLastSpeedtestType(Context fragmentActivity,
			boolean lite) {
		Editor edit = getPrefs(fragmentActivity).edit();
		edit.putBoolean("SP_KEY_LAST_SPEEDTEST_TYPE2", lite);
		edit.commit();
	}

	public static int getLastMyActivityFragment(Context con) {
		int lastFragment = getPrefs(con).getInt(
				"SP_KEY_LAST_MY_ACTIVITY_FRAGMENT", 0);
		return lastFragment;
	}

	public static void setLastMyActivityFragment(Context fragmentActivity,
			int fragment) {
		Editor edit = getPrefs(fragmentActivity).edit();
		edit.putInt("SP_KEY_LAST_MY_ACTIVITY_FRAGMENT", fragment);
		edit.commit();
	}

	/**
	 * Same result as getSavedAddresses.
	 */
	public static ArrayList<Address> getSavedPlaces(Context con) {
		return getSavedAddresses(con);
	}

	/**
	 * Same as saveAddress, so duplicates are skipped here as well.
	 */
	public static void saveSearch(Context con, String address) {
		saveAddress(con, address);
	}

	/**
	 * The news type is the button checked in the news type radio group.
	 */
	public static void setNewsType(Context con, int radioButtonId) {
		// Shares SP_KEY_LAST_RADIO_GROUP_BUTTON with setLastRadioGroupButton, so each of the two
		// overwrites the other.
		setLastRadioGroupButton(con, radioButtonId);
	}

}
