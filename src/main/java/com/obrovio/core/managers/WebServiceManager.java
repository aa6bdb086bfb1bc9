package com.obrovio.core.managers;

import com.obrovio.core.exceptions.TokenException;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.SoapExceptionHelper;
import com.obrovio.data.services.entities.DeviceInfo;
import com.obrovio.data.services.entities.EntityColumn;
import com.obrovio.data.services.entities.EntityData;
import com.obrovio.data.services.entities.EntityRow;
import com.obrovio.data.services.entities.EntityVersion;
import com.obrovio.data.services.token.Credentials;
import com.obrovio.data.services.token.SecurityToken;
import com.obrovio.utils.serializer.Serializer;
import com.obrovio.webservice.WebService;
import com.obrovio.webservice.objects.EnvelopeRequest;
import com.obrovio.webservice.objects.EnvelopeResponse;
import com.obrovio.webservice.objects.SoapException;

import java.io.IOException;

/**
 * The SOAP calls of the back office, on the URLServices endpoint of the configuration.
 */
public class WebServiceManager {

    public static final String NAMESPACE = "http://tempuri.org/";

    /**
     * A service contract of the endpoint.
     */
    private static class ServiceProxy extends WebService {
        ServiceProxy(String contractName) {
            // The endpoint is read from Global._Config each time a proxy is built, and a proxy is
            // built for each call.
            super(Global._Config.getURLServices(), NAMESPACE, contractName);
        }

        Serializer.SerializedNode call(EnvelopeRequest request, String methodName)
                throws SoapException, IOException, TokenException {
            EnvelopeResponse response;
            try {
                response = invoke(request, methodName);
            } catch (SoapException e) {
                // Only the InvalidToken code becomes a TokenException, which ServiceManager uses
                // to drop the cached token. Other SOAP faults are rethrown unchanged.
                if (SoapExceptionHelper.getError(e).getCode() == SoapExceptionHelper.ServiceErrorCode.InvalidToken.value) {
                    throw new TokenException(e.getMessage());
                }
                throw e;
            }
            // Every answer tells the back office version, which selects the upload call.
            String version = response.getHeader("BackOfficeVersion");
            // The version is written to preferences only when it changes, so answers with an
            // unchanged version cost no write.
            if (version != null && !version.equals(Global.BACKOFFICE_VERSION)) {
                Global.BACKOFFICE_VERSION = version;
                PreferencesManager.putStringPreference(Global._Context, "backofficeVersion", version);
            }
            // The Body holds <method>Response> with its <method>Result> as only child.
            Serializer serializer = new Serializer();
            serializer.fromXML(response.getResponse());
            return serializer.getPropertyList().get(0);
        }
    }

    /**
     * A token for the credentials, null when they are refused.
     */
    public SecurityToken doLogin(Credentials credentials) throws SoapException, IOException, TokenException {
        EnvelopeRequest request = new EnvelopeRequest(NAMESPACE, "DoLogin")
                .addParameter("login", credentials.getLogin())
                .addParameter("password", credentials.getPassword());
        String token = new ServiceProxy("ISecurityService").call(request, "DoLogin").value;
        // An empty or missing token means the credentials were refused.
        return token == null || token.isEmpty() ? null : new SecurityToken(token);
    }

    public EntityData setDataEntityLang(SecurityToken token, EntityVersion entity, long languageId)
            throws SoapException, IOException, TokenException {
        return sendEntity("SetDataEntityLang", token, entity, languageId, null);
    }

    public EntityData setDataEntityLangOp(SecurityToken token, EntityVersion entity, long languageId, String operationId)
            throws SoapException, IOException, TokenException {
        return sendEntity("SetDataEntityLangOp", token, entity, languageId, operationId);
    }

    public EntityData saveEntityData(SecurityToken token, EntityVersion entity, long languageId, String operationId)
            throws SoapException, IOException, TokenException {
        return sendEntity("SaveEntityData", token, entity, languageId, operationId);
    }

