/*
 * Creates a field job by posting a NewJobMobileContract to the CreateJobMobile endpoint. The
 * caller's security token goes in the Authorization header, and the job is sent through an IJob
 * proxy from the inherited getService. The call blocks, and the server's Result value is returned
 * as a long.
 */
package com.obrovio.webservice.rest;

import com.obrovio.data.services.fieldservices.NewJobMobileContract;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.webservice.RestService;
import com.google.gson.annotations.SerializedName;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;

public class JobService extends RestService {

    public interface IJob  {
        @POST("CreateJobMobile")
        Call<NewJobMobileResponse> createJobMobile(@Header("Authorization") String token,
                                                   @Body NewJobMobileContract contract);
    }

    class NewJobMobileResponse {
        /**
         * Gson reads the JSON key "Result" into this field.
         */
        @SerializedName("Result")
        int result;

        public NewJobMobileResponse(int result) {
            this.result = result;
        }

        public int getResult() {
            return result;
        }

        public void setResult(int result) {
            this.result = result;
        }
    }

    public JobService(String baseUrl) {
        super(baseUrl);
    }

    /**
     * Any non-success HTTP status is thrown as the exception that getException builds. A
     * successful reply with an empty body makes result null, so getResult throws a
     * NullPointerException.
     */
    public long createJobMobile(SecurityToken token, NewJobMobileContract contract) throws Exception {
        IJob service = getService(IJob.class);

        Call<NewJobMobileResponse> call = service.createJobMobile(token.getToken(), contract);

        Response<NewJobMobileResponse> response = call.execute();

        if(!response.isSuccessful()) {
            throw getException(response);
        }

        NewJobMobileResponse result = response.body();
        return result.getResult();
    }
}
