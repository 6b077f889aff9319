package com.brilevex.viewer.map;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * Defines an object relative to a operator.
 * An operator is determined by its ID but contains others information.
 */
public class Operator implements Parcelable, Comparable {
	
	//region Properties

	/**
	 * A specific id of the mobile operator
	 */
	private int id;
	/**
	 * All the coverage layers for this operator
	 */
	private ArrayList<Layer> coverageLayers;
	/**
	 * All the download layer for this operator (speeds)
	 */
	private ArrayList<Layer> downloadLayers;
	/**
	 * All the upload layer for this operator (speed)
	 */
	private ArrayList<Layer> uploadLayers;
	/**
	 * The name of the operator if it's known
	 */
	private String name;
	/**
	 * The country of the operator
	 */
	private String country;
	/**
	 * The national code of the operator if known
	 */
	private String countryCode;
	/**
	 * The priority of this operator, 0 for regular operators, 100 for priority operators.
	 */
	private int priority;
	/**
	 * The layer the operator is currently using
	 */
	private Layer selectedLayer;
	/**
	 * The timestamp of the last network fetch
	 */
	private long lastFetched;

	/**
	 * Shared by every Operator and read by compareOperators. When two operators differ in country
	 * code, the one whose code equals this value sorts first.
	 */
	private static String preferredCountryCode;
	//endregion Properties

	//region Getters
	/**
	 * Get the operator id
	 *
	 * @return the operator id
	 */
	public final int getId() {
		return id;
	}

	/**
	 * Get the operator name
	 *
	 * @return the operator name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Get the operator country
	 *
	 * @return the operator country
	 */
	public final String getCountry() {
		return country;
	}

	/**
	 * Get the operator country code
	 *
	 * @return the operator country code
	 */
	public final String getCountryCode() {
		return countryCode;
	}

	public final int getPriority() {
		return priority;
	}

	public final long getLastFetched() {
		return lastFetched;
	}

	/**
	 * Get all layers of the operator
	 *
	 * @return all the layers
	 */
	public final ArrayList<Layer> getLayers() {
		// Builds a new list each call in the order coverage, download, upload. writeToParcel
		// stores the selected layer as an index into this list, and the Parcel constructor
		// resolves it against the same order, so changing the order breaks restoring the
		// selection.
		ArrayList<Layer> all = new ArrayList<>();
		all.addAll(coverageLayers);
		all.addAll(downloadLayers);
		all.addAll(uploadLayers);
		return all;
	}

	/**
	 * Get all layers of the operator of a precise layer type
	 *
	 * @param layerType the layer type to retrieve
	 * @return	the list of layers corresponding to the layer type
	 */
	public final ArrayList<Layer> getLayersOfType(LayerType layerType) {
		// Returns the internal list itself, so callers that change it change the operator. Any
		// type other than COVERAGE or DOWNLOAD maps to the upload list.
		if (layerType == LayerType.COVERAGE) {
			return coverageLayers;
		} else if (layerType == LayerType.DOWNLOAD) {
			return downloadLayers;
		} else {
			return uploadLayers;
		}
	}

	/**
	 * Get the layer the operator is currently displaying
	 *
	 * @return the selected layer
	 */
	public final Layer getSelectedLayer() {
		return selectedLayer;
	}
	//endregion Getters

	/**
	 * Add a new layer to the Operators list of layers
	 *
	 * @param id the layer id
	 * @param networkClassName the network name
	 * @param layerTypeName the layer type name
	 */
	public final Layer addLayer(int id, String networkClassName, String layerTypeName) {
		// A layer whose type is none of the three is returned to the caller but not stored, so
		// getLayers and writeToParcel never see it.
		Layer layer = new Layer(id, networkClassName, layerTypeName);
		if (layer.getType() == LayerType.COVERAGE) {
			coverageLayers.add(layer);
		} else if (layer.getType() == LayerType.DOWNLOAD) {
			downloadLayers.add(layer);
		} else if (layer.getType() == LayerType.UPLOAD) {
			uploadLayers.add(layer);
		}
		return layer;
	}