    public boolean sendDeviceInfo(SecurityToken token, DeviceInfo deviceInfo)
            throws SoapException, IOException, TokenException {
        // Numbers are inserted as string concatenation writes them; only the text fields are
        // escaped.
        String xml = "<Storage>" + deviceInfo.getStorage() + "</Storage>"
                + "<BatteryLevel>" + deviceInfo.getBatteryLevel() + "</BatteryLevel>"
                + "<AmPlusDateTime>" + EnvelopeRequest.escape(deviceInfo.getAmPlusDateTime()) + "</AmPlusDateTime>"
                + "<Imei>" + EnvelopeRequest.escape(deviceInfo.getImei()) + "</Imei>"
                + "<Data>" + EnvelopeRequest.escape(deviceInfo.getData()) + "</Data>"
                + "<UsedRAM>" + deviceInfo.getUsedRAM() + "</UsedRAM>"
                + "<Longitude>" + deviceInfo.getLongitude() + "</Longitude>"
                + "<Latitude>" + deviceInfo.getLatitude() + "</Latitude>"
                + "<Speed>" + deviceInfo.getSpeed() + "</Speed>";
        EnvelopeRequest request = new EnvelopeRequest(NAMESPACE, "SendDeviceInfo")
                .addParameter("token", getToken(token))
                .addXmlParameter("deviceInfo", xml);
        // Any value other than "true", ignoring case, gives false, and so does null.
        return Boolean.parseBoolean(new ServiceProxy("IDeviceService").call(request, "SendDeviceInfo").value);
    }

    /**
     * The server's UTC date, yyyy-MM-dd'T'HH:mm:ss.SSS'Z'.
     */
    public String getSystemUtcDate(SecurityToken token) throws SoapException, IOException, TokenException {
        EnvelopeRequest request = new EnvelopeRequest(NAMESPACE, "GetSystemUtcDate")
                .addParameter("token", getToken(token));
        return new ServiceProxy("ISystemService").call(request, "GetSystemUtcDate").value;
    }

    private EntityData sendEntity(String method, SecurityToken token, EntityVersion entity, long languageId,
                                  String operationId) throws SoapException, IOException, TokenException {
        EnvelopeRequest request = new EnvelopeRequest(NAMESPACE, method)
                .addParameter("token", getToken(token))
                .addXmlParameter("entity", getEntityXml(entity))
                .addParameter("languageId", languageId);
        // Without an operation id the parameter is left out rather than sent empty.
        if (operationId != null) {
            request.addParameter("operationId", operationId);
        }
        EntityData data = new EntityData();
        // The child list of the result node fills the EntityData.
        data.deserialize(new ServiceProxy("IEntityService").call(request, method).list);
        return data;
    }

    private static String getToken(SecurityToken token) {
        return token != null ? token.getToken() : null;
    }

    /**
     * Name, rows (XmlDataSerialized) and row states (XmlRowState) of an entity.
     */
    private static String getEntityXml(EntityVersion entity) {
        // The name is escaped both as element text and inside the attribute quotes.
        StringBuilder xml = new StringBuilder("<Name>").append(EnvelopeRequest.escape(entity.getName()))
                .append("</Name><XmlDataSerialized><Entity name=\"")
                .append(EnvelopeRequest.escape(entity.getName())).append("\">");
        // Example: one row with column Id = 5 gives <Row><Column name="Id">5</Column></Row>.
        for (EntityRow row : entity.getXmlDataSerialized().getEntity().getRows()) {
            xml.append("<Row>");
            for (EntityColumn column : row.getColumns()) {
                xml.append("<Column name=\"").append(EnvelopeRequest.escape(column.getName())).append("\">")
                        .append(EnvelopeRequest.escape(column.getValue())).append("</Column>");
            }
            xml.append("</Row>");
        }
        xml.append("</Entity></XmlDataSerialized><XmlRowState>");
        // There is one <string> element per row state, in list order.
        for (String state : entity.getXmlRowState()) {
            xml.append("<string>").append(state).append("</string>");
        }
        return xml.append("</XmlRowState>").toString();
    }
}
