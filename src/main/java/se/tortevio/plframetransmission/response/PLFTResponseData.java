package se.tortevio.plframetransmission.response;

/**
 * The type specific part of a response, as set on PLFTResponse.
 */
public interface PLFTResponseData {

}
