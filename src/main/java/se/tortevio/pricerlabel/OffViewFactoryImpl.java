/*
 * Builds a fixed off view for a label, laid out from its driver type. Dot-matrix (DM) types get
 * graphic fields: the DM builder sizes a text line and a barcode, asks getImage for the first
 * configured off-view image that still fits, then stacks text, barcode and image centred
 * vertically. Other types get segment fields read from the device file: mainprice, plus text or
 * unitprice on freezers. Both paths end with an LED field when validation reports flashing LED
 * support. The DM text and image names come from system parameters.
 */
package se.tortevio.pricerlabel;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import se.tortevio.basesupport.pojo.labelinfo.ValidESLBarcode;
import se.tortevio.basesupport.util.ImageUtilsImpl;
import se.tortevio.basesupport.util.R3ServerFileUtil;
import se.tortevio.basesupport.util.SystemParameters;
import se.tortevio.commons.enums.EslDisplayType;
import se.tortevio.dbaccess.util.SystemParameterInternal;
import se.tortevio.esl.image.shapes.BarcodeAlignment;
import se.tortevio.esl.image.shapes.BarcodeType;
import se.tortevio.esl.image.shapes.DrawShapeBarcode;
import se.tortevio.esl.image.shapes.DrawShapeImage;
import se.tortevio.esl.image.shapes.DrawShapeTextBox;
import se.tortevio.esl.image.shapes.HorizontalAnchor;
import se.tortevio.esl.image.shapes.VerticalAnchor;
import se.tortevio.esl.type.DeviceCapabilities;
import se.tortevio.esl.type.DeviceCapabilityReaderInternal;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.esl.type.EslFeature;
import se.tortevio.eslconfig.configpojo.ESLField;
import se.tortevio.eslconfig.configpojo.ESLSegmentFieldPresentation;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.pricerlabel.driver.DeviceField;
import se.tortevio.pricerlabel.driver.DeviceFile;
import se.tortevio.pricerlabel.driver.SegmentFieldName;
import se.tortevio.pricerlabel.driver.SegmentFieldNameImpl;
import se.tortevio.pricerlabel.service.validation.PricerLabelValidationService;
import se.tortevio.serverapi.ec.ConfigId;
import se.tortevio.serverapi.enums.ESLOrientation;
import se.tortevio.serverapi.enums.FieldPresentationType;
import se.tortevio.serverapi.enums.RuleAggregation;
import se.tortevio.serverapi.enums.ViewType;

@Service("OffViewFactory")
public class OffViewFactoryImpl implements OffViewFactory {
	private final static Logger log = LogManager.getLogger(OffViewFactoryImpl.class);

	private final PricerLabelValidationService validationService;
	private final DeviceCapabilityReaderInternal devCap;
	private final SystemParameterInternal systemParameter;

	@Autowired
	public OffViewFactoryImpl(PricerLabelValidationService validationService, DeviceCapabilityReaderInternal devCap, SystemParameterInternal systemParameter) {
		this.validationService = validationService;
		this.devCap = devCap;
		this.systemParameter = systemParameter;
	}

	@Override
	public ESLView generateOffView(final ValidESLBarcode barcode) {
		// Non-DM types go to the segment builder, which needs the full device capabilities rather
		// than the driver type.
		final EslDriverType driverType = devCap.getDriverType(barcode);
		if (driverType.getDisplayType() == EslDisplayType.DM) {
			return generateHardCodedDefaultOffViewDM(barcode, driverType);
		}

		return generateHardCodedDefaultOffViewSegment(barcode, devCap.getDeviceCapabilities(barcode));
	}

