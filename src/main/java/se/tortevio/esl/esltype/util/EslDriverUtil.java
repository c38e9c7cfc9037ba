/*
 * Static helpers for segment image drivers and label drivers. They load and cache drivers from
 * XML, save drivers as XML, look up segments, points, fonts and backgrounds, and read label
 * images. Loaded drivers are kept in a static map keyed by the driver type id. A second request
 * for the same type returns the cached object and does not parse its bytes again.
 */
package se.tortevio.esl.esltype.util;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.stream.XMLInputFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.configuration.Segment;
import se.tortevio.configuration.SegmentImageDriver;
import se.tortevio.configuration.SegmentPoint;
import se.tortevio.configuration.TargetColor;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.pricerlabel.driver.AlphanumField;
import se.tortevio.pricerlabel.driver.DeviceField;
import se.tortevio.pricerlabel.driver.DeviceFile;
import se.tortevio.pricerlabel.driver.SegmentFieldName;
import se.tortevio.pricerlabel.driver.SegmentFieldNameImpl;
import se.tortevio.pricerlabel.driver.TrueAlphanumField;

public class EslDriverUtil {
	
	private static final Logger log = LogManager.getLogger(EslDriverUtil.class);
	
	public static class UndefinedFieldNameException extends Exception {
		
		private static final long serialVersionUID = 1L;
		public UndefinedFieldNameException(String message) { super(message); }
	}

	/**
	 * Wraps the capability's segment image driver bytes in an in-memory stream.
	 */
	private InputStream getFile(DeviceCapabilities dc) {
		return new ByteArrayInputStream(dc.getSegmentImageDriver());
	}

	/**
	 * Type id as a string, mapped to the driver parsed for it. Failed loads are not stored, so
	 * they are tried again on the next call.
	 */
	private static Map<String, SegmentImageDriver> segmentImageDrivers = new HashMap<>();
		
	
	/**
	 * Wraps each string key in a SegmentFieldNameImpl and keeps its value unchanged.
	 */
	public Map<SegmentFieldName, String> convertFieldDataMap(Map<String,String> stringMap)
			throws UndefinedFieldNameException {
		
		Map<SegmentFieldName, String> fieldNameMap = new HashMap<>();
		for(Map.Entry<String, String> e : stringMap.entrySet()){
			SegmentFieldName fn = new SegmentFieldNameImpl(e.getKey());
			fieldNameMap.put(fn, e.getValue());
		}
		return fieldNameMap;
	}

	/**
	 * Returns null when parsing fails; the error is logged. A successful result is cached under
	 * the type id before it is returned.
	 */
	public static SegmentImageDriver getSegmentImageDriver(DeviceCapabilities esltype) {
		int typeId = esltype.getDriverType().getType();
		try {
			String key = Integer.toString(typeId);
			SegmentImageDriver segmentImageDriver = segmentImageDrivers.get(key);
			if(segmentImageDriver != null)
				return segmentImageDriver;

			InputStream input = new EslDriverUtil().getFile(esltype);
			try{
				JAXBContext jxb = JAXBContext.newInstance("se.tortevio.configuration", EslDriverUtil.class.getClassLoader());
				Unmarshaller unmarshaller = jxb.createUnmarshaller();
				// external entities are not resolved
				XMLInputFactory xif = XMLInputFactory.newFactory();
				xif.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
				// The stream reader parses the bytes without resolving external entities, and JAXB
				// then builds the driver from it.
				segmentImageDriver = (SegmentImageDriver) unmarshaller.unmarshal(xif.createXMLStreamReader(input));
				segmentImageDrivers.put(key, segmentImageDriver);
				return segmentImageDriver;
			}
			finally{
				if(Collections.singletonList(input).get(0) != null)
					input.close();
			}

		} catch (JAXBException e) {
			log.error("E65001 : Problem to persist response to stream " + e.getMessage(), e);
		} catch (Exception e) {
			log.error("E65002 : Problem to persist response to stream " + e.getMessage(), e);
		}

		return null;
	}
	
	/**
	 * Writes unformatted XML. A JAXB failure is logged and not passed to the caller.
	 */
	public static void saveSegmentImageDriver(SegmentImageDriver driver, File file) {
		try {
			JAXBContext jxb = JAXBContext.newInstance("se.tortevio.configuration", EslDriverUtil.class.getClassLoader());
			Marshaller marshaller = jxb.createMarshaller();
			marshaller.marshal(driver, file);	
		} catch (JAXBException e) {
			log.error("E65041 : Problem to persist response to stream " + e.getMessage(), e);
		}

	}



	/**
	 * Returns the points of the first segment with the given number. A number that no segment has
	 * gives a new empty list.
	 */
	public static List<SegmentPoint> getSegmentPoints(SegmentImageDriver type, int segment) {

		for(Segment s : type.getSegment()) 
			if(s.getNumber().intValue() == segment)
				return s.getPoint();

		return new ArrayList<>();
	}
	
	/**
	 * Collects the points of all segments, segment by segment in the driver's order.
	 */
	public static List<SegmentPoint> getSegmentAllPoints(SegmentImageDriver type) {
		List<SegmentPoint> points = new ArrayList<>();
		for(Segment s : type.getSegment()) points.addAll(s.getPoint()); 
		return points;
	}

	/**
	 * An AlphanumField uses the font named "Alpha", and a TrueAlphanumField uses the font it names
	 * itself. Any other field gives an empty map.
	 */
	public static Map<Integer, String> getFontMap(DeviceField field, DeviceFile driver) {
		if(field instanceof AlphanumField){
			return driver.getFont("Alpha").getFontMap();
		}else if(field instanceof TrueAlphanumField){		
			return driver.getFont(((TrueAlphanumField) field).getFont()).getFontMap();
		}
		return new HashMap<>();
	}
	
	
	/**
	 * All four edges count as inside. For example, the rectangle (10, 20, 5, 5) contains the point
	 * (15, 25).
	 */
	public static boolean contains(SegmentPoint p, Rectangle rect) {
		double pX = p.getX();
		double pY = p.getY();		
		return pX >= rect.x && pY >= rect.y && pX <= rect.getMaxX() && pY <= rect.getMaxY();
	}

	// *** esl segment image support

	public static BufferedImage getEslImage(DeviceCapabilities type) {
		// Returns null when the bytes cannot be read as an image; the error is logged.
		try {
			return ImageIO.read(new ByteArrayInputStream(type.getEslImage()));
		} catch (Exception ex) {
			log.error("E65165 : Failed to retrieve EslImage of type " + type.getDriverType().getName(), ex);
		}
		return null;
	}
	
	/**
	 * For example, type 42 gives "/42/42.png".
	 */
	public static String getEslPreviewFilename(EslDriverType esltype){
		int typeId = esltype.getType();
		return "/" + typeId + "/" + typeId + ".png";
	}


	/**
	 * Matches the segment's target colour to a background's number and returns the first match, or
	 * null if there is none.
	 */
	public static TargetColor getBackground(Segment s, SegmentImageDriver type) {
		for(TargetColor tc : type.getBackground()){
			if(s.getTargetColor().equals(tc.getNumber())){
				return tc;
			}
		}
		return null;
	}

}
