/*
 * Holds login credentials; Gson writes the two fields under the lowercase JSON keys login and
 * password.
 */
package com.brisavan.zigzagapp.service.models.requests;

import com.google.gson.annotations.SerializedName;

public class LoginRequestModel {

	@SerializedName("login")
	public String Login;

	@SerializedName("password")
	public String Password;

	public LoginRequestModel(String login, String password) {
		Login = login;
		Password = password;
	}
}
