package com.obrovio.webservice;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Base of the REST clients: a Retrofit on the base URL (which must end with "/") with JSON bodies.
 */
public abstract class RestService {

    private final String mBaseUrl;

    public RestService(String baseUrl) {
        mBaseUrl = baseUrl;
    }

    protected <T> T getService(Class<T> service) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(Configuration.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(Configuration.getReadTimeout(), TimeUnit.MILLISECONDS)
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(mBaseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(service);
    }

    /**
     * The exception for a non-2xx response: status, message and error body.
     */
    protected Exception getException(Response<?> response) {
        String body = "";
        if (response.errorBody() != null) {
            try {
                body = response.errorBody().string();
            } catch (IOException ignored) {
            }
        }
        return new IOException("HTTP " + response.code() + " " + response.message() + ": " + body);
    }
}
