/*
 * Holds the signed-in account's process-wide state in one eagerly created instance: a cookie
 * store, the NDocterInfo.DocterInfo record and three push IDs.
 */
package com.baidu.bdg.rehab.doctor.manager;

import com.baidu.bdg.rehab.doctor.data.NDocterInfo;

import org.apache.http.client.CookieStore;

public class AccountManager {

	/*共享实例，便于存取*/
	private static AccountManager shareManager = new AccountManager();

	public CookieStore cookieStore;

	public NDocterInfo.DocterInfo docterInfo;

	public String pushChannelID;
	public String pushAppID;
	public String pushUserID;

	public static AccountManager shareManager() {
		return shareManager;
	}
}
