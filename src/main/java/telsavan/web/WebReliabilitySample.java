/*
 * Pairs a timed scan record (validity, location fix, location, packet count, start, end, network
 * snapshot and id) with the WebReliabilityResult it reports; getResult returns that result.
 */
package telsavan.web;

import android.location.Location;

import com.brilevex.coverage.scan.NetworkSnapshot;
import com.brilevex.pps.LocationFix;
import com.brilevex.speed.scan.TimedScanResult;

public class WebReliabilitySample extends TimedScanResult {

  private WebReliabilityResult result;

  public WebReliabilitySample(Boolean valid, LocationFix pps, Location location, long rxPackets, long start, long end,
      NetworkSnapshot gsmInfo, int id, WebReliabilityResult result) {
    super(valid, pps, location, rxPackets, start, end, -1, gsmInfo, id);
    this.result = result;
  }

  public WebReliabilityResult getResult() {
    return result;
  }

  @Override
  public String toString() {
    return "Snooping in, heh ?";
  }

}
