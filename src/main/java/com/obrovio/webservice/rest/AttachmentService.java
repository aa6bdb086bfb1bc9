package com.obrovio.webservice.rest;

import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.webservice.RestService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

/**
 * Retrofit client for attachments; execute() blocks the calling thread until the answer arrives,
 * so calls belong off the UI thread.
 */
public class AttachmentService extends RestService {

    public interface IAttachment {
        /**
         * The token string goes unchanged into the Authorization header.
         */
        @GET("GetAttachmentsByOwnerID/{idOwner}")
        Call<ArrayList<Attachment>> getAttachmentByOwnerID(@Header("Authorization") String authorization,
                                                           @Path("idOwner") long idOwner);

        @GET("GetAttachmentByID/{id}")
        Call<Attachment> getAttachmentByID(@Header("Authorization") String authorization,
                                           @Path("id") long id);
    }

    public AttachmentService(String baseUrl) {
        super(baseUrl);
    }

    public ArrayList<Attachment> getAttachmentByOwnerID(SecurityToken token, long idOwner) throws Exception {
        Response<ArrayList<Attachment>> response = getService(IAttachment.class)
                .getAttachmentByOwnerID(token.getToken(), idOwner).execute();
        // A non-2xx answer is thrown as the exception built by getException instead of returning a
        // body.
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        // The body can be null on a 2xx answer without content.
        return response.body();
    }

    public Attachment getAttachmentByID(SecurityToken token, long id) throws Exception {
        Response<Attachment> response = getService(IAttachment.class)
                .getAttachmentByID(token.getToken(), id).execute();
        if (!response.isSuccessful()) {
            throw getException(response);
        }
        return response.body();
    }
}
