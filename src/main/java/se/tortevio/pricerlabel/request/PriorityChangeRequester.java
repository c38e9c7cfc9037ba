/*
 * Contract for objects that accept a PriorityChangeDecider to consult on priority changes.
 */
package se.tortevio.pricerlabel.request;

public interface PriorityChangeRequester {

    void setPriorityChangeDecider(PriorityChangeDecider priorityChangeDecider);

}
