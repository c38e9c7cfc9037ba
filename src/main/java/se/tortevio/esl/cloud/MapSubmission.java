/*
 * Holds one store map upload: store id, API version, named images, map, routing, widget settings
 * and two hashes.
 */
package se.tortevio.esl.cloud;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Data;

@AllArgsConstructor
@Data
public class MapSubmission {

	private String storeUuid;
	private String apiVersion;
	private Map<String, byte[]> images;
	private String storeMap;
	private String routingData;
	private String widgetSettings;
	private byte[] storeHash;
	private byte[] mapWidgetBundleHash;
	
}
