/*
 * Persists one printer model setting for a print host: the model number, the printer name, whether
 * it is the host's default, and links to its host and its sticker size. It implements the shared
 * web interface so callers can use either form. getRemoteObject wraps the entity in a serializable
 * RemotePrintModel. A named bulk delete removes every row.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import se.tortevio.Remote.Remotable;
import se.tortevio.serverapi.print.RemotePrintModel;

@NoArgsConstructor
@Entity
@Table(name = "printmodelconfiguration")
@NamedQueries(
		{@NamedQuery(name = "PrintConfigurationQueries.DeleteAllModels", query = "DELETE FROM PrintModelConfiguration")}
)
public class PrintModelConfiguration implements se.tortevio.commons.web.PrintModelConfiguration, Remotable {

	@Id @Getter @GeneratedValue(generator = "PricerGenerator") @Column(name = "ID") private int id;

	// PrintHostConfiguration orders its models by this flag descending, so models marked true come
	// first in the host's list.
	@Getter @Setter @Column(name = "DEFAULT_MODEL") private boolean defaultModel;

	@Getter @Setter @Column(name = "MODEL") private int model;

	@Getter @Setter @Column(name = "PRINTER") private String printer;

	// The cascade excludes REMOVE, so removing a model leaves its print host in place. Persisting
	// a model also persists a new host along with it.
	@ManyToOne(cascade = {CascadeType.PERSIST, CascadeType.MERGE, CascadeType.REFRESH, CascadeType.DETACH}, targetEntity = PrintHostConfiguration.class)
	@JoinColumn(name = "PRINTHOST_ID")
	@Getter @Setter private se.tortevio.commons.web.PrintHostConfiguration printHostConfiguration;

	// There is no cascade here, so persisting or merging a model does not persist or merge its
	// sticker size.
	@ManyToOne(targetEntity = StickerSize.class)
	@JoinColumn(name = "STICKERSIZE_ID")
	@Getter @Setter private se.tortevio.commons.web.StickerSize stickerSize;

	// Copies values from any implementation of the interface. The id stays unset and
	// printHostConfiguration stays null until it is set through its setter.
	public PrintModelConfiguration(se.tortevio.commons.web.PrintModelConfiguration printModelConfiguration) {
		this.defaultModel = printModelConfiguration.isDefaultModel();
		this.model = printModelConfiguration.getModel();
		this.printer = printModelConfiguration.getPrinter();
		this.stickerSize = printModelConfiguration.getStickerSize();
	}

	@Override
	public Serializable getRemoteObject() {
		return new RemotePrintModel(this);
	}

	// Lists the parameter names for bean tools that build objects by property name.
	@ConstructorProperties({"id", "defaultModel", "model", "printer", "printHostConfiguration", "stickerSize"})
	public PrintModelConfiguration(int id, boolean defaultModel, int model, String printer, se.tortevio.commons.web.PrintHostConfiguration printHostConfiguration,
								   se.tortevio.commons.web.StickerSize stickerSize) {
		this.id = id;
		this.defaultModel = defaultModel;
		this.model = model;
		this.printer = printer;
		this.printHostConfiguration = printHostConfiguration;
		this.stickerSize = stickerSize;
	}



}
