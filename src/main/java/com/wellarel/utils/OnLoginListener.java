/*
 * Callbacks for sign-in and sign-up, each returning a boolean to its caller.
 */
package com.wellarel.utils;

import com.wellarel.core.db.UserInfos;

import java.util.HashMap;

public interface OnLoginListener {
	public boolean onSignin(String recordId, HashMap<String, Object> map);

	public boolean onSignUp(UserInfos userInfo);
}
