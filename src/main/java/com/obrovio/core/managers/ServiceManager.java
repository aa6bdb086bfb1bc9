package com.obrovio.core.managers;

import com.obrovio.core.data.configuration.UrlConfig;
import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;
import com.obrovio.data.services.messages.MessageContract;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.webservice.objects.SoapException;
import com.obrovio.webservice.rest.AttachmentService;
import com.obrovio.webservice.rest.MessageService;
import com.obrovio.webservice.rest.TemplateService;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Server calls on the session of the app (Global._Token, logged in with Global._Credentials when
 * there is none). The REST services are on the "RestServices" URL of the configuration.
 */
public class ServiceManager {

    public static final String REST_URL_NAME = "RestServices";

    /**
     * Logging in here does not touch Global._Token; getToken stores the result.
     */
    public static SecurityToken doLogin(Credentials credentials) throws SoapException, IOException, TokenException {
        return Global.getWebServiceManager().doLogin(credentials);
    }

    public static EntityData setDataEntityLang(EntityVersion entity, long languageId)
            throws SoapException, IOException, TokenException {
        try {
            // An invalid token clears the cached one so the next call logs in again; the exception
            // is still thrown.
            return Global.getWebServiceManager().setDataEntityLang(getToken(), entity, languageId);
        } catch (TokenException e) {
            Global._Token = null;
            throw e;
        }
    }

    public static EntityData setDataEntityLangOp(EntityVersion entity, long languageId, String operationId)
            throws SoapException, IOException, TokenException {
        try {
            return Global.getWebServiceManager().setDataEntityLangOp(getToken(), entity, languageId, operationId);
        } catch (TokenException e) {
            Global._Token = null;
            throw e;
        }
    }

    public static EntityData saveEntityData(EntityVersion entity, long languageId, String operationId)
            throws SoapException, IOException, TokenException {
        try {
            // Token handling is the same as in setDataEntityLang.
            return Global.getWebServiceManager().saveEntityData(getToken(), entity, languageId, operationId);
        } catch (TokenException e) {
            Global._Token = null;
            throw e;
        }
    }

    public static String getSystemUtcDate() throws SoapException, IOException, TokenException {
        return Global.getWebServiceManager().getSystemUtcDate(getToken());
    }

    public static ArrayList<TemplateMobileContract> getTemplateAllMobile(int corrective, long idWorkOrder) throws Exception {
        // A new service object is built per call on the "RestServices" URL.
        return new TemplateService(getRestUrl()).getTemplateAllMobile(getToken(), corrective, idWorkOrder);
    }

    public static ArrayList<TaskMobileContract> getTemplateTaskAllMobile(int corrective, long idTemplate) throws Exception {
        return new TemplateService(getRestUrl()).getTemplateTaskAllMobile(getToken(), corrective, idTemplate);
    }

    public static TemplateGroupElementContract getGroupElementTemplate(long idWorkOrder, long idTemplate) throws Exception {
        return new TemplateService(getRestUrl()).getGroupElementTemplate(getToken(), idWorkOrder, idTemplate);
    }

    public static ArrayList<Attachment> getAttachmentByOwnerID(long idOwner) throws Exception {
        return new AttachmentService(getRestUrl()).getAttachmentByOwnerID(getToken(), idOwner);
    }

    public static Attachment getAttachmentByID(long idAttachment) throws Exception {
        return new AttachmentService(getRestUrl()).getAttachmentByID(getToken(), idAttachment);
    }

    public static ArrayList<MessageContract> getNewerInboxMessages(long lastId) throws Exception {
        return new MessageService(getRestUrl()).getNewerInboxMessages(getToken(), lastId);
    }

    public static void uploadFile(String name, byte[] data) throws Exception {
        new MessageService(getRestUrl()).uploadFile(getToken(), name, data);
    }

    /**
     * The session token, logging in with the stored credentials when there is none.
     */
    public static SecurityToken getToken() throws SoapException, IOException, TokenException {
        // The token is cached in Global._Token and reused until a TokenException clears it.
        if (Global._Token == null) {
            if (Global._Credentials == null) {
                // Without stored credentials, no login is attempted.
                throw new TokenException("Sin credenciales");
            }
            Global._Token = doLogin(Global._Credentials);
            // doLogin gives null for refused credentials, so Global._Token stays null and the next
            // call tries again.
            if (Global._Token == null) {
                throw new TokenException("Credenciales incorrectas");
            }
        }
        return Global._Token;
    }

    /**
     * Returns the URL of the first configuration entry named "RestServices", or null when there is
     * none.
     */
    public static String getRestUrl() {
        for (UrlConfig url : Global._Config.getUrls()) {
            if (REST_URL_NAME.equals(url.getName())) {
                return url.getUrl();
            }
        }
        return null;
    }
}
