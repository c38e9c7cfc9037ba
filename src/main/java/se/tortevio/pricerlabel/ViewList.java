package se.tortevio.pricerlabel;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

import se.tortevio.bootloader.CommonServices;
import se.tortevio.eslconfig.configpojo.ESLModel;
import se.tortevio.eslconfig.configpojo.ESLView;
import se.tortevio.serverapi.enums.ViewType;

/**
 * A wrapper around an ordered list of views.
 *
 */
public class ViewList implements Iterable<ESLView> {

	private ESLView primaryView;
	private List<ESLView> secondaryViewList;
	private List<ESLView> untransmittedViews;

	private ViewList() { /* All creation is done via static factory methods */ }

	/**
	 * Creates a ViewList from parts
	 */
	public static ViewList createFromViews(final ESLView primary, final List<ESLView> secondaries) {
		final ViewList viewList = new ViewList();
		viewList.primaryView = primary;
		// The secondaries are copied, so later changes to the caller's list do not reach this
		// ViewList. A null list throws NullPointerException.
		viewList.secondaryViewList = new ArrayList<>(secondaries);
		// getAllViews() builds a new list, so consuming views for transmission never shrinks the
		// primary or secondary lists.
		viewList.untransmittedViews = viewList.getAllViews();
		return viewList;
	}

	/**
	 * Fetch the views for the IPF:s from the Model to determine which views should transmit. Take the first matching
	 * price view as the primary information in the list. Add the info views as the secondary information in the list.
	 * The format of the list is [price, info, info, info, ...].
	 *
	 * If an ipf is null or empty, the DefaultIPF is used in its place.
	 *
	 * @return the view list, with the price view first.
	 */
	public static ViewList create(
			final ESLModel model, final List<String> ipfs,
			final CommonServices commonServices, final boolean includeLed) {
		final List<String> processedIPFs = new ArrayList<String>(ipfs.size());

		for (final String ipf : ipfs) {
			if (ipf == null || ipf.length() == 0) {
				// A null or empty IPF is replaced in place by the default, so the list keeps its
				// size and order.
				processedIPFs.add(commonServices.getConfigService().getDefaultIPF());
			} else {
				processedIPFs.add(ipf);
			}
		}

		final ViewList viewList = new ViewList();
		// Only the first matching price view is kept. An empty result throws
		// IndexOutOfBoundsException.
		final ESLView priceView = model.getViewsPerIPF(ViewType.PRICE, processedIPFs, includeLed).get(0);
		viewList.setPrimaryView(priceView);
		// Info views are fetched with no IPF filter and no LED, whatever ipfs and includeLed were.
		// The returned list is stored without a copy.
		viewList.setSecondaryViewList(model.getViewsPerIPF(ViewType.INFO, null, false));
		viewList.untransmittedViews = viewList.getAllViews();
		return viewList;
	}

	public void removeSecondaryViews() {
		// This resets the transmit queue to the primary view only. A primary view already handed
		// out by getNextViewToTransmit will be returned again.
		secondaryViewList = ImmutableList.of();
		untransmittedViews = getAllViews();
	}

	/**
	 * @return the primary view, which is always a price.
	 */
	public ESLView getPrimaryView() {
		return primaryView;
	}

	private void setPrimaryView(ESLView primaryView) {
		this.primaryView = primaryView;
	}

	/**
	 * @return List<ESLView> - may be empty.
	 */
	public List<ESLView> getSecondaryViewList() {
		return secondaryViewList;
	}

	private void setSecondaryViewList(List<ESLView> secondaryViewList) {
		this.secondaryViewList = secondaryViewList;
	}

	public List<ESLView> getAllViews() {
		// A new list is built on every call, with the primary view first.
		List<ESLView> viewList = new ArrayList<>();

		viewList.add(getPrimaryView());
		viewList.addAll(getSecondaryViewList());

		return viewList;
	}

	/** Return the next view that should be transmitted to the ESL. Each view is returned once (and only once). The next
	 * view is returned based on position in the list - no priority is considered (though by default the primary price view
	 * will be first in the list).
	 *
	 * @return An {@link Optional} containing the next ESLView or Optional.empty() if there are no more views to transmit.
	 */
	public Optional<ESLView> getNextViewToTransmit() {
		if (untransmittedViews.isEmpty()) {
			return Optional.empty();
		} else {
			// Taking from the head keeps the list order, so the primary view is returned first and
			// each view is returned once.
			return Optional.of(untransmittedViews.remove(0));
		}
	}

	@Override
	public String toString() {
		return getAllViews().toString();
	}

	@Override
	public Iterator<ESLView> iterator() {
		// The iterator walks a fresh copy, so iterating does not consume untransmitted views, and
		// remove() does not change this ViewList.
		return getAllViews().iterator();
	}
}
