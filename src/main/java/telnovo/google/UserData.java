/*
 * Typed accessors over a Json-backed map for a Google user's identity, OAuth tokens, token expiry,
 * base folder and app id, with the map keys listed in F; each setter returns this object so calls
 * can be chained.
 */
package telnovo.google;

import java.util.Date;

import telnovo.json.Json;

public class UserData extends Json<UserData> {

	public static class F {
		public static final String	USER_ID				= "userid";
		public static final String	EMAIL				= "email";
		public static final String	ACCESS_TOKEN		= "access_token";
		public static final String	REFRESH_TOKEN		= "refresh_token";
		public static final String	EXPIRE				= "expire";
		public static final String	BASE_FOLDER			= "base_folder";
		public static final String	APP_ID				= "app_id";
	}

	public UserData setEMail(String eMail) {
		return set(F.EMAIL, eMail);
	}

	public UserData setUserId(String userId) {
		return set(F.USER_ID, userId);
	}

	public String getEMail() {
		return getString(F.EMAIL);
	}

	public UserData setTokens(String refreshToken, String accessToken, Date expire) {
		return set(F.REFRESH_TOKEN, refreshToken)
				.set(F.ACCESS_TOKEN, accessToken)
				.set(F.EXPIRE, expire);
	}

	/**
	 * Replaces only the access token and expiry and keeps the stored refresh token, which is how
	 * GDrive records a refresh.
	 */
	public UserData setAccessToken(String accessToken, Date expire) {
		return set(F.ACCESS_TOKEN, accessToken)
				.set(F.EXPIRE, expire);
	}

	public UserData setBaseFolder(String id) {
		return set(F.BASE_FOLDER, id);
	}

	public String getAccessToken() {
		return getString(F.ACCESS_TOKEN);
	}

	public String getRefreshToken() {
		return getString(F.REFRESH_TOKEN);
	}

	public Date getExpire() {
		return getDate(F.EXPIRE);
	}

	public UserData setAppId(String appId) {
		return setEmptyIsNull(F.APP_ID, appId);
	}

}
