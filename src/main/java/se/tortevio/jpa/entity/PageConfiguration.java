/*
 * Persists one web page configuration item in webpageconfig and exposes it through the shared
 * PageConfiguration interface and as a remote object. The item type is stored as its enum constant
 * name and turned back with Type.valueOf on each read, so a stored string that names no constant
 * fails with IllegalArgumentException. Two named queries select or delete all items of one page by
 * name.
 */
package se.tortevio.jpa.entity;

import java.beans.ConstructorProperties;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import se.tortevio.Remote.Remotable;
import se.tortevio.r3_3.remote.web.RemotePageConfig;

@Entity
@NamedQueries({
        @NamedQuery(name = "WebConfigurationQueries.FindConfigurationByPage", query = "SELECT p FROM PageConfiguration p WHERE p.pageName = :pageName"),
        @NamedQuery(name = "WebConfigurationQueries.DeleteByPage", query = "DELETE FROM PageConfiguration p WHERE p.pageName = :pageName")
})
@Getter
@NoArgsConstructor
@AllArgsConstructor(onConstructor = @__(@ConstructorProperties({"id", "name", "pageName", "type", "visible", "itemData", "editable", "order"})))
@Table(name = "webpageconfig")
public class PageConfiguration implements se.tortevio.commons.web.PageConfiguration, Remotable {

    private static final long serialVersionUID = -6411168306542371993L;

    // The named generator assigns this on persist; instances built with the copying constructor
    // keep 0 until then.
    @Id
    @GeneratedValue(generator = "PricerGenerator")
    @Column(name = "ID")
    private int id;

    @Column(name = "NAME")
    private String name;

    @Column(name = "PAGENAME")
    private String pageName;

    @Column(name = "TYPE")
    private String type;

    @Column(name = "VISIBLE")
    private boolean visible;

    @Column(name = "ITEMDATA")
    private boolean itemData;

    @Column(name = "EDITABLE")
    private boolean editable;

    @Column(name = "SORT")
    private Integer order;

    // Copies every field except id from another implementation. pc.getType() must not be null,
    // since name() is called on it.
    public PageConfiguration(se.tortevio.commons.web.PageConfiguration pc) {
        this.name = pc.getName();
        this.pageName = pc.getPageName();
        this.type = pc.getType().name();
        this.visible = pc.isVisible();
        this.itemData = pc.isItemData();
        this.editable = pc.isEditable();
        this.order = pc.getOrder();
    }

    @Override
    public RemotePageConfig getRemoteObject() {
        // The id is not carried over to the remote copy.
        return new RemotePageConfig(this.name, this.pageName, Type.valueOf(this.type), this.visible, this.itemData, this.editable, this.order);
    }

    @Override
    public Type getType() {
        return Type.valueOf(this.type);
    }
}
