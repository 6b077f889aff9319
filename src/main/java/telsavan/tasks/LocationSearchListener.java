package telsavan.tasks;

import java.util.List;

/**
 * Told how an address search runs: started, the addresses found, or the failure message.
 */
public interface LocationSearchListener {

	void onSearchStarted();

	void onAddressesFound(List addresses);

	void onSearchFailed(String message);
}
