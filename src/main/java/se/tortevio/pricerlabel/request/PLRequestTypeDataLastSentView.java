/*
 * Holds, unchanged, the view last sent to a label together with the register it went to;
 * connection handling does nothing.
 */
package se.tortevio.pricerlabel.request;

import java.beans.ConstructorProperties;

import se.tortevio.eslconfig.configpojo.ESLView;

public class PLRequestTypeDataLastSentView extends PLRequestTypeDataNoOp {

	private final ESLView lastSentView;
	private final int register;

	/**
	 * The names tie the constructor arguments to bean properties for tools that build objects
	 * through the constructor.
	 */
	@ConstructorProperties({ "lastSentView", "register" })
	public PLRequestTypeDataLastSentView(ESLView lastSentView, int register) {
		this.lastSentView = lastSentView;
		this.register = register;
	}

	public ESLView getLastSentView() {
		return lastSentView;
	}

	public int getRegister() {
		return register;
	}
}
