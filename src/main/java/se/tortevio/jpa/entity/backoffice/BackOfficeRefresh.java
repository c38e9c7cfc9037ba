package se.tortevio.jpa.entity.backoffice;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Refreshes every ESL; it carries no data of its own.
 */
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@Entity
@DiscriminatorValue("REFRESH")
public class BackOfficeRefresh extends BackOfficeCommandEntry {
}