	private ESLView generateHardCodedDefaultOffViewDM(ValidESLBarcode barcode, EslDriverType driverType) {

		final int screenHeight;
		final int screenWidth;

		// Any orientation besides 0 or 180 degrees swaps panel width and height, so the layout
		// works in the rotated frame.
		if (driverType.getOrientation() == ESLOrientation.DEGREES_0
				|| driverType.getOrientation() == ESLOrientation.DEGREES_180) {
			screenHeight = driverType.getDMScreenSize().height;
			screenWidth = driverType.getDMScreenSize().width;
		} else {
			screenHeight = driverType.getDMScreenSize().width;
			screenWidth = driverType.getDMScreenSize().height;
		}

		// Scales 20 by vertical resolution over 90 with integer division: 180 gives 40, 100 gives
		// 22.
		final int fontBoxHeight = 20 * driverType.getYResolution() / 90;
		int barcodeHeight = 30;

		if (screenHeight < 75) {
			barcodeHeight = 24;
		}

		int totalContentHeight = fontBoxHeight + barcodeHeight;

		// Passing the text and barcode height makes getImage return only an image that fits beside
		// them.
		ImageName bf = getImage(driverType, totalContentHeight);

		int extraspace = 0;

		if (bf != null) {
			totalContentHeight += bf.getImage().getHeight();
			// Gap below the barcode: 10 when more than 10 remains, else leave 2 spare, else none.
			// E.g. screen 100, text 22, barcode 30, image 40: 8 remains, so the gap is 6.
			int heightRemain = screenHeight - totalContentHeight;

			if (heightRemain > 10) {
				extraspace = 10;
			} else if (heightRemain > 2) {
				extraspace = heightRemain - 2;
			}

			totalContentHeight += extraspace;
		}

		// Centres the block vertically; in the example above a total of 98 gives a top of 50 - 49
		// = 1.
		int upperY = screenHeight / 2 - totalContentHeight / 2;

		// Fixed negative ids: view -17, text -19, barcode -18, image -20, LED -21.
		ESLView offView = new ESLView(new ConfigId(-17), "DefaultOffView", ViewType.OFF, false);
		ESLField field = new ESLField(new ConfigId(-19), FieldPresentationType.Gfx, 0);
		List<Color> colorPalette = driverType.getColorPalette();

		// The text box spans the width less one, anchored top-centre.
		DrawShapeTextBox box = new DrawShapeTextBox(new Rectangle(0, upperY, screenWidth - 1, fontBoxHeight),
				HorizontalAnchor.CENTER, VerticalAnchor.TOP, "SansSerif", 11, true, false, false, false, false,
				RuleAggregation.Any, RuleAggregation.All, colorPalette);

		// Three-colour labels draw the text in palette entry 2; others keep the box's default
		// colour.
		if (driverType.hasFeature(EslFeature.THREE_COLOR, barcode)) {
			box.setForegroundColor(colorPalette.get(2));
		}

		box.setHardValue(systemParameter.getString(SystemParameters.DM_OFF_VIEW_TEXT));
		field.addPresentation(box);

		offView.addField(field);

		upperY += fontBoxHeight;

		// Barcode only on panels wider than 160, capped at 250 and centred: width 296 gives x =
		// (296 - 250) / 2 = 23.
		if (screenWidth > 160) {
			int barcodeWidth = screenWidth;

			if (barcodeWidth > 250) {
				barcodeWidth = 250;
			}

			field = new ESLField(new ConfigId(-18), FieldPresentationType.Gfx, 0);
			DrawShapeBarcode drawcode = new DrawShapeBarcode(BarcodeType.Code128,
					new Rectangle((screenWidth - barcodeWidth) / 2, upperY, barcodeWidth, barcodeHeight),
					RuleAggregation.Any, RuleAggregation.All, colorPalette);
			drawcode.setHardValue(barcode.getBarcode());
			drawcode.setAlignment(BarcodeAlignment.CENTER);
			field.addPresentation(drawcode);

			offView.addField(field);
		}

		if (bf != null) {
			// upperY advances past the barcode height and gap even when the barcode was skipped on
			// a narrow panel.
			upperY += barcodeHeight + extraspace;

			field = new ESLField(new ConfigId(-20), FieldPresentationType.Gfx, 0);
			DrawShapeImage drawImage = new DrawShapeImage(new Rectangle(
					screenWidth / 2 - bf.getImage().getWidth() / 2, upperY, bf.getImage().getWidth(),
					bf.getImage().getHeight()), RuleAggregation.Any, RuleAggregation.All, colorPalette);

			// Hands over the image file name from the system parameter, not the loaded pixels.
			drawImage.setHardValueMultiPropNull(bf.getName());
			field.addPresentation(drawImage);
			offView.addField(field);
		}

		// The LED field has no presentation; it is added only when validation reports flashing LED
		// support.
		if (validationService.validate(barcode, EslFeature.FLASHING_LED)) {
			field = new ESLField(new ConfigId(-21), FieldPresentationType.LED, 0);
			offView.addField(field);
		}

		return offView;
	}

	@Data
	private static class ImageName {
		private final String name;
		private final BufferedImage image;
	}

