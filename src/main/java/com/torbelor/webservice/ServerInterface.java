/*
 * Declares the Retrofit form-encoded POST endpoints for fetching and checking a user. Both calls
 * are asynchronous: the parsed response goes to the supplied Callback instead of being returned.
 */
package com.torbelor.webservice;

import com.torbelor.model.User;

import org.json.JSONObject;

import retrofit.Callback;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.POST;

public interface ServerInterface {

	/**
	 * Sends the credentials plus platform, app version, device id, OS version and API version as
	 * form fields. The response body is converted to a User.
	 */
	@FormUrlEncoded
	@POST("/api/getUser.php")
	public void getUser(@Field("username") String username, @Field("password") String password,
			@Field("platform") String platform, @Field("app") String app, @Field("AppVersion") String appVersion,
			@Field("deviceID") String deviceID, @Field("systemVersion") String systemVersion,
			@Field("VersionNumber") String appVersionNumber, @Field("api_version") String apiVersion,
			Callback<User> callback);
	
	
	/**
	 * Identifies the user by id alone, along with the same client details. The callback receives
	 * the response as a JSONObject.
	 */
	@FormUrlEncoded
	@POST("/api/user_check.php")
	public void checkUser(@Field("userID") String userID, @Field("platform") String platform,
			@Field("AppVersion") String appVersion,  @Field("deviceID") String deviceID,
			@Field("systemVersion") String systemVersion,  @Field("VersionNumber") String appVersionNumber,
			@Field("api_version") String apiVersion,Callback<JSONObject> callback);

}
