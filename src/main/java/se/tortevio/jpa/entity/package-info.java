/**
 * JPA entities of the server. PricerGenerator, the id generator that entities of every package
 * name, is declared here once: the ids are assigned by the database (auto-increment columns).
 */
@GenericGenerator(name = "PricerGenerator", strategy = "native")
package se.tortevio.jpa.entity;

import org.hibernate.annotations.GenericGenerator;
