/*
 * Static image helpers: two scale-down wrappers around ImageUtil that use bilinear interpolation,
 * a lookup that maps driver segment field names to presentation info for one register of a view,
 * and a decoder that turns wrapped file bytes into a BufferedImage.
 */
package se.tortevio.esl.image.util;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.pojo.file.FileContentWrapper;
import se.tortevio.commons.image.ImageUtil;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.driver.SegmentFieldName;

public class EslImageUtil {

	private static final Logger log = LogManager.getLogger(EslImageUtil.class);

	/**
	 * The same bound is used for width and height, so the image is fitted into a square box.
	 */
	public static BufferedImage resizeImage(BufferedImage img, int maxSize) {
		return ImageUtil.scaleDown(img, maxSize, maxSize,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR,
				true);
	}

	public static BufferedImage resizeImage(BufferedImage img, int maxWidth, int maxHeight) {
		return ImageUtil.scaleDown(img, maxWidth, maxHeight,
				RenderingHints.VALUE_INTERPOLATION_BILINEAR,
				true);
	}


	/**
	 * The register comes from the view's actual pages at index scrollPage, or from the configured
	 * register when that list is empty. When both are missing, an empty immutable map is returned.
	 * An index outside the list makes List.get throw IndexOutOfBoundsException.
	 */
	public static Map<SegmentFieldName, ESLFieldData.EslFieldPresentationInfo> getSegmentData(
			ESLFieldData eslFieldData, ESLView view, int scrollPage) {
		Map<SegmentFieldName, ESLFieldData.EslFieldPresentationInfo> result;
		int reg;
		if (view.getActualPages().isEmpty()) {
			if (view.getConfigRegister() == null)
				return Collections.emptyMap();
			reg = view.getConfigRegister();
		} else {
			reg = view.getActualPages().get(scrollPage);
		}
		result = new HashMap<>();
		Map<ESLField, ESLFieldData.EslFieldPresentationInfo> fieldData = eslFieldData.getFieldData(reg);
		// Fields that share a driver field name overwrite each other, so the last one in the map's
		// iteration order is kept.
		for (ESLField fc : fieldData.keySet()) {
			result.put(fc.getDriverFieldName(), fieldData.get(fc));
		}
		return result;
	}

	/**
	 * Returns null when ImageIO finds no reader for the bytes, and also after logging an
	 * IOException, so callers must handle null.
	 */
	public static BufferedImage getBufferedImage(FileContentWrapper file) {
		BufferedImage result = null;
		try (InputStream is = new ByteArrayInputStream(file.getData())) {
			result = ImageIO.read(is);
		} catch (IOException e) {
			log.warn("W52100 : Failed to read image bytes to Image: " + e.getMessage(), e);
		}
		return result;
	}
}
