/*
 * Maps esl_access_code rows, each keyed by a barcode, to an integer access code and a released
 * flag.
 */
package se.tortevio.jpa.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Entity
@Data
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "esl_access_code")
public class EslAccessCode implements Serializable {

  @Id
  @Column(name = "BARCODE")
  private String barcode;

  @Column(name = "ACCESS_CODE")
  private Integer accessCode;

  /**
   * Jackson leaves this flag out of JSON, but JPA still persists it.
   */
  @JsonIgnore
  @Column(name = "RELEASED")
  private boolean released;
}
