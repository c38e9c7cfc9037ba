/*
 * Drawing for DM displays that takes its DPI and colour palette from an EslDriverType and reports
 * a scaled size whenever scale is not 1. The Jackson creator constructor fixes scale at 1, while
 * the other constructor lets the caller choose it. The driver-derived getters are excluded from
 * JSON.
 */
package se.tortevio.esl.image.shapes;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import se.tortevio.basesupport.file.EslFileService;
import se.tortevio.basesupport.util.ScaleUtil;
import se.tortevio.esl.type.EslDriverType;
import se.tortevio.eslconfig.configpojo.ESLFieldData;

public class DmDrawing extends Drawing {

	private EslDriverType driver;

	@JsonCreator
	public DmDrawing(@JsonProperty("size") Dimension size, @JsonProperty("fd") ESLFieldData fd,
	                 @JsonProperty("fileService") EslFileService fileService,
	                 @JsonProperty("driver") EslDriverType driver) {
		super(size, 1, fd, fileService);
		this.driver = driver;
	}

	public DmDrawing(Dimension size, double scale, ESLFieldData fd, EslFileService fileService, EslDriverType driver) {
		super(size, scale, fd, fileService);
		this.driver = driver;
	}

	@JsonIgnore
	@Override
	public Dimension getSize() {
		// At exactly 1.0 the base size is returned unchanged and ScaleUtil is not called; any
		// other factor returns the scaled size.
		return scale != 1.0 ? ScaleUtil.getScaled(super.getSize(), scale) : super.getSize();
	}

	@JsonIgnore
	@Override
	public int getDPI() {
		// Only the driver's vertical resolution is used as the DPI.
		return driver.getYResolution();
	}

	@JsonIgnore
	@Override
	public List<Color> getPalette() {
		return driver.getColorPalette();
	}

	public EslDriverType getDriver() {
		return driver;
	}

	public void setDriver(EslDriverType driver) {
		this.driver = driver;
	}
}
