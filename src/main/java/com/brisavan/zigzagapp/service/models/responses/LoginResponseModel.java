/*
 * Holds the user id that Gson reads from the uid key of a login response.
 */
package com.brisavan.zigzagapp.service.models.responses;

import com.google.gson.annotations.SerializedName;

public class LoginResponseModel {

	@SerializedName("uid")
	public String Uid;
}
