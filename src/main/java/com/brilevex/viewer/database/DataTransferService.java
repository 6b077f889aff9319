package com.brilevex.viewer.database;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.brilevex.sdk.ScanResults;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.maptrip.MapTripResults;
import com.brilevex.viewer.speedtest.NetworkType;
import com.brilevex.viewer.speedtest.SpeedTestResults;

import java.util.List;

/**
 * Copies pending speed tests and map trips through the data loaders, updates each one in
 * TransferStore, and then stops itself.
 */
public class DataTransferService extends Service implements Brilevex.ScanCallback {
    private boolean started = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only one scan request at a time. The flag is cleared in onPostExecute once the transfer
        // task ends.
        if (!started) {
            started = true;
            ((Brilevex) getApplication()).requestScanResults(this, false);
        }

        return START_STICKY;
    }

    @Override
    public final void onScanResults(ScanResults r) {
        final String deviceInfo = r.deviceManufacturer + " " + r.deviceModel;

        new TransferTask(getApplicationContext(), deviceInfo).execute();
    }

    @Override
    public final void onScanFailed() {
        // The transfer still runs when the scan fails, but the device name is empty.
        new TransferTask(getApplicationContext(), "").execute();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    //------------------------------------------------------------------------------------------------------------------
    // Transfer Task
    //------------------------------------------------------------------------------------------------------------------

    final class TransferTask extends AsyncTask<Void, Void, Void> {
        private final Context context;
        private final String deviceInfo;

        private TransferTask(Context context, String deviceInfo) {
            this.context = context;
            this.deviceInfo = deviceInfo;
        }

        @Override
        protected final void onPostExecute(Void result) {
            // Runs on the main thread after the background work, so the next start command can
            // request a new scan.
            started = false;
            stopSelf();
        }

        @Override
        protected final Void doInBackground(Void... params) {
            // ------------------------------------------------------------------------------------------------------------------
            // Check the transfer status

            final TransferStore store = new TransferStore(context);

            // Skip if there is nothing to send
            if (!store.hasPendingSpeedTests() && !store.hasPendingMapTrips()) {
                return null;
            }

            // ------------------------------------------------------------------------------------------------------------------
            // Transfer parameters

            final int steps = 10; // We transfer a maximum of 10 items at a time
            // Even steps handle speed tests and odd steps handle map trips. The two kinds
            // interleave in batches of up to 10.
            int step = 0; // Counter used to cycle from speed tests to map trips

            // ------------------------------------------------------------------------------------------------------------------
            // Speed tests transfer variables

            // Check if we have any speed tests to transfer
            boolean doneWithTests = !store.hasPendingSpeedTests();
            // List of speed tests to transfer at a given time
            List<SpeedTestResults> testsToTransfer;
            // Timestamp of the last transferred speed test, used to load the next group
            long lastDownloadedTestDate = System.currentTimeMillis();

            // ------------------------------------------------------------------------------------------------------------------
            // Map trips transfer variables

            // Check if we have any map trips to transfer
            boolean doneWithMapTrips = !store.hasPendingMapTrips();
            // Timestamp of the last transferred map trip, used to load the next group
            long lastCreatedMapTripDate = System.currentTimeMillis();

            // ------------------------------------------------------------------------------------------------------------------
            // Transfer

            while (!doneWithTests || !doneWithMapTrips) {
                // Alternate between speedtests and map trips
                if (step % 2 == 0) {
                    // Skip if no more speed tests to transfer
                    if (!doneWithTests) {
                        // ------------------------------------------------------------------------------------------------------------------
                        // Load a group of speed tests

                        // Load the speed tests from the database
                        testsToTransfer = store.getSpeedTestsSince(lastDownloadedTestDate, steps);

                        // Instantiate the data loader to transfer data
                        final SpeedTestDataLoader loader = new SpeedTestDataLoader(context);

                        // Transfer data one by one
                        for (SpeedTestResults speedTest : testsToTransfer) {
                            // Tests of type OTHER are neither saved nor updated, but they still
                            // move lastDownloadedTestDate forward.
                            if (speedTest.getNetworkType() != NetworkType.OTHER) {
                                speedTest.setDeviceName(deviceInfo);
                                // saveSpeedTest overwrites the item id with the new row id. The
                                // store's id is put back so updateSpeedTest targets the store's
                                // record.
                                final long databaseId = speedTest.getItemId();
                                loader.saveSpeedTest(speedTest);
                                speedTest.setItemId(databaseId);
                                store.updateSpeedTest(speedTest);
                            }
                            // The next batch query starts from the timestamp of the last test
                            // loaded.
                            lastDownloadedTestDate = speedTest.getTimestamp();
                        }

                        // If we have loaded less items from the database, we're done with speed tests
                        if (testsToTransfer.size() < steps) {
                            doneWithTests = true;
                        }
                    }
                }
                // Work on map trips
                else {
                    // Skip if no more map trips to transfer
                    if (!doneWithMapTrips) {
                        // ------------------------------------------------------------------------------------------------------------------
                        // Load a group of map trips

                        // Load the map trips from the database
                        final List<MapTripResults> mapTripsToTransfer = store.getMapTripsSince(lastCreatedMapTripDate, steps);

                        // Instantiate the data loader to transfer data
                        final MapTripDataLoader loader = new MapTripDataLoader(context);

                        // Transfer data one by one
                        for (MapTripResults mapTrip : mapTripsToTransfer) {
                            // Same id restore as for speed tests: saveMapTrip may replace the id,
                            // and updateMapTrip needs the store's id.
                            final long databaseId = mapTrip.getItemId();
                            loader.saveMapTrip(mapTrip);
                            mapTrip.setItemId(databaseId);
                            store.updateMapTrip(mapTrip);
                            lastCreatedMapTripDate = mapTrip.getTimestamp();
                        }

                        // If we have loaded less items from the database, we're done with map trips
                        if (mapTripsToTransfer.size() < steps) {
                            doneWithMapTrips = true;
                        }
                    }
                }

                step++;
            }

            // Both store connections are closed only after both kinds are finished.
            store.closeSpeedTests();
            store.closeMapTrips();

            return null;
        }
    }
}
