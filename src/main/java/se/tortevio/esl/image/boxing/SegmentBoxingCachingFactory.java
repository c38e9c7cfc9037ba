/*
 * Caches SegmentFieldBoxing objects in a two-level map, first by device capabilities and then by a
 * key built from view type and image width. A repeated request for the same triple returns the
 * stored instance instead of constructing a new one.
 */
package se.tortevio.esl.image.boxing;

import java.util.HashMap;
import java.util.Map;

import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.serverapi.enums.ViewType;

public class SegmentBoxingCachingFactory {

	private Map<DeviceCapabilities, Map<String, SegmentFieldBoxing>> map = new HashMap<DeviceCapabilities, Map<String, SegmentFieldBoxing>>();

	public SegmentBoxingCachingFactory() {

	}

	public SegmentFieldBoxing getSegmentFieldBoxing(DeviceCapabilities driverType, int imageWidth, ViewType type) {
		SegmentFieldBoxing result;
		Map<String, SegmentFieldBoxing> subMap = map.get(driverType);
		if (subMap == null) {
			subMap = new HashMap<String, SegmentFieldBoxing>();
			map.put(driverType, subMap);
		}
		// The key joins the type's text and the width with no separator, so a type printing as "A"
		// with width 12 gives "A12".
		result = subMap.get(type.toString() + imageWidth);
		if (result == null) {
			result = new SegmentFieldBoxing(driverType, imageWidth, type);
			subMap.put(type.toString() + imageWidth, result);
		}
		return result;
	}

}
