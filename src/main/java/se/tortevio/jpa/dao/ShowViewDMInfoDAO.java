/*
 * Looks up ShowViewDMInfo rows through named queries, either all rows or only those for one job
 * id.
 */
package se.tortevio.jpa.dao;

import java.util.List;

import org.springframework.stereotype.Component;

import se.tortevio.jpa.PricerDAOBase;
import se.tortevio.jpa.entity.ShowViewDMInfo;

/**
 * Registered under this bean name, so it can be injected by that name.
 */
@Component("ShowViewDMInfoDAO")
public class ShowViewDMInfoDAO extends PricerDAOBase<ShowViewDMInfo> {

	public ShowViewDMInfoDAO() {
		super(ShowViewDMInfo.class);
	}

	@Override
	public List<ShowViewDMInfo> getAll() {
		return getAll("ESLQueries.FindAllESLsInShowViewDMJob");
	}

	public List<ShowViewDMInfo> getAll(long jobid) {
		return getAll("ESLQueries.FindAllESLsForJob", "jobid", jobid);
	}
}
