package com.wellarel.core.db;

/**
 * The user handed to OnLoginListener.onSignUp; nothing reads it yet.
 */
public class UserInfos {
}
