/*
 * Keeps shared app state in one eagerly created instance: a connection flag, a patient's id, name,
 * age and sex with a patient-detail flag, a type value and the work tab fragment.
 */
package com.baidu.bdg.rehab.doctor.manager;

import com.baidu.bdg.rehab.doctor.fragment.TabWorkFragment;

public class GlobalManager {

	private static GlobalManager shareManager = new GlobalManager();

	public boolean isConnected;

	public boolean isFromPatientDetail;
	public String addPatientId;
	public String patientName;
	public String patientAge;
	public String patientSex;

	public int type;

	public TabWorkFragment tabWorkFragment;

	public static GlobalManager getShareManager() {
		return shareManager;
	}
}