	/**
	 * Loads the images named by the large, medium and small system parameters in that order,
	 * skipping empty names and files that fail to read (logged as warnings), and returns the first
	 * that fits, or null if none does.
	 */
	private ImageName getImage(EslDriverType eslType, int otherContent) {
		List<ImageName> bia = new ArrayList<>();
		String param;

		param = systemParameter.getString(
				SystemParameters.DM_OFF_VIEW_IMAGE_LARGE);
		if (!param.isEmpty()) {
			try {
				// File names are resolved inside the server's images folder.
				bia.add(new ImageName(param, new ImageUtilsImpl()
						.readImageFromDisk(R3ServerFileUtil.R3Folder.IMAGES.getAbsolutePath() + File.separatorChar + param)));
			} catch (IOException e) {
				log.warn(
						"{} : Unable to read (as specified in systemparameter DM_OFF_VIEW_IMAGE_LARGE"
								+ ") image: " + param + " error: " + e.getMessage(),
						"L65253");
			}
		}

		param = systemParameter.getString(
				SystemParameters.DM_OFF_VIEW_IMAGE_MEDIUM);
		if (!param.isEmpty()) {
			try {
				bia.add(new ImageName(param, new ImageUtilsImpl()
						.readImageFromDisk(R3ServerFileUtil.R3Folder.IMAGES.getAbsolutePath() + File.separatorChar + param)));
			} catch (IOException e) {
				log.warn(
						"{} : Unable to read (as specified in systemparameter DM_OFF_VIEW_IMAGE_MEDIUM"
								+ ") image: " + param + " error: " + e.getMessage(),
						"L65254");
			}
		}

		param = systemParameter.getString(
				SystemParameters.DM_OFF_VIEW_IMAGE_SMALL);
		if (!param.isEmpty()) {
			try {
				bia.add(new ImageName(param, new ImageUtilsImpl()
						.readImageFromDisk(R3ServerFileUtil.R3Folder.IMAGES.getAbsolutePath() + File.separatorChar + param)));
			} catch (IOException e) {
				log.warn(
						"{} : Unable to read (as specified in systemparameter DM_OFF_VIEW_IMAGE_SMALL"
								+ ") image: " + param + " error: " + e.getMessage(),
						"L65255");
			}
		}

		// Order makes the largest fitting image win: with panel height 100 and otherContent 52, a
		// 60-high image needs 112 and is skipped, while a 40-high one needs 92 and is used.
		for (ImageName bf : bia) {
			int totContHeight = otherContent + bf.getImage().getHeight();
			int bfWidth = bf.getImage().getWidth();

			// Checks against the panel's height and width with the same orientation swap
			// applied by the caller.
			boolean upright = eslType.getOrientation() == ESLOrientation.DEGREES_0
					|| eslType.getOrientation() == ESLOrientation.DEGREES_180;
			int fitHeight = upright ? eslType.getDMScreenSize().height : eslType.getDMScreenSize().width;
			int fitWidth = upright ? eslType.getDMScreenSize().width : eslType.getDMScreenSize().height;
			// Height counts the text and barcode too; width is checked on the image alone.
			if (totContHeight <= fitHeight && bfWidth <= fitWidth) {
				log.debug("{} : Using image: " + bf.getName(), "L65258");
				return bf;
			}
			log.trace("{} : Not using image (doesnt fit on screen): " + bf.getName(), "L65256");
		}

		log.debug("{} : No image found, none fits or none specified. Number of specified: " + bia.size(), "L65257");

		return null;
	}

	private ESLView generateHardCodedDefaultOffViewSegment(ValidESLBarcode barcode, DeviceCapabilities dc) {
		DeviceFile driver = dc.getDeviceFile();
		Map<SegmentFieldName, DeviceField> hmDeviceFields = driver.getAllDeviceFields();
		// Field presence is tested by name against the device file's keys; only mainprice is
		// always used, while text and unitprice matter for freezers.
		boolean foundMainPrice = hmDeviceFields.containsKey(new SegmentFieldNameImpl("mainprice"));
		boolean foundText = hmDeviceFields.containsKey(new SegmentFieldNameImpl("text"));
		boolean foundUnitPrice = hmDeviceFields.containsKey(new SegmentFieldNameImpl("unitprice"));
		// Only a warning: the mainprice field is still added below whether or not the device file
		// has it.
		if (!foundMainPrice) {
			log.warn(
					"{} : PLType: " + barcode.getPLTypeId()
							+ " does not have a Mainprice field. Unable to generate offview content, off view blank.",
					"L65251");
		}
		// Also only a warning; the freezer field below uses whichever of text or unitprice exists.
		if ((!foundText || !foundUnitPrice) && dc.getDriverType().isFreezer()) {
			log.warn(
					"{} : PLType is freezwer: " + barcode.getPLTypeId()
							+ " does not have a text field or unitprice field. "
							+ "Unable to generate correct freezer offview content.",
					"L65252");
		}
		ESLView offView = new ESLView(new ConfigId(-17), "DefaultOffView", ViewType.OFF, false);
		// Field ids count down from -17, so the freezer field gets -18.
		int fieldID = -17;
		ESLField field = new ESLField(new ConfigId(fieldID), FieldPresentationType.Segment, 0);
		// Puts the value OFF on the mainprice field.
		field.addPresentation(new ESLSegmentFieldPresentation("OFF", null, new SegmentFieldNameImpl("mainprice"), false,
				RuleAggregation.All, RuleAggregation.All));
		offView.addField(field);

		// Freezers add ICE on the text field when present, else on unitprice, else nothing.
		if (dc.getDriverType().isFreezer()) {
			if (foundText) {
				field = new ESLField(new ConfigId(fieldID - 1), FieldPresentationType.Segment, 0);
				field.addPresentation(new ESLSegmentFieldPresentation("ICE", null, new SegmentFieldNameImpl("text"),
						false, RuleAggregation.All, RuleAggregation.All));
				offView.addField(field);
			} else {
				if (foundUnitPrice) {
					field = new ESLField(new ConfigId(fieldID - 1), FieldPresentationType.Segment, 0);
					field.addPresentation(new ESLSegmentFieldPresentation("ICE", null,
							new SegmentFieldNameImpl("unitprice"), false, RuleAggregation.All, RuleAggregation.All));
					offView.addField(field);
				}
			}
		}

		if (validationService.validate(barcode, EslFeature.FLASHING_LED)) {
			field = new ESLField(new ConfigId(-21), FieldPresentationType.LED, 0);
			offView.addField(field);
		}

		return offView;
	}
}
