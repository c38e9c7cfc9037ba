/*
 * JPA entity for the stickersize table that also implements the web StickerSize interface, so one
 * object serves both roles. Accessors come from per-field Lombok annotations.
 */
package se.tortevio.jpa.entity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

/**
 * A sticker size a print model can use; id 0 means the label model's own overlay size.
 */
@Entity
@Table(name = "stickersize")
@NoArgsConstructor
@ToString
public class StickerSize implements se.tortevio.commons.web.StickerSize, Serializable {

	/**
	 * Not generated: the id comes from the caller or from the copied sticker size.
	 */
	@Id @Getter @Setter @Column(name = "ID") private int id;

	@Getter @Setter @Column(name = "NAME") private String name;

	@Getter @Setter @Column(name = "WIDTH") private int width;

	/**
	 * Field and column are spelled "hight" to match the interface's getHight.
	 */
	@Getter @Setter @Column(name = "HIGHT") private int hight;

	/**
	 * Copies any sticker size into an entity with the same id.
	 */
	public StickerSize(se.tortevio.commons.web.StickerSize stickerSize) {
		this.id = stickerSize.getId();
		this.name = stickerSize.getName();
		this.width = stickerSize.getWidth();
		this.hight = stickerSize.getHight();
	}
}
