/*
 * Exports all stored map trips and speed tests to a timestamped JSON file from a background
 * AsyncTask. ExportTask loads both lists, wraps them in ExportData and serializes that with a Gson
 * whose custom serializers turn each wrapper into a bare JSON array and report one progress step
 * per item. Progress is published to the UI thread and summed in progressCount against totalCount,
 * which is twice the item count. Serialization fills the first half, and the second half is added
 * in one step after the file has been written.
 */
package com.brilevex.viewer.util;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.annotations.SerializedName;
import com.brilevex.viewer.database.MapTripDataLoader;
import com.brilevex.viewer.database.SpeedTestDataLoader;
import com.brilevex.viewer.maptrip.MapTripResults;
import com.brilevex.viewer.maptrip.NodeListSerializer;
import com.brilevex.viewer.speedtest.SpeedTestResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class ImportExportUtil {

    /**
     * Written as the "version" field of the root object.
     */
    private static final int EXPORT_VERSION = 1;

    /**
     * Listener for observing export progress.
     */
    public interface ProgressListener {

    }

    /**
     * An internal class for controlling serialization process.
     */
    private static class MapTripListSerializer implements JsonSerializer<MapTripExport> {

        private final ExportTask exporter;

        private MapTripListSerializer(ExportTask exportTask) {
            exporter = exportTask;
        }

        /**
         * A separate Gson with NodeListSerializer is built on each call, so NodeList values inside
         * every trip go through that adapter; the outer context is not used.
         */
        public JsonElement serialize(MapTripExport src, Type typeOfSrc, JsonSerializationContext context) {
            Gson ser = new GsonBuilder()
                    .registerTypeAdapter(MapTripResults.NodeList.class, new NodeListSerializer())
                    .create();
            JsonArray element = new JsonArray();
            for(MapTripResults mapTrip : src.mapTrips){
                element.add(ser.toJsonTree(mapTrip, MapTripResults.class));
                exporter.reportProgress(1);
            }
            return element;
        }
    }

    /**
     * An internal class for controlling serialization process.
     */
    private static class SpeedTestListSerializer implements JsonSerializer<SpeedTestExport> {

        private final ExportTask exporter;

        private SpeedTestListSerializer(ExportTask exportTask) {
            exporter = exportTask;
        }

        public JsonElement serialize(SpeedTestExport src, Type typeOfSrc, JsonSerializationContext context) {
            // Each result is serialized with default reflection and added as an array element, so
            // "speed_tests" maps straight to an array and not to an object holding speedTests.
            Gson ser = new Gson();
            JsonArray element = new JsonArray();
            for(SpeedTestResults speedTest : src.speedTests){
                element.add(ser.toJsonTree(speedTest, SpeedTestResults.class));
                exporter.reportProgress(1);
            }
            return element;
        }
    }

    /**
     * Root object written to the export file.
     */
    static final class ExportData {

        /**
         * These SerializedName keys set the top-level field names in the written JSON.
         */
        @SerializedName("version")
        private int version = EXPORT_VERSION;

        @SerializedName("map_trips")
        private MapTripExport mapTrips = new MapTripExport();

        @SerializedName("speed_tests")
        private SpeedTestExport speedTests = new SpeedTestExport();
    }

    /**
     * Contains map trips to be exported.
     */
    private static class MapTripExport {

        /** List of map trips to be exported */
        private List<MapTripResults> mapTrips;

    }

    /**
     * Contains speed test results to be exported.
     */
    private static class SpeedTestExport {

        /** List of speed tests to be exported */
        private List<SpeedTestResults> speedTests;

    }

    /**
     * AsyncTask for exporting
     */
    static final class ExportTask extends AsyncTask<Void, Integer, Boolean> {

        /** Listener */
        private ProgressListener listener;
        /** Context */
        private WeakReference<Context> contextRef;
        /** Export path */
        private File exportDir;
        /** Total exporting count */
        private int totalCount;
        /** Export progress count */
        private int progressCount;

        ExportTask(Context context, File exportDir, ProgressListener listener) {
            this.contextRef = new WeakReference<>(context);
            this.exportDir = exportDir;
            this.listener = listener;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Check context
            Context context = contextRef.get();
            // The context is held weakly; if it was collected before the task ran, nothing is
            // exported and false is returned.
            if(context==null) return false;

            // Load data
            ExportData exportData = new ExportData();
            exportData.mapTrips.mapTrips = new MapTripDataLoader(contextRef.get()).loadMapTrips();
            totalCount = exportData.mapTrips.mapTrips.size();
            exportData.speedTests.speedTests = new SpeedTestDataLoader(contextRef.get()).loadSpeedTests();
            totalCount += exportData.speedTests.speedTests.size();
            // Example: 3 trips and 2 tests give totalCount 10. Serialization reports 5 single
            // steps, and the write adds 10/2 = 5 more, so progress ends at 10.
            totalCount <<= 1;
            progressCount = 0;

            // Make Gson
            Gson gson = new GsonBuilder()
                    .registerTypeAdapter(MapTripExport.class, new MapTripListSerializer(this))
                    .registerTypeAdapter(SpeedTestExport.class, new SpeedTestListSerializer(this))
                    .create();

            // Get file
            String timeStamp = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss.SSS", Locale.US).format(new Date());
            String fileName = "export_" + timeStamp  + ".json";
            File file = new File(exportDir, fileName);

            // Write to file
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(file);
                // The whole JSON is built in memory as one string, so every serializer progress
                // step is published before any bytes reach the file. getBytes uses the platform
                // default charset.
                outputStream.write(gson.toJson(exportData).getBytes());
                // The second half of the progress is credited only after a successful write; on
                // IOException it is never reported and false is returned.
                reportProgress(totalCount/2);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            } finally {
                // The stream is closed on both paths; a failure to close is only printed and
                // leaves the returned value unchanged.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Clears the listener once the task has finished, so the task no longer references it.
            listener = null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // This runs on the main thread, so progressCount changes only there, while
            // reportProgress is called from the background thread through publishProgress.
            for (int value : values) {
                progressCount += value;
            }
        }


        private void reportProgress(int increase) {
            publishProgress(increase);
        }
    }
}