	public final boolean hasSelectedLayer() {
		return selectedLayer != null;
	}

	public final void clearSelectedLayer() {
		selectedLayer = null;
	}

	/**
	 * Is the current operator owning layer corresponding to LayerType and NetworkClass set as
	 * parameter
	 *
	 * @param layerType the layer type
	 * @param networkClass the network class
	 * @return boolean, true if the operator has a corresponding layer
	 */
	public final boolean hasLayer(LayerType layerType, NetworkClass networkClass) {
		// Only the first layer with a matching network class counts.
		ArrayList<Layer> layers = getLayersOfType(layerType);
		for (Layer layer : layers) {
			if (layer.getNetworkClass() == networkClass) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Get the layer corresponding to the LayerType and NetworkClass set as parameter
	 *
	 * @param layerType the layer type
	 * @param networkClass the network class
	 * @return the corresponding Layer or null if not found
	 */
	public final Layer getLayer(LayerType layerType, NetworkClass networkClass) {
		ArrayList<Layer> layers = getLayersOfType(layerType);
		for (Layer layer : layers) {
			if (layer.getNetworkClass() == networkClass) {
				return layer;
			}
		}
		return null;
	}

	/**
	 * Get the layer with the best network class from the coverage layers
	 * @return the layer with the best signal found
	 */
	public final Layer getBestLayer() {
		// Preference is primary, then indexed, then secondary. Within each group the last matching
		// coverage layer wins, because each match overwrites the previous one. Returns null when
		// no coverage layer falls in any group.
		Layer potential5g = null;
		Layer potential3g = null;
		Layer potential2g = null;

		for (Layer layer : coverageLayers) {
			if (layer.getNetworkClass().isPrimary()) {
				potential5g = layer;
			} else if (layer.getNetworkClass().isIndexed()) {
				potential3g = layer;
			} else if (layer.getNetworkClass().isSecondary()) {
				potential2g = layer;
			}
		}

		if (potential5g != null) {
			return potential5g;
		} else if (potential3g != null) {
			return potential3g;
		}

		return potential2g;
	}

	//region Constructor
	/**
	 * Operator constructor
	 *
	 * @param id the id of the desired operator
	 * @param name the name of the operator
	 * @param country the country of the operator
	 * @param countryCode the country code of the operator
	 * @param priority the priority (order) of the operator
	 */
	Operator(int id, String name, String country, String countryCode, int priority) {
		// Stamps lastFetched with the current time. OperatorLoader treats operators fetched more
		// than a day earlier as stale.
		this(id, name, country, countryCode, priority, System.currentTimeMillis());
	}

	/**
	 * Operator constructor
	 *
	 * @param id the id of the desired operator
	 * @param name the name of the operator
	 * @param country the country of the operator
	 * @param countryCode the country code of the operator
	 * @param priority the priority (order) of the operator
	 * @param lastFetched the last time this operator was fetched from the network
	 */
	public Operator(int id, String name, String country, String countryCode, int priority, long lastFetched) {
		this.id = id;
		this.name = name;
		this.country = country;
		this.countryCode = countryCode;
		this.priority = priority;
		this.lastFetched = lastFetched;

		this.coverageLayers = new ArrayList<>();
		this.downloadLayers = new ArrayList<>();
		this.uploadLayers = new ArrayList<>();
		this.selectedLayer = null;
	}
	//endregion Constructor

	/**
	 * Two operators are equals only if they have the same id
	 *
	 * @param o the object to compare to
	 * @return whether the two objects are equal
	 */
	@Override
	public boolean equals(Object o) {
		// Only the id counts: name, country and layers are ignored.
		return o instanceof Operator && ((Operator) o).id == id;
	}

	public final String getDisplayName() {
		return "Operator #" + id + " (" + name + ")";
	}

	/**
	 * Convert the operator to a string displaying all informations
	 *
	 * @return the formatted string
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nOperator #").append(id).append(": ").append(name).append(" (").append(country)
				.append(" [").append(countryCode).append("])\nLast fetched: ").append(lastFetched)
				.append("\nLayers:");

		for (Layer layer : getLayers()) {
			sb.append("\n").append(layer);
		}

		return sb.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order here must match the read order in the Parcel constructor exactly.
		dest.writeInt(id);
		dest.writeString(name);
		dest.writeString(country);
		dest.writeString(countryCode);
		dest.writeInt(priority);
		dest.writeLong(lastFetched);

		ArrayList<Layer> layers = getLayers();
		dest.writeInt(layers.size());
		for (Layer layer : layers) {
			// Each layer is written as id, network class name and type name, then its bucket count
			// and buckets. The names are turned back into values through fromName when read.
			dest.writeInt(layer.id);
			dest.writeString(layer.networkClass.getName());
			dest.writeString(layer.type.getName());

			dest.writeInt(layer.buckets.size());
			for (Layer.Bucket bucket : layer.buckets) {
				dest.writeString(bucket.networkClass.getName());
				dest.writeString(bucket.category);
				dest.writeFloat(bucket.threshold);
				dest.writeString(bucket.color);
			}
		}

		// -1 means no selection. Otherwise this is the index in getLayers(). indexOf relies on
		// Layer.equals, so the first layer with the same id matches.
		if (selectedLayer == null) {
			dest.writeInt(-1);
		} else {
			dest.writeInt(layers.indexOf(selectedLayer));
		}
	}

	public static final Parcelable.Creator<Operator> CREATOR = new Parcelable.Creator<Operator>() {
		public Operator createFromParcel(Parcel in) {
			return new Operator(in);
		}

		public Operator[] newArray(int size) {
			return new Operator[size];
		}
	};

	private Operator(Parcel in) {
		// Java evaluates the arguments left to right, so the reads happen in the written order.
		this(in.readInt(), in.readString(), in.readString(), in.readString(), in.readInt(), in.readLong());

		int layersCount = in.readInt();
		for (int i = 0; i < layersCount; i++) {
			// addLayer sorts the layers back into their type lists. Because they were written in
			// getLayers order, the lists come back in the same order and the saved index still
			// points at the same layer.
			Layer layer = addLayer(in.readInt(), in.readString(), in.readString());
			int bucketsCount = in.readInt();
			for (int j = 0; j < bucketsCount; j++) {
				layer.addBucket(in.readString(), in.readString(), in.readFloat(), in.readString());
			}
		}

		int selectedLayerIndex = in.readInt();

		if (selectedLayerIndex != -1) {
			this.selectedLayer = getLayers().get(selectedLayerIndex);
		}
	}

	public final class Layer {
		private Operator operator;
		/**
		 * The layer id
		 */
		private int id;
		/**
		 * The network class corresponding to this layer
		 */
		private NetworkClass networkClass;
		/**
		 * The type of layer
		 */
		private LayerType type;
		/**
		 * The buckets of this layer
		 */
		private ArrayList<Bucket> buckets;

		/**
		 * Layer constructor
		 *
		 * @param id the layer id
		 * @param networkClassName  the name of the network
		 * @param layerTypeName the name of the layer type
		 */
		private Layer(int id, String networkClassName, String layerTypeName) {
			// The constructor is private, so layers are made only through addLayer and are always
			// bound to this operator.
			this.operator = Operator.this;
			this.id = id;
			this.networkClass = NetworkClass.fromName(networkClassName);
			this.type = LayerType.fromName(layerTypeName);
			this.buckets = new ArrayList<>();
		}

		public final int getId() {
			return id;
		}

		public final int getOperatorId() {
			return operator.getId();
		}

		public final NetworkClass getNetworkClass() {
			return networkClass;
		}

		public final LayerType getType() {
			return type;
		}

		public final ArrayList<Bucket> getBuckets() {
			return buckets;
		}

		/**
		 * The layer's own network class decides, not the bucket's. For an indexed class a "good"
		 * bucket counts only if the class is also mixed. The first match wins, and 0f is returned
		 * when none matches.
		 */
		public final float getGoodThreshold() {
			for (Bucket bucket : buckets) {
				if (networkClass.isIndexed()) {
					if (networkClass.isMixed() && bucket.category.equals("good")) {
						return bucket.threshold;
					}
				} else if (bucket.category.equals("good")) {
					return bucket.threshold;
				}
			}
			return 0f;
		}

		/**
		 * Same rule as getGoodThreshold, applied to the "best" category.
		 */
		public final float getBestThreshold() {
			for (Bucket bucket : buckets) {
				if (networkClass.isIndexed()) {
					if (networkClass.isMixed() && bucket.category.equals("best")) {
						return bucket.threshold;
					}
				} else if (bucket.category.equals("best")) {
					return bucket.threshold;
				}
			}
			return 0f;
		}

		public final Bucket addBucket(String networkClassName, String category, float threshold, String color) {
			Bucket bucket = new Bucket(networkClassName, category, threshold, color);
			buckets.add(bucket);
			return bucket;
		}

		public final void select() {
			Operator.this.selectedLayer = this;
		}

		@Override
		public final boolean equals(Object o) {
			return o instanceof Layer && ((Layer) o).id == id;
		}

		@Override
		public final String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("\tLayer #").append(id).append(": ").append(networkClass.getName()).append(", ").append(type).append(". Buckets: {");
			for (Bucket bucket : buckets) {
				sb.append(bucket).append(", ");
			}
			// Drops the ", " that follows the last bucket.
			return (buckets.isEmpty() ? sb.toString() : sb.substring(0, sb.length() - 2)) + "}";
		}

		public class Bucket {
			private Layer layer;

			/**
			 * The network class corresponding to this bucket
			 */
			private NetworkClass networkClass;

			/**
			 * The category good/best
			 */
			private String category;
			/**
			 * The threshold of this bucket
			 */
			private float threshold;
			/**
			 * The color of this bucket
			 */
			private String color;

			/**
			 * Bucket constructor
			 *
			 * @param networkClassName the network class name corresponding to layer bucket
			 * @param category the category, good or best
			 * @param threshold the threshold for this bucket
			 * @param color the color of this bucket
			 */
			Bucket(String networkClassName, String category, float threshold, String color) {
				this.layer = Layer.this;
				this.networkClass = NetworkClass.fromName(networkClassName);
				this.category = category;
				this.threshold = threshold;
				this.color = color;
			}

			public final int getLayerId() {
				return layer.getId();
			}

			public final NetworkClass getNetworkClass() {
				return networkClass;
			}

			public final String getCategory() {
				return category;
			}

			public final float getThreshold() {
				return threshold;
			}

			public final String getColor() {
				return color;
			}

			@Override
			public final String toString() {
				return "(" + threshold + " -> " + color + ")";
			}
		}
	}

    @Override
    public int compareTo(Object another) {
        // Only Operator instances can be compared; any other type throws ClassCastException from
        // the cast.
        return compareOperators((Operator) another);
    }

    /**
     * Operators with different country codes go preferred code first, then alphabetical by code.
     * Within one code, higher priority comes first (100 before 0), then name order. A null
     * countryCode or name throws when it is reached.
     */
    private synchronized int compareOperators(Operator another) {
        int comparison = countryCode.compareTo(another.countryCode);
        if(comparison != 0) {
            // This is only reached when the codes differ, so two operators of the preferred
            // country fall through to the priority and name order.
            if(countryCode.equals(preferredCountryCode)) {
                return -1;
            } else if(another.countryCode.equals(preferredCountryCode)) {
                return 1;
            } else {
                return comparison;
            }
        } else {
            if(priority > another.priority) {
                return -1;
            } else if (priority < another.priority) {
                return 1;
            } else {
                return name.compareTo(another.name);
            }
        }
    }

    static synchronized void setPreferredCountryCode(String countryCode) {
        Operator.preferredCountryCode = countryCode;
    }
}
