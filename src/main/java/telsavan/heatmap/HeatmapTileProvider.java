/*
 * Supplies 256-pixel tiles for one carrier overlay by building a PNG URL for each tile coordinate
 * under a fixed base URL.
 */
package telsavan.heatmap;

import com.google.android.gms.maps.model.UrlTileProvider;

import java.net.MalformedURLException;
import java.net.URL;

import telsavan.model.Carrier;

public class HeatmapTileProvider extends UrlTileProvider {
	
    @Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("V3HeatmapTileProvider [overlay=").append(overlay)
				.append(", baseUrl=").append(baseUrl).append("]");
		return builder.toString();
	}
	
	private Carrier overlay;
	private String baseUrl;

	public HeatmapTileProvider(Carrier overlay, String baseUrl)
    {
		super(256, 256);
    	this.overlay = overlay;
        this.baseUrl = baseUrl;
    }
    
    @Override
	public URL getTileUrl(int x, int y, int zoom)
    {
    	// Stays null if the built address is malformed, which UrlTileProvider reads as no tile for
    	// that coordinate.
    	URL url = null;
    	try
        {
        	// The path is key, zoom, x mod 16384, x, y mod 16384, y, then .png with the tile size
        	// as a parameter. For example, x = 20000 appears as 3616 and then 20000.
        	StringBuffer buff = new StringBuffer(this.baseUrl)
    			.append(overlay.key).append("/")
    			.append(zoom).append("/")
    			.append(x % 16384).append("/")
    			.append(x).append("/")
    			.append(y % 16384).append("/")
    			.append(y).append(".png")
    			.append("?s=").append(256);
        	
        	url = new URL(buff.toString());
        } catch (MalformedURLException e) {
        }
    	return url;
    }
}
