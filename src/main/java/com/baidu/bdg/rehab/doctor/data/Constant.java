/*
 * Collects the server base addresses, page URL templates built from the selected base, SDK key
 * placeholders and guide-page key names.
 */
package com.baidu.bdg.rehab.doctor.data;

public class Constant {
	
	private static final String ONLINE_URL = "https://rehab.example";
    private static final String QA_URL = "http://qa-test.example:8180";
    private static final String TEST_URL = "http://dev-test.example:8180";
    private static final String TEST_URL_8090 = "http://dev-test.example:8090";

    /**
     * The templates below join this base once at class initialisation, so reassigning it later
     * does not change them.
     */
    public static String DEPLOYMENT = ONLINE_URL;
    
    /**
     * Both %s slots are filled by String.format: first the passport id, then the patient rehab id.
     */
    public static final String PATIENT_PROGRESS = DEPLOYMENT + "/doctor/app_progress?passport_id=%s&patient_rehab_id=%s";
    
    public static final String PATIENT_SCALE = DEPLOYMENT + "/doctor/app_scale?passport_id=%s&scale_id=%s";
    
    //Crab keys
    
  	public static final String CRAB_APP_KEY = "YOUR_CRAB_APP_KEY";
  	
  	//Mtj keys
  	
  	public static final String MTJ_APP_KEY = "YOUR_MTJ_APP_KEY";
  	
  	//For guide page
  	public static final String V_1_0_0_GUIDE = "v_1_0_0_guide";
  	
  	public static final String V_GUIDE = "v_guide";
}
