/*
 * Settings of one button, filled through Lombok setters, since only a no-arg constructor exists;
 * each enum field type has a resolve method that turns its stored number back into a constant.
 */
package se.tortevio.serverapi.ec;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The setup of one button (1 to 16) of an IR key: which kind of label it addresses, and the page
 * it shows and for how long.
 */
@Data
@NoArgsConstructor
public class IRKeyButtonEntry implements Serializable
{
	private static final long		serialVersionUID	= 1L;

	private int						button;
	private IRKeyButtonType			buttonType;
	private IRKeyDMPage				dmPage;
	private IRKeyDMDuration			dmDuration;
	private IRKeySegmentPage		segmentPage;
	private IRKeySegmentDuration	segmentDuration;
	private boolean					lowPower;
}
