/*
 * Lazily created singleton that sends each server call as an HTTP POST through JsonWebRequester.
 * Each public method builds its URL by appending path segments to the base from getMethodUrl,
 * posts an optional JSON body, and parses the reply with one shared Gson instance. Every exception
 * is caught and logged. The methods that return a value then return null, and SendLocation gives
 * no result at all.
 */
package com.brisavan.zigzagapp.service;

import android.util.Log;

import com.google.gson.Gson;
import com.brisavan.zigzagapp.service.models.requests.GcmRegIdObject;
import com.brisavan.zigzagapp.service.models.requests.GetAllPointsRequestModel;
import com.brisavan.zigzagapp.service.models.requests.LoginRequestModel;
import com.brisavan.zigzagapp.service.models.requests.SendLocationRequestModel;
import com.brisavan.zigzagapp.service.models.requests.SendPhotoRequestModel;
import com.brisavan.zigzagapp.service.models.requests.SetGcmRegIdRequestModel;
import com.brisavan.zigzagapp.service.models.requests.SetPointStatusRequestModel;
import com.brisavan.zigzagapp.service.models.responses.GetAllPointsResponseModel;
import com.brisavan.zigzagapp.service.models.responses.LoginResponseModel;
import com.brisavan.zigzagapp.service.web.GsonHelper;
import com.brisavan.zigzagapp.service.web.GsonWcfDateAdapter;
import com.brisavan.zigzagapp.service.web.IGsonAdapter;
import com.brisavan.zigzagapp.service.web.JsonWebRequester;
import com.brisavan.zigzagapp.util.Logger;

public class RequestsService {

    private static final String DEFAULT_BASE_URL = "https://beta.courier-service.example/api/";

    private static final String TEST_BASE_URL = "http://testing.courier-service.example/api/";

    private static final String TAG = RequestsService.class.getSimpleName();

    private static final String LOGIN_METHOD = "login/";

    private static final String SEND_LOCATION = "cords/";

    private static final String SEND_PHOTO = "photo/";

    private static final String GET_ALL_POINTS = "points/";

    private static final String SET_GCM_REG_ID = "setregid/";

    /*!
    * Изменить статус точки
    * uid - uid пользователя
    * point_id - id точки
    * status - статус
    */
    private static final String  SET_POINT_STATUS = "status/";



    /**
     * Built once and shared by every call; registering ResponseStatusEnumDeserializer here is what
     * turns the numeric "result" field of each BaseResponse into a ResponseStatusEnum.
     */
    private final static Gson gson = GsonHelper.getGson(new IGsonAdapter[]{
            new GsonWcfDateAdapter(),
            new ResponseStatusEnumDeserializer()
    });

    /**
     * Creates the instance on the first call and returns that same one afterwards; the constructor
     * is private, so this is the only way to obtain it.
     */
    public static RequestsService getInstance(){
        if(instance == null){
            instance = new RequestsService();
        }
        return instance;
    }

    private static RequestsService instance;

    /**
     * Takes the base from the "zigzag.baseUrl" system property, falling back to DEFAULT_BASE_URL,
     * then appends the method segment; e.g. with the property unset, LOGIN_METHOD gives
     * DEFAULT_BASE_URL + "login/".
     */
    private String getMethodUrl(String methodName){
        return System.getProperty("zigzag.baseUrl", DEFAULT_BASE_URL) + methodName;
    }




    /**
     * Posts the request model as the body and parses the reply as LoginResponse, so Context is
     * typed as LoginResponseModel; returns null on any exception, so callers must check before
     * reading Status.
     */
    public LoginResponse Login(LoginRequestModel loginRequestModel) {

        LoginResponse result = null;
        try {
            final String url = getMethodUrl(LOGIN_METHOD);

            result = JsonWebRequester.post(url, loginRequestModel, LoginResponse.class, gson);
        } catch (Exception e) {
            result = null;
            Logger.e(TAG, "Exception:", e);

        }

        return result;
    }

