/*
 * Loads mobile operators for a map and reports them to a listener, either every operator inside a
 * longitude/latitude box or a given list of ids. OperatorLoader keeps the current request and
 * hands it to a background LoadOperatorsTask. It passes itself as the task's listener, so results
 * come back through its own callbacks, which reset the debouncer before forwarding them. The task
 * resolves ids from the network or from the caller. It then fills them from a static in-memory
 * cache, then the local database, and finally a network download, which also refreshes operators
 * fetched more than a day ago. Context and listener are held weakly, so requests are refused once
 * either is gone.
 */
package com.brilevex.viewer.map;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.brilevex.viewer.Brilevex;
import com.brilevex.viewer.database.OperatorDatabase;
import com.brilevex.viewer.util.DelayedTrigger;
import com.brilevex.viewer.util.DelayedTrigger.TriggerListener;

import logging.app.AppLog;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class OperatorLoader implements NetworkSelectionListener, TriggerListener {
    private final WeakReference<Context> contextRef;
    private final WeakReference<NetworkSelectionListener> listenerRef;
    private LatLng viewportStart;
    private LatLng viewportEnd;
    private boolean singleMode;
    private List<Integer> operatorsToLoad;
    /**
     * Built with this loader as its TriggerListener, so when it fires, onTrigger runs executeLoad;
     * viewport requests start only from there, never at once.
     */
    private final DelayedTrigger debouncer;

    OperatorLoader(Context context, NetworkSelectionListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.listenerRef = new WeakReference<>(listener);
        this.debouncer = new DelayedTrigger(this, 1000);
    }

    /**
     * Records the box and clears any id list, then only arms the debouncer; the actual load
     * happens later from onTrigger. Returns false and changes nothing when the context or listener
     * has been collected.
     */
    synchronized final boolean loadViewport(LatLng viewportStart, LatLng viewportEnd) {
        if(contextRef.get() == null || listenerRef.get() == null) {
            return false;
        }

        this.viewportStart = viewportStart;
        this.viewportEnd = viewportEnd;
        this.singleMode = false;
        this.operatorsToLoad = null;
        debouncer.trigger(true);
        return true;
    }

    /**
     * Single mode makes onPostExecute pass only the first operator of the sorted result, or null,
     * to onOperatorLoaded.
     */
    synchronized final boolean loadOperator(int operatorId) {
        singleMode = true;
        List<Integer> ids = new ArrayList<>(2);
        ids.add(operatorId);
        return startLoad(ids);
    }

    synchronized final boolean loadOperators(List<Integer> operatorIds) {
        singleMode = false;
        return startLoad(operatorIds);
    }

    /**
     * Unlike loadViewport, this starts the task at once and also arms the debouncer; each result
     * callback below resets it.
     */
    private synchronized boolean startLoad(List<Integer> operatorIds) {
        if(contextRef.get() == null || listenerRef.get() == null) {
            return false;
        }

        this.viewportStart = null;
        this.viewportEnd = null;
        this.operatorsToLoad = operatorIds;
        executeLoad();
        debouncer.trigger();
        return true;
    }

    @Override
    public final void onOperatorsLoaded(List<Operator> operators) {
        // Resets the debouncer before forwarding; if the real listener has been collected the
        // result is dropped.
        debouncer.reset();
        if(listenerRef.get() != null) {
            listenerRef.get().onOperatorsLoaded(operators);
        }
    }

    @Override
    public final void onOperatorLoaded(Operator operator) {
        debouncer.reset();
        if(listenerRef.get() != null) {
            listenerRef.get().onOperatorLoaded(operator);
        }
    }

    @Override
    public final void onTrigger() {
        executeLoad();
    }

    /**
     * The task copies the request first; clearing the box afterwards means a later onTrigger
     * without a new viewport sends operatorsToLoad instead of repeating the same bbox query.
     */
    private synchronized void executeLoad() {
        LoadOperatorsTask task = new LoadOperatorsTask(contextRef.get(), this,
                viewportStart, viewportEnd, operatorsToLoad, singleMode);
        task.execute();
        viewportStart = null;
        viewportEnd = null;
    }

    static final class LoadOperatorsTask extends AsyncTask<Void, Void, List<Operator>> {
        private WeakReference<Context> contextRef;
        private WeakReference<NetworkSelectionListener> listenerRef;
        private LatLng viewportStart;
        private LatLng viewportEnd;
        private List<Integer> operatorIds;
        private boolean singleMode;

        /**
         * Shared by every task in the process and keyed by operator id; an entry stays until it is
         * evicted after a successful refresh or replaced by a later put with the same id.
         */
        private static SparseArray<Operator> operatorCache = new SparseArray<>();

        LoadOperatorsTask(Context context, NetworkSelectionListener listener, LatLng viewportStart, LatLng
                viewportEnd, List<Integer> operatorIds, boolean singleMode) {
            this.contextRef = new WeakReference<>(context);
            this.listenerRef = new WeakReference<>(listener);
            this.viewportStart = viewportStart;
            this.viewportEnd = viewportEnd;
            this.operatorIds = operatorIds;
            this.singleMode = singleMode;
        }

        /**
         * Mutates the given set: ids found in the cache are removed from it, so afterwards the
         * caller's set holds only the ids the cache did not serve.
         */
        private synchronized ArrayList<Operator> takeCachedOperators(Set<Integer> operatorIds) {
            ArrayList<Operator> result = new ArrayList<>();
            ArrayList<Integer> cacheHits = new ArrayList<>();

            for(int id : operatorIds) {
                Operator cachedOperator = operatorCache.get(id);
                if(cachedOperator != null) {
                    result.add(cachedOperator);
                    cacheHits.add(id);
                }
            }

            operatorIds.removeAll(cacheHits);
            return result;
        }

        private synchronized void cacheOperators(List<Operator> operators) {
            for(Operator operator : operators) {
                operatorCache.put(operator.getId(), operator);
            }
        }

        private synchronized void evictOperators(List<Operator> operators) {
            for(Operator operator : operators) {
                operatorCache.remove(operator.getId());
            }
        }

        /**
         * Builds the bbox as longitude before latitude for each corner, e.g. start (48.0, 2.0) and
         * end (49.0, 3.0) give ?bbox=2.0,48.0,3.0,49.0. Returns the distinct ids from the
         * response's operators array, or null when the body is not that JSON; network failures
         * surface as IOException.
         */
        private HashSet<Integer> fetchIdsInViewport(Brilevex brilevex) throws IOException {
            String operatorsUrl = brilevex.getSdk().getNetworkApiUrl();
            String queryString = "?bbox=" + viewportStart.longitude + "," + viewportStart.latitude + "," + viewportEnd.longitude + "," + viewportEnd.latitude;

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder().url(operatorsUrl + queryString).build();
            String idListResponse = client.newCall(request).execute().body().string();

            try {
                JSONObject json = new JSONObject(idListResponse);
                JSONArray idArray = json.getJSONArray("operators");
                HashSet<Integer> ids = new HashSet<>();
                StringBuilder sb = new StringBuilder();
                sb.append("[");
                for (int i = 0; i < idArray.length(); i++) {
                    int id = idArray.getInt(i);
                    ids.add(id);
                    sb.append(id).append(", ");
                }
                if (sb.length() > 2) {
                    String idListString = sb.substring(0, sb.length() - 2) + "]";
                }
                return ids;
            } catch (JSONException ex) {
                AppLog.e("Bad operator id JSON");
                return null;
            }
        }

        protected final List<Operator> doInBackground(Void... params) {
            return fetchOperators();
        }

        /**
         * Returns null, which reaches the listener as is, when the context is gone, the viewport
         * ids are unreadable or an IOException escapes; otherwise it returns the merged list
         * sorted by Operator.compareTo.
         */
        private List<Operator> fetchOperators() {
            Context context = contextRef.get();

            if(context == null) {
                return null;
            }

            Brilevex brilevex = (Brilevex) context.getApplicationContext();

            try {
                final HashSet<Integer> operatorsToLoad;

                if(viewportStart != null && viewportEnd != null) {
                    // Request network ids in viewport
                    operatorsToLoad = fetchIdsInViewport(brilevex);
                } else {
                    // Copied so that removing cache hits and adding stale ids never touches the
                    // caller's list.
                    operatorsToLoad = new HashSet<>(this.operatorIds);
                }

                if (operatorsToLoad == null) {
                    return null;
                }

                /* Look for cached operators before anything else. Operators that are cached are
                   removed from the operatorsToLoad set */
                ArrayList<Operator> cachedOperators = takeCachedOperators(operatorsToLoad);
                // Same list object as cachedOperators; database and downloaded operators are
                // appended to it.
                ArrayList<Operator> operators = cachedOperators;

                // Load the remaining operators from the local database
                OperatorDatabase operatorDb = new OperatorDatabase(brilevex);
                operators.addAll(operatorDb.loadOperators(operatorsToLoad));

                // 24 * 60 * 60 * 1000 = 86,400,000 ms. Operators last fetched more than a day ago
                // have their ids queued for download again, and are removed from the database and
                // cache once that download succeeds.
                long staleThreshold = System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                final ArrayList<Operator> deletedOperators = new ArrayList<>();
                for (Operator operator : operators) {
                    if (operator.getLastFetched() < staleThreshold) {
                        new StringBuilder().append(operator.getDisplayName()).append(" marked for deletion.");
                        deletedOperators.add(operator);
                        operatorsToLoad.add(operator.getId());
                    }
                }
                // Stale operators leave the result here and their ids are now queued in
                // operatorsToLoad, so they return only through the download, or unchanged if it
                // fails.
                operators.removeAll(deletedOperators);

                // Stale operators stay in the database and cache until a new download succeeds.
                cacheOperators(operators);

                // Download data for all of the remaining operators
                if (!operatorsToLoad.isEmpty()) {
                    try {
                        String operatorsUrl = brilevex.getSdk().getNetworkApiUrl();
                        // Ids are joined in the set's iteration order, e.g. {3, 7} gives ?ids=3,7.
                        String queryString = "?ids=" + TextUtils.join(",", operatorsToLoad);

                        OkHttpClient client = new OkHttpClient();
                        Request request = new Request.Builder().url(operatorsUrl + queryString).build();
                        String json = client.newCall(request).execute().body().string();
                        Gson gson = new GsonBuilder().registerTypeAdapter(OperatorListHolder.class,
                                new OperatorListDeserializer()).create();
                        // The registered OperatorListDeserializer builds the holder; a missing
                        // field throws a RuntimeException, which is handled below like a network
                        // error.
                        OperatorListHolder operatorList = gson.fromJson(json, OperatorListHolder.class);
                        if (operatorList == null) {
                            throw new IOException("Empty operator list response");
                        }

                        // Stale copies are deleted only after a successful parse, so a failed
                        // download never loses them.
                        operatorDb.deleteOperators(deletedOperators);
                        evictOperators(deletedOperators);
                        operatorDb.saveOperators(operatorList.operators);
                        cacheOperators(operatorList.operators);
                        operators.addAll(operatorList.operators);
                    } catch (IOException | RuntimeException e) {
                        e.printStackTrace();
                        // On any failure the stale operators go back into the result as they were,
                        // rather than being dropped.
                        operators.addAll(deletedOperators);
                    }
                }

                // Ordering comes from Operator.compareTo: an operator with the preferred country
                // code sorts ahead of one from another country, other countries sort by code, and
                // within a country higher priority comes first, then name.
                Collections.sort(operators);
                return operators;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected final void onPostExecute(List<Operator> operators) {
            if(listenerRef.get() != null) {
                if(singleMode) {
                    Operator operator = (operators != null && !operators.isEmpty())
                            ? operators.get(0) : null;
                    listenerRef.get().onOperatorLoaded(operator);
                } else {
                    listenerRef.get().onOperatorsLoaded(operators);
                }
            }
        }
    }

    /**
     * Turns a download shaped as {"operators": [...]} into Operator objects, building each
     * operator's layers and their buckets from the nested layers and buckets arrays.
     */
    private static class OperatorListDeserializer implements JsonDeserializer {
        @Override
        public final Object deserialize(JsonElement json, Type typeOfT,
                                                JsonDeserializationContext context) throws JsonParseException {
            OperatorListHolder operatorListHolder = new OperatorListHolder();
            JsonObject root = json.getAsJsonObject();
            JsonArray operators = root.getAsJsonArray("operators");
            for (int i = 0; i < operators.size(); ++i) {
                JsonObject operatorJson = operators.get(i).getAsJsonObject();

                // The JSON priority is a boolean mapped to the 100/0 scale that Operator sorts by:
                // true gives 100, false gives 0. This constructor stamps lastFetched with the
                // current time.
                Operator operator = new Operator(operatorJson.get("id").getAsInt(),
                        operatorJson.get("name").getAsString(), operatorJson.get("country").getAsString(),
                        operatorJson.get("country_code").getAsString(),
                        operatorJson.get("priority").getAsBoolean() ? 100 : 0);
                operatorListHolder.operators.add(operator);

                JsonArray layers = operatorJson.getAsJsonArray("layers");
                for (int j = 0; j < layers.size(); ++j) {
                    JsonObject layerJson = layers.get(j).getAsJsonObject();

                    // addLayer files the layer into the coverage, download or upload list
                    // according to its type name.
                    Operator.Layer layer = operator.addLayer(layerJson.get("id").getAsInt(),
                            layerJson.get("network_class").getAsString(), layerJson.get("type").getAsString());

                    JsonArray buckets = layerJson.getAsJsonArray("buckets");
                    for (int k = 0; k < buckets.size(); ++k) {
                        JsonObject bucketJson = buckets.get(k).getAsJsonObject();

                        layer.addBucket(bucketJson.get("network_class").getAsString(), bucketJson.get
                                ("category").getAsString(), bucketJson.get("threshold").getAsFloat(), bucketJson.get("color").getAsString());
                    }
                }
            }
            return operatorListHolder;
        }
    }

    /**
     * Exists only as the Gson target type that the custom deserializer is registered for.
     */
    private static class OperatorListHolder {
        private List<Operator> operators = new ArrayList<>();
    }
}
