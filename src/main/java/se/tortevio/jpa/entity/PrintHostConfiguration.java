/*
 * Persists a print host's hostname, subcell and alias together with its printer model
 * configurations, and implements the shared web interface so either form can be passed around. A
 * host built from any implementation of that interface is rebuilt as entity objects, one model at
 * a time. getRemoteObject hands remote callers a serializable RemotePrintHost view. A named bulk
 * delete clears the whole table.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import se.tortevio.Remote.Remotable;
import se.tortevio.serverapi.print.RemotePrintHost;

@NoArgsConstructor
@Entity
@Table(name = "printhostconfiguration")
@NamedQueries(
		{@NamedQuery(name = "PrintConfigurationQueries.DeleteAllHosts", query = "DELETE FROM PrintHostConfiguration")}
)
public class PrintHostConfiguration implements se.tortevio.commons.web.PrintHostConfiguration, Remotable, Serializable {

	@Id @Getter @GeneratedValue(generator = "PricerGenerator") @Column(name = "ID") private int id;

	@Getter @Setter @Column(name = "HOSTNAME") private String hostname;

	@Getter @Setter @Column(name = "SUBCELL") private String subcell;
	
	@Getter @Setter @Column(name = "ALIAS") private String alias;

	// The list is loaded eagerly with the host and ordered with the default model first, then by
	// ascending id. The model's printHostConfiguration field owns the PRINTHOST_ID join column, so
	// changing only this list does not write that column.
	@Setter @OneToMany(mappedBy = "printHostConfiguration", fetch = FetchType.EAGER, targetEntity = PrintModelConfiguration.class)
	@OrderBy("defaultModel DESC, id ASC")
	private List<se.tortevio.commons.web.PrintModelConfiguration> printModelConfigurations;

	// Copies the plain fields and turns each incoming model into a new PrintModelConfiguration
	// entity. The id is not copied, and a null model list makes the loop throw
	// NullPointerException.
	public PrintHostConfiguration(se.tortevio.commons.web.PrintHostConfiguration p) {
		this.hostname = p.getHostname();
		this.subcell = p.getSubcell();
		this.alias = p.getAlias();
		this.printModelConfigurations = new ArrayList<>();
		for(se.tortevio.commons.web.PrintModelConfiguration printModelConfiguration : p.getPrintModelConfigurations()) {
			this.printModelConfigurations.add(new PrintModelConfiguration(printModelConfiguration));
		}
	}

	@Override
	public Serializable getRemoteObject() {
		return new RemotePrintHost(this);
	}

	// Keeps the given list reference as is rather than copying it.
	@ConstructorProperties({"id", "hostname", "subcell", "alias", "printModelConfigurations"})
	public PrintHostConfiguration(int id, String hostname, String subcell, String alias, List<se.tortevio.commons.web.PrintModelConfiguration> printModelConfigurations) {
		this.id = id;
		this.hostname = hostname;
		this.subcell = subcell;
		this.alias = alias;
		this.printModelConfigurations = printModelConfigurations;
	}

	@Override
	public List<se.tortevio.commons.web.PrintModelConfiguration> getPrintModelConfigurations(){
		return printModelConfigurations;
	}

}
