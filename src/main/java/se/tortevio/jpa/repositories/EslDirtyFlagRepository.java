/*
 * Repository of EslDirtyFlag entities keyed by String; findAll is redeclared to return a List
 * instead of CrudRepository's Iterable.
 */
package se.tortevio.jpa.repositories;

import java.util.List;

import org.springframework.data.repository.CrudRepository;

import se.tortevio.jpa.entity.EslDirtyFlag;

public interface EslDirtyFlagRepository extends CrudRepository<EslDirtyFlag, String> {

    @Override
    List<EslDirtyFlag> findAll();

}
