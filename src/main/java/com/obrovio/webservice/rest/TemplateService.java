/*
 * Loads job templates, their tasks and their group elements from the REST API for the mobile
 * client. Each public method gets an ITemplate proxy from the inherited getService and runs one
 * call synchronously with the caller's token as the Authorization header. Any non-success HTTP
 * status is thrown as the exception from getException. Some bodies come back as they are, while
 * others are first stamped with the template id they were requested for.
 */
package com.obrovio.webservice.rest;

import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.data.services.fieldservices.TemplateTaskMobileContract;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.webservice.RestService;
import com.obrovio.webservice.rest.request.GetGroupElementByTemplateIdRequest;
import com.obrovio.webservice.rest.request.GetTemplateAllMobileRequest;
import com.obrovio.webservice.rest.request.GetTemplateTaskAllMobileRequest;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

public class TemplateService extends RestService {



    /**
     * Most endpoints take a POST with a JSON request object, but one takes a GET with the template
     * id in the URL path.
     */
    public interface ITemplate {

        //Template all
        @POST("GetTemplateAllMobile")
        Call<ArrayList<TemplateMobileContract>> getTemplateAllMobile(
                @Header("Authorization") String authorization,
                @Body GetTemplateAllMobileRequest request);

        //Task
        @POST("GetTemplateTaskAllMobile")
        Call<ArrayList<TaskMobileContract>> getTemplateTaskAllMobile(
                @Header("Authorization") String authorization,
                @Body GetTemplateTaskAllMobileRequest request);

        /**
         * Retrofit puts the id into the {id} segment of the path, so this request has no body.
         */
        @GET("GetTemplateListTaskbyID_Template/{id}")
        Call<TemplateTaskMobileContract> getTemplateListTaskByIdTemplate(
                @Header("Authorization") String authorization,
                @Path("id") long id);


        //Group Elements
        @POST("GetGroupElementbyID_GroupElementTemplate")
        Call<TemplateGroupElementContract> getGoupElementTemplate(
                @Header("Authorization") String authorization,
                @Body GetGroupElementByTemplateIdRequest request);
    }

    public TemplateService(String baseUrl) {
        super(baseUrl);
    }

    /**
     * Returns the body as the server sent it, which may be null on a successful reply with no
     * content.
     */
    public ArrayList<TemplateMobileContract> getTemplateAllMobile(SecurityToken token, int idOwner, long idFieldease) throws Exception {
        ITemplate service = getService(ITemplate.class);

        GetTemplateAllMobileRequest request = new GetTemplateAllMobileRequest(idOwner, idFieldease);
        Call<ArrayList<TemplateMobileContract>> call = service.getTemplateAllMobile(token.getToken(), request);

        Response<ArrayList<TemplateMobileContract>> response = call.execute();

        if(!response.isSuccessful()) {
            throw getException(response);
        }

        return response.body();
    }


    /**
     * Unlike the other methods, this unwraps the returned template and gives back only its task
     * list.
     */
    public ArrayList<TaskMobileContract> getTemplateListTaskByIdTemplate(SecurityToken token, long idTemplate) throws Exception {
        ITemplate service = getService(ITemplate.class);

        Call<TemplateTaskMobileContract> call = service.getTemplateListTaskByIdTemplate(token.getToken(), idTemplate);
        Response<TemplateTaskMobileContract> response = call.execute();
        if(!response.isSuccessful()) {
            throw getException(response);
        }

        TemplateTaskMobileContract template = response.body();

        // Each task is stamped with the template's own id from the response, so callers can link
        // tasks back to their template. An empty task list is returned unchanged. A template with
        // no task list returns null, as does an empty body.
        if(template != null) {
            long id = template.getId();
            ArrayList<TaskMobileContract> tasks = template.getTasks();
            if(tasks != null && tasks.size() > 0) {
                for(TaskMobileContract t : tasks) {
                    t.setIdTemplate(id);
                }
            }
            return tasks;
        }

        return null;
    }

    public TemplateGroupElementContract getGroupElementTemplate(SecurityToken token, long idFieldEase, long idGroupTemplate) throws Exception {
        ITemplate service = getService(ITemplate.class);

        // The request constructor takes the group template id first and the field id second, the
        // reverse of this method's parameter order.
        GetGroupElementByTemplateIdRequest request = new GetGroupElementByTemplateIdRequest(idGroupTemplate, idFieldEase);
        Call<TemplateGroupElementContract> call = service.getGoupElementTemplate(token.getToken(), request);

        Response<TemplateGroupElementContract> response = call.execute();

        if(!response.isSuccessful()) {
            throw getException(response);
        }

        // The id copied onto the contract is the requested group template id, not a value from the
        // response.
        TemplateGroupElementContract contract = response.body();
        // A null body throws a NullPointerException here.
        contract.setIdTemplate(idGroupTemplate);
        return contract;
    }

    /**
     * Returns the raw task list without setting template ids on the tasks, unlike
     * getTemplateListTaskByIdTemplate.
     */
    public ArrayList<TaskMobileContract> getTemplateTaskAllMobile(SecurityToken token, int idOwner, long IdFieldease) throws Exception {
        ITemplate service = getService(ITemplate.class);

        GetTemplateTaskAllMobileRequest request = new GetTemplateTaskAllMobileRequest(idOwner, IdFieldease);
        Call<ArrayList<TaskMobileContract>> call = service.getTemplateTaskAllMobile(token.getToken(), request);

        Response<ArrayList<TaskMobileContract>> response = call.execute();

        if(!response.isSuccessful()) {
            throw getException(response);
        }

        return response.body();
    }
}
