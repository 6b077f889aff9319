/*
 * Turns a MapTripResults.NodeList into a JSON object. All node positions go into one "path" string
 * built by PathEncoder.encode. A "data" array holds each node's signal type and strength in the
 * same order. NodeListDeserializer pairs data entry i with path point i, so both must keep the
 * node order.
 */
package com.brilevex.viewer.maptrip;

import com.brilevex.viewer.util.PathEncoder;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class NodeListSerializer implements JsonSerializer {

    @Override
    public final JsonElement serialize(Object src, Type type, JsonSerializationContext context) {
		MapTripResults.NodeList nodeList = (MapTripResults.NodeList) src;
		JsonObject obj = new JsonObject();
		ArrayList<LatLng> path = new ArrayList<>();
		JsonArray data = new JsonArray();
        for (MapTripResults.Node node: nodeList.getNodes()) {
            path.add(node.getLocation());
			JsonObject jNode = new JsonObject();
			jNode.addProperty("type", node.getSignalType());
            jNode.addProperty("strength", node.getSignalStrength());
			data.add(jNode);
		}
		obj.addProperty("path", PathEncoder.encode(path));
		obj.add("data", data);
		return obj;
	}

}
