package com.obrovio.webservice.rest;

import com.google.gson.annotations.SerializedName;
import com.obrovio.data.services.messages.MessageContract;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.webservice.RestService;

import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * Inbox messages and the files (logs, databases) that the back office asks the device for.
 */
public class MessageService extends RestService {

    public interface IMessage {
        /**
         * Both calls are POSTs; the token goes unchanged into the Authorization header.
         */
        @POST("GetNewerInboxMessages")
        Call<ArrayList<MessageContract>> getNewerInboxMessages(@Header("Authorization") String authorization,
                                                               @Body NewerInboxMessagesRequest request);

        @POST("UploadFile/{name}")
        Call<UploadFileResponse> uploadFile(@Header("Authorization") String authorization,
                                            @Path("name") String name,
                                            @Body RequestBody file);
    }

    /**
     * Gson writes only the annotated key, e.g. lastId 42 is sent as {"LastId":42}.
     */
    static class NewerInboxMessagesRequest {
        @SerializedName("LastId")
        long lastId;

        NewerInboxMessagesRequest(long lastId) {
            this.lastId = lastId;
        }
    }

    /**
     * Only "Result" is read from the reply; Gson ignores any other field.
     */
    static class UploadFileResponse {
        @SerializedName("Result")
        boolean result;
    }

    public MessageService(String baseUrl) {
        super(baseUrl);
    }

    /**
     * The messages with an id greater than lastId, oldest first.
     */
    public ArrayList<MessageContract> getNewerInboxMessages(SecurityToken token, long lastId) throws Exception {
        // Request and reply are JSON; a non-2xx answer is thrown instead of returning a list.
        Response<ArrayList<MessageContract>> response = getService(IMessage.class)
                .getNewerInboxMessages(token.getToken(), new NewerInboxMessagesRequest(lastId)).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }

    public void uploadFile(SecurityToken token, String name, byte[] data) throws Exception {
        // Raw bytes, not multipart; the file name travels in the URL path, which Retrofit
        // percent-encodes.
        RequestBody body = RequestBody.create(MediaType.parse("application/octet-stream"), data);
        Response<UploadFileResponse> response = getService(IMessage.class)
                .uploadFile(token.getToken(), name, body).execute();
        // Success is decided by the HTTP status alone; the Result flag of the reply is not read
        // here.
        if (!response.isSuccessful()) {
            throw getException(response);
        }
    }
}