    /**
     * Sends all its data in the URL path and query with no body; the parsed reply is discarded and
     * exceptions are only logged, so the caller gets no sign of failure.
     */
    public void SendLocation(SendLocationRequestModel request) {
        Log.d("TAG","Cords Sended");
        try {
            // Produces base +
            // "cords/{Uid}/{Latitude}/{Longitude}/{DateStamp}?provider={provider}&speed={Speed}",
            // each value in its Java string form.
            final String url = getMethodUrl(SEND_LOCATION)
                                + request.Uid + "/"
                                + request.Latitude + "/"
                                + request.Longitude + "/"
                                + request.DateStamp
                                + "?provider=" + request.provider
                                + "&speed=" + request.Speed;

            JsonWebRequester.<BaseResponse>post(url, null, BaseResponse.class, gson);

        } catch (Exception e) {
            Logger.e(TAG, "Exception:", e);
        }
    }

    /**
     * Posts the photo model to "photo/{uid}/{id}"; the raw BaseResponse leaves Context untyped.
     * Returns null on any exception.
     */
    public BaseResponse SendPhoto(String uid, int id, SendPhotoRequestModel request)  {

        BaseResponse result = null;
        try {
            final String url = getMethodUrl(SEND_PHOTO) + uid + "/" + String.valueOf(id);

            result = JsonWebRequester.post(url, request, BaseResponse.class, gson);

        } catch (Exception e) {
            result = null;
            Logger.e(TAG, "Exception:", e);
        }

        return result;
    }

    /**
     * The uid goes in the path and no body is sent; GetAllPointsResponse types Context as
     * GetAllPointsResponseModel. Returns null on any exception.
     */
    public GetAllPointsResponse GetAllPoints(GetAllPointsRequestModel request) {
        GetAllPointsResponse result = null;
        try {
            final String url = getMethodUrl(GET_ALL_POINTS) + request.Uid;

            result = JsonWebRequester.post(url, null, GetAllPointsResponse.class, gson);

        } catch (Exception e) {
            result = null;
            Logger.e(TAG, "Exception:", e);
        }

        return result;
    }

    public BaseResponse SetGcmRegId(SetGcmRegIdRequestModel request) {
        BaseResponse result = null;
        try {
            final String url = getMethodUrl(SET_GCM_REG_ID) + request.Uid;
            // Only reg_id is copied into a separate body object, so Uid travels in the path and
            // not in the JSON.
            GcmRegIdObject reg_id = new GcmRegIdObject();
            reg_id.reg_id = request.reg_id;
            result = JsonWebRequester.post(url, reg_id, BaseResponse.class, gson);
        } catch (Exception e) {
            result = null;
            Logger.e(TAG, "Exception:", e);
        }

        return result;
    }

    public BaseResponse SetPointStatus(String uid, int id, String status, long timeFromLogin, SetPointStatusRequestModel request) {

        BaseResponse result = null;
        try {
            // Every argument except the body model goes into the path: uid "u1", id 5, status "2"
            // and timeFromLogin 300 give base + "status/u1/5/2/300". Returns null on any
            // exception.
            final String url = getMethodUrl(SET_POINT_STATUS) + uid + "/" + String.valueOf(id) + "/" + status + "/" + String.valueOf(timeFromLogin);

            result = JsonWebRequester.post(url, request, BaseResponse.class, gson);

        } catch (Exception e) {
            result = null;
            Logger.e(TAG, "Exception:", e);
        }

        return result;
    }


    private RequestsService(){

    }



    /**
     * The concrete subclass fixes the type argument, so Gson, given only this Class, can resolve
     * Context as LoginResponseModel instead of leaving it untyped.
     */
    public static class LoginResponse extends BaseResponse<LoginResponseModel> {

    }

    /**
     * Fixes Context to GetAllPointsResponseModel for the same reason as LoginResponse.
     */
    public static class GetAllPointsResponse extends BaseResponse<GetAllPointsResponseModel> {

    }
}
