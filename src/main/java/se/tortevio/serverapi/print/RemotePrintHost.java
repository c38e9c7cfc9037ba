package se.tortevio.serverapi.print;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import se.tortevio.Remote.Remotable;
import se.tortevio.commons.web.PrintHostConfiguration;
import se.tortevio.commons.web.PrintModelConfiguration;

/**
 * Serializable copy of a PrintHostConfiguration that holds its print models as RemotePrintModel
 * objects.
 */
public class RemotePrintHost implements PrintHostConfiguration, Serializable
{
	private static final long						serialVersionUID		= 1L;

	private String									hostname;
	private String									subcell;
	private String									alias;
	private List<RemotePrintModel>					printModelConfigurations = new ArrayList<>();

	public RemotePrintHost(PrintHostConfiguration printHostConfiguration)
	{
		hostname = printHostConfiguration.getHostname();
		subcell = printHostConfiguration.getSubcell();
		alias = printHostConfiguration.getAlias();
		for (PrintModelConfiguration pmc : printHostConfiguration.getPrintModelConfigurations())
		{
			// Every model must be Remotable and its remote object a RemotePrintModel, or this
			// throws ClassCastException; model order is kept.
			printModelConfigurations.add((RemotePrintModel) ((Remotable) pmc).getRemoteObject());
		}
	}

	/**
	 * These names let tools that read ConstructorProperties match this constructor's parameters to
	 * the getters.
	 */
	@ConstructorProperties(
	{ "hostname", "subcell", "alias", "printModelConfigurations" })
	public RemotePrintHost(String hostname, String subcell, String alias, List<RemotePrintModel> printModelConfigurations)
	{
		this.hostname = hostname;
		this.subcell = subcell;
		this.alias = alias;
		// The list is stored as given, not copied, and may be null here.
		this.printModelConfigurations = printModelConfigurations;
	}

	/**
	 * Leaves the model list empty and the other fields null.
	 */
	public RemotePrintHost()
	{
		// Intentionally empty
	}

	/**
	 * Gets the hostname attribute of the RemotePrintHost object
	 * 
	 * @return The hostname value
	 */
	@Override
	public String getHostname()
	{
		return hostname;
	}

	/**
	 * Sets the hostname attribute of the RemotePrintHost object
	 * 
	 * @param hostname The new hostname value
	 */
	public void setHostname(String hostname)
	{
		this.hostname = hostname;
	}

	/**
	 * Gets the subcell attribute of the RemotePrintHost object
	 * 
	 * @return The subcell value
	 */
	@Override
	public String getSubcell()
	{
		return subcell;
	}

	/**
	 * Sets the subcell attribute of the RemotePrintHost object
	 * 
	 * @param subcell The new subcell value
	 */
	public void setSubcell(String subcell)
	{
		this.subcell = subcell;
	}

	/**
	 * Gets the alias attribute of the RemotePrintHost object
	 * 
	 * @return The alias value
	 */
	@Override
	public String getAlias()
	{
		return alias;
	}

	/**
	 * Sets the alias attribute of the RemotePrintHost object
	 * 
	 * @param alias The new alias value
	 */
	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	/**
	 * Gets the printModelConfigurations attribute of the RemotePrintHost object
	 * 
	 * @return The printModelConfigurations value
	 */
	@Override
	public List<RemotePrintModel> getPrintModelConfigurations()
	{
		// Returns the stored list itself, so changes made through it affect this host.
		return printModelConfigurations;
	}

	/**
	 * Sets the printModelConfigurations attribute of the RemotePrintHost object
	 * 
	 * @param printModelConfigurations The new printModelConfigurations value
	 */
	public void setPrintModelConfigurations(List<RemotePrintModel> printModelConfigurations)
	{
		this.printModelConfigurations = printModelConfigurations;
	}

}
