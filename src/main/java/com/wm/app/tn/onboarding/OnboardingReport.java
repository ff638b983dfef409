package com.wm.app.tn.onboarding;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of onboarding one partner: its name, e-mail address and one report per asset
 * (profile, TPA) in the order they were appended.
 */
public class OnboardingReport {

	private String name;
	private String emailID;
	private List<OnboardingAssetReport> assetReports = new ArrayList<OnboardingAssetReport>();

	public void setName(String name) {
		this.name = name;
	}

	public void setEmailID(String emailID) {
		this.emailID = emailID;
	}

	public void appendAssetReports(OnboardingAssetReport assetReport) {
		assetReports.add(assetReport);
	}

	/**
	 * The report as IData: "name", "emailID" and "assetReports", an IData array of the asset
	 * reports (those without an asset type are left out).
	 */
	public IData getReportIData() {
		List<IData> assets = new ArrayList<IData>();
		for (OnboardingAssetReport assetReport : assetReports) {
			// A null IData from an asset report is skipped, so the array can be shorter than the
			// number of reports appended.
			IData asset = assetReport.getAsseetReportIData();
			if (asset != null) {
				assets.add(asset);
			}
		}
		IData report = IDataFactory.create();
		IDataCursor cur = report.getCursor();
		cur.insertAfter("name", name);
		cur.insertAfter("emailID", emailID);
		// Always an array, empty when no asset report gave data.
		cur.insertAfter("assetReports", assets.toArray(new IData[0]));
		cur.destroy();
		return report;
	}
}
