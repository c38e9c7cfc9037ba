/*
 * Renders the DM image for one set of field data. Canvas dimensions come from the driver's DM
 * screen size and are swapped for 90 and 270 degree orientations. The canvas is cleared to white,
 * a DmDrawing sized to the driver's overlay is painted at the origin, and the pixels are inverted
 * when the field data asks for it. A static helper reads the colour of one pixel at a segment
 * point.
 */
package se.tortevio.esl.image.impl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.commons.image.ImageUtil;
import se.tortevio.configuration.SegmentPoint;
import se.tortevio.esl.image.shapes.DmDrawing;
import se.tortevio.esl.image.shapes.Drawing;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.eslconfig.configpojo.ESLFieldData;
import se.tortevio.eslconfig.factories.GlobalParameterFactory;
import se.tortevio.serverapi.enums.ESLOrientation;

public class EslImageImpl implements EslImage {

	private static final Logger log = LogManager.getLogger(EslImageImpl.class);

	private final EslFileService fileService;
	private final GlobalParameterFactory globalParameterFactory;


	public EslImageImpl(EslFileService fileService, GlobalParameterFactory globalParameterFactory) {
		this.fileService = fileService;
		this.globalParameterFactory = globalParameterFactory;
	}

	@Override
	public BufferedImage getDMImage(DeviceCapabilities type, ESLFieldData fd) {
		int width;
		int height;
		ESLOrientation orientation = fd.getEslOrientation();
		// A null orientation is handled like an unrotated one and keeps the screen's own width and
		// height.
		if (orientation != null && (orientation.equals(ESLOrientation.DEGREES_90) || orientation.equals(ESLOrientation.DEGREES_270))) {
			// rotated: swap screen width and height
			width = type.getDriverType().getDMScreenSize().height;
			height = type.getDriverType().getDMScreenSize().width;
		} else {
			width = type.getDriverType().getDMScreenSize().width;
			height = type.getDriverType().getDMScreenSize().height;
		}
		BufferedImage oimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = oimg.createGraphics();
		graphics.setBackground(Color.WHITE);
		graphics.setColor(Color.BLACK);
		// clearRect fills with the background colour, so the whole ARGB canvas starts opaque white
		// before any drawing.
		graphics.clearRect(0, 0, width, height);
		graphics.dispose();

		// The drawing is sized from the overlay size, not the possibly swapped canvas size, and
		// paints through a new Graphics after the clearing one was disposed.
		Drawing drawing = new DmDrawing(type.getDriverType().getOverlaySize(), fd, fileService, type.getDriverType());
		drawing.paint(oimg.getGraphics(), 0, 0);
		// Inversion runs after painting, so it applies to both the white background and the drawn
		// content.
		if (fd.isInverted()) {
			ImageUtil.invertImage(oimg, false);
		}
		return oimg;
	}

	/**
	 * Coordinates are truncated with intValue, and a point outside the image makes getRGB throw;
	 * Color(int) drops the alpha byte.
	 */
	public static Color getTargetColor(BufferedImage img, SegmentPoint s) {
		return new Color(img.getRGB(s.getX().intValue(), s.getY().intValue()));
	}
}
