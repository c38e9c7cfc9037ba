/*
 * An immutable holder of the three values that pick a segment field boxing: device capabilities,
 * image width and view type. It defines no equals or hashCode, so two instances with the same
 * values are distinct map keys.
 */
package se.tortevio.esl.image.boxing;

import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.serverapi.enums.ViewType;

/**
 * The boxing of the segment fields of one label type, view type and image width.
 */
public class SegmentFieldBoxing {

	private final DeviceCapabilities deviceCapabilities;
	private final int imageWidth;
	private final ViewType viewType;

	public SegmentFieldBoxing(DeviceCapabilities deviceCapabilities, int imageWidth, ViewType viewType) {
		this.deviceCapabilities = deviceCapabilities;
		this.imageWidth = imageWidth;
		this.viewType = viewType;
	}

	public DeviceCapabilities getDeviceCapabilities() {
		return deviceCapabilities;
	}

	public int getImageWidth() {
		return imageWidth;
	}

	public ViewType getViewType() {
		return viewType;
	}
}
