/*
 * Poster update command that relies entirely on PosterCommand: it queues the request for
 * transmission, then finishes on any response.
 */
package se.tortevio.pricerlabel.poster;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.pricerlabel.PricerLabel;

public class UpdateCommandPoster extends PosterCommand {
    public UpdateCommandPoster(PricerLabel pricerLabel, CommonServices commonServices) {
        super(pricerLabel, commonServices);
    }
}
