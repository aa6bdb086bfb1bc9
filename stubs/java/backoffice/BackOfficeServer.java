/*
 * Stand-in for the back-office server (the maker's SOAP and REST services, which cannot be had).
 * A small working server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1 only, holding its
 * state in memory. The app reaches it through its configuration XML: URLServices is the SOAP
 * endpoint (http://127.0.0.1:<port>/Service.svc) and the UrlConfig entry "RestServices" the REST
 * base URL (http://127.0.0.1:<port>/api/). main(configXml) takes the port from URLServices.
 *
 * SOAP 1.1 (namespace http://tempuri.org/, SOAPAction <namespace><contract>/<method>); every
 * response carries the header <ServerInfo><BackOfficeVersion>v</BackOfficeVersion></ServerInfo>;
 * faults are sent with HTTP 200 and a <detail><ServiceError><Code/><Message/></ServiceError>
 * (codes: 1 InvalidToken, 2 OperationAlreadyDone, 3 UnknownEntity).
 *   ISecurityService/DoLogin(login, password)            -> token, empty for wrong credentials
 *   IEntityService/SetDataEntityLang(token, entity, languageId)            -> EntityData
 *   IEntityService/SetDataEntityLangOp(token, entity, languageId, operationId) -> EntityData
 *   IEntityService/SaveEntityData(token, entity, languageId, operationId)      -> EntityData
 *     (a repeated operation id gives the OperationAlreadyDone fault holding the first response;
 *     an entity not defined with defineEntity gives an UnknownEntity fault)
 *   IDeviceService/SendDeviceInfo(token, deviceInfo)       -> true
 *   ISystemService/GetSystemUtcDate(token)                 -> yyyy-MM-dd'T'HH:mm:ss.SSS'Z' (UTC)
 * REST (JSON, header Authorization: <token>; 401 for a refused token):
 *   POST CreateJobMobile {job}                 -> {"Result": new id}
 *   POST GetTemplateAllMobile {IdOwner, IdFieldease}, POST GetTemplateTaskAllMobile {IdOwner,
 *   IdFieldease}, GET GetTemplateListTaskbyID_Template/{id}, POST
 *   GetGroupElementbyID_GroupElementTemplate {IdGroupTemplate, IdFieldEase},
 *   GET GetAttachmentsByOwnerID/{idOwner}, GET GetAttachmentByID/{id}  -> the stored JSON
 *   POST GetNewerInboxMessages {"LastId": n}   -> the inbox messages with "Id" > n, oldest first
 *     (members read by the app: Id, IdCategory, CategoryName, CategoryColor, Sender, Subject, Timestamp)
 *   POST UploadFile/{name} (raw bytes; logs, databases) -> {"Result": true}
 */
package backoffice;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

public class BackOfficeServer {

    public static final int INVALID_TOKEN = 1;
    public static final int OPERATION_ALREADY_DONE = 2;
    public static final int UNKNOWN_ENTITY = 3;

    /** An entity the server knows: its key fields (assigned when missing) and file fields. */
    public static class EntityDef {
        final String[] pkFields;
        final List<String> blobFields;
        final List<Map<String, String>> rows = new ArrayList<>();

        EntityDef(String[] pkFields, String[] blobFields) {
            this.pkFields = pkFields;
            this.blobFields = java.util.Arrays.asList(blobFields);
        }
    }

    /** A file received in a blob field. */
    public static class StoredBlob {
        public final String name;
        public final byte[] data;

        StoredBlob(String name, byte[] data) {
            this.name = name;
            this.data = data;
        }
    }

    private final HttpServer mServer;
    private final Gson mGson = new Gson();
    private String mVersion = "1.0";
    private long mNextId = 1;
    private final Map<String, String> mUsers = new HashMap<>();
    private final Map<String, String> mTokens = new HashMap<>();
    private final Map<String, EntityDef> mEntities = new HashMap<>();
    private final Map<String, StoredBlob> mBlobs = new LinkedHashMap<>();
    private final Map<String, String> mOperations = new HashMap<>();
    private final List<String> mCalls = new ArrayList<>();
    private final List<Map<String, String>> mDeviceInfos = new ArrayList<>();
    private final List<JsonObject> mJobs = new ArrayList<>();
    private final Map<String, JsonArray> mTemplates = new HashMap<>();
    private final Map<String, JsonArray> mTasks = new HashMap<>();
    private final Map<Long, JsonObject> mTemplateTaskLists = new HashMap<>();
    private final Map<String, JsonObject> mGroupElements = new HashMap<>();
    private final Map<Long, JsonArray> mAttachmentsByOwner = new HashMap<>();
    private final Map<Long, JsonObject> mAttachments = new HashMap<>();
    private final List<JsonObject> mMessages = new ArrayList<>();
    private final Map<String, byte[]> mUploads = new LinkedHashMap<>();

    /** A server on 127.0.0.1 and the given port (0: a free one). */
    public BackOfficeServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
    }

    public static void main(String[] args) throws Exception {
        Document config = parse(java.nio.file.Files.readAllBytes(new File(args[0]).toPath()));
        BackOfficeServer server = new BackOfficeServer(
                new URL(text(config.getDocumentElement(), "URLServices")).getPort());
        Element credentials = child(config.getDocumentElement(), "DefaultCredentials");
        if (credentials != null) {
            server.addUser(text(credentials, "Login"), text(credentials, "Password"));
        }
        server.start();
        System.out.println("Back office on " + server.getUrlServices() + " and " + server.getRestUrl());
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getUrlServices() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/Service.svc";
    }

    public String getRestUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/api/";
    }

    // --- State set up and read by its operator ---

    public synchronized void setBackOfficeVersion(String version) {
        mVersion = version;
    }

    public synchronized void addUser(String login, String password) {
        mUsers.put(login, password);
    }

    public synchronized void defineEntity(String name, String[] pkFields, String[] blobFields) {
        mEntities.put(name, new EntityDef(pkFields, blobFields));
    }

    public synchronized List<Map<String, String>> getRows(String entity) {
        return new ArrayList<>(mEntities.get(entity).rows);
    }

    /** The SOAP methods served, in order. */
    public synchronized List<String> getCalls() {
        return new ArrayList<>(mCalls);
    }

    public synchronized Map<String, StoredBlob> getBlobs() {
        return new LinkedHashMap<>(mBlobs);
    }

    public synchronized List<Map<String, String>> getDeviceInfos() {
        return new ArrayList<>(mDeviceInfos);
    }

    public synchronized List<JsonObject> getJobs() {
        return new ArrayList<>(mJobs);
    }

    public synchronized void putTemplates(int idOwner, long idFieldease, JsonArray templates) {
        mTemplates.put(idOwner + "/" + idFieldease, templates);
    }

    public synchronized void putTasks(int idOwner, long idFieldease, JsonArray tasks) {
        mTasks.put(idOwner + "/" + idFieldease, tasks);
    }

    public synchronized void putTemplateTaskList(long idTemplate, JsonObject list) {
        mTemplateTaskLists.put(idTemplate, list);
    }

    public synchronized void putGroupElements(long idGroupTemplate, long idFieldEase, JsonObject group) {
        mGroupElements.put(idGroupTemplate + "/" + idFieldEase, group);
    }

    /** Keeps an attachment under its owner and its id. */
    public synchronized void putAttachment(long idOwner, long id, JsonObject attachment) {
        mAttachmentsByOwner.computeIfAbsent(idOwner, k -> new JsonArray()).add(attachment);
        mAttachments.put(id, attachment);
    }

    /** Keeps an inbox message, giving it the next id (member "Id"); returns that id. */
    public synchronized long addInboxMessage(JsonObject message) {
        long id = mNextId++;
        message.addProperty("Id", id);
        mMessages.add(message);
        return id;
    }

    public synchronized Map<String, byte[]> getUploads() {
        return new LinkedHashMap<>(mUploads);
    }

    // --- HTTP ---

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        String type = "text/xml; charset=utf-8";
        String answer;
        try {
            synchronized (this) {
                if (path.startsWith("/api/")) {
                    type = "application/json; charset=utf-8";
                    if (!mTokens.containsKey(exchange.getRequestHeaders().getFirst("Authorization"))) {
                        status = 401;
                        answer = "{\"Message\":\"Invalid token\"}";
                    } else {
                        answer = rest(path.substring(5), body);
                        if (answer == null) {
                            status = 404;
                            answer = "{\"Message\":\"Not found\"}";
                        }
                    }
                } else {
                    answer = soap(exchange.getRequestHeaders().getFirst("SOAPAction"), body);
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = String.valueOf(e);
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    // --- SOAP ---

    private String soap(String action, byte[] body) throws Exception {
        String method = action.substring(action.lastIndexOf('/') + 1).replace("\"", "");
        Element call = firstElement(child(parse(body).getDocumentElement(), "Body"));
        mCalls.add(method);
        if (method.equals("DoLogin")) {
            String login = text(call, "login");
            String token = "";
            if (mUsers.containsKey(login) && mUsers.get(login).equals(text(call, "password"))) {
                token = UUID.randomUUID().toString();
                mTokens.put(token, login);
            }
            return envelope(result(method, escape(token)));
        }
        if (!mTokens.containsKey(text(call, "token"))) {
            return envelope(fault(INVALID_TOKEN, "Invalid token"));
        }
        Element entity = child(call, "entity");
        if (entity != null && !mEntities.containsKey(text(entity, "Name"))) {
            return envelope(fault(UNKNOWN_ENTITY, "Unknown entity " + text(entity, "Name")));
        }
        switch (method) {
            case "SetDataEntityLang":
                return envelope(result(method, saveEntity(entity)));
            case "SetDataEntityLangOp":
            case "SaveEntityData":
                String operationId = text(call, "operationId");
                if (mOperations.containsKey(operationId)) {
                    return envelope(fault(OPERATION_ALREADY_DONE,
                            "<EntityData>" + mOperations.get(operationId) + "</EntityData>"));
                }
                String data = saveEntity(entity);
                mOperations.put(operationId, data);
                return envelope(result(method, data));
            case "SendDeviceInfo":
                Map<String, String> record = new LinkedHashMap<>();
                for (Node n = child(call, "deviceInfo").getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        record.put(n.getNodeName(), n.getTextContent());
                    }
                }
                mDeviceInfos.add(record);
                return envelope(result(method, "true"));
            case "GetSystemUtcDate":
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return envelope(result(method, format.format(new Date())));
            default:
                return envelope("<s:Fault><faultcode>s:Client</faultcode><faultstring>Unknown action "
                        + escape(method) + "</faultstring></s:Fault>");
        }
    }

    /**
     * Stores the rows of an entity parameter: a row whose key fields match a stored row updates
     * it; otherwise it is added, empty key fields getting the next id. Blob payloads (base64 of
     * name, zero byte, bytes) are kept as files. Answers the EntityData of the stored row.
     */
    private String saveEntity(Element entity) {
        String name = text(entity, "Name");
        EntityDef def = mEntities.get(name);
        Map<String, String> stored = null;
        for (Element rowElement : children(child(child(entity, "XmlDataSerialized"), "Entity"))) {
            Map<String, String> row = new LinkedHashMap<>();
            for (Element column : children(rowElement)) {
                row.put(column.getAttribute("name"), column.getTextContent());
            }
            row.remove("$PK");
            stored = find(def, row);
            if (stored == null) {
                stored = new LinkedHashMap<>();
                for (String pk : def.pkFields) {
                    if (row.get(pk) == null || row.get(pk).isEmpty()) {
                        row.put(pk, String.valueOf(mNextId++));
                    }
                }
                def.rows.add(stored);
            }
            for (Map.Entry<String, String> column : row.entrySet()) {
                if (def.blobFields.contains(column.getKey())) {
                    byte[] payload = Base64.getDecoder().decode(column.getValue());
                    int zero = 0;
                    while (payload[zero] != 0) zero++;
                    mBlobs.put(name + "/" + pkValue(def, row) + "/" + column.getKey(),
                            new StoredBlob(new String(payload, 0, zero, StandardCharsets.UTF_8),
                                    java.util.Arrays.copyOfRange(payload, zero + 1, payload.length)));
                } else {
                    stored.put(column.getKey(), column.getValue());
                }
            }
            stored.put("$PK", pkValue(def, stored));
        }
        return entityData(name, stored);
    }

    private Map<String, String> find(EntityDef def, Map<String, String> row) {
        for (Map<String, String> stored : def.rows) {
            boolean same = true;
            for (String pk : def.pkFields) {
                same &= row.get(pk) != null && row.get(pk).equals(stored.get(pk));
            }
            if (same) {
                return stored;
            }
        }
        return null;
    }

    /** The $PK of a row: its key values joined as the app's EntityManager.getPKValue does. */
    private String pkValue(EntityDef def, Map<String, String> row) {
        StringBuilder pk = new StringBuilder();
        for (String field : def.pkFields) {
            if (pk.length() > 0) pk.append('|');
            pk.append(row.get(field));
        }
        return pk.toString();
    }

    /** The EntityData children of one row, as the app's EntityData.deserialize reads them. */
    private String entityData(String name, Map<String, String> row) {
        StringBuilder xml = new StringBuilder("<XmlDataSerialized><Entity name=\"").append(escape(name))
                .append("\"><Row>");
        for (Map.Entry<String, String> column : row.entrySet()) {
            xml.append("<Column name=\"").append(escape(column.getKey())).append("\">")
                    .append(escape(column.getValue())).append("</Column>");
        }
        return xml.append("</Row></Entity></XmlDataSerialized>").toString();
    }

    private String result(String method, String content) {
        return "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + content
                + "</" + method + "Result></" + method + "Response>";
    }

    private String fault(int code, String message) {
        return "<s:Fault><faultcode>s:Client</faultcode><faultstring>" + escape(message)
                + "</faultstring><detail><ServiceError><Code>" + code + "</Code><Message>" + escape(message)
                + "</Message></ServiceError></detail></s:Fault>";
    }

    private String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header><ServerInfo>"
                + "<BackOfficeVersion>" + escape(mVersion) + "</BackOfficeVersion></ServerInfo></s:Header>"
                + "<s:Body>" + body + "</s:Body></s:Envelope>";
    }

    // --- REST ---

    private String rest(String operation, byte[] body) {
        String[] parts = operation.split("/", 2);
        JsonObject request = parts[0].startsWith("Get") && body.length > 0
                ? mGson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class) : null;
        JsonElement answer;
        switch (parts[0]) {
            case "CreateJobMobile":
                JsonObject job = mGson.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                long id = mNextId++;
                job.addProperty("Id", id);
                mJobs.add(job);
                return "{\"Result\":" + id + "}";
            case "GetTemplateAllMobile":
                answer = mTemplates.get(request.get("IdOwner").getAsInt() + "/" + request.get("IdFieldease").getAsLong());
                return mGson.toJson(answer != null ? answer : new JsonArray());
            case "GetTemplateTaskAllMobile":
                answer = mTasks.get(request.get("IdOwner").getAsInt() + "/" + request.get("IdFieldease").getAsLong());
                return mGson.toJson(answer != null ? answer : new JsonArray());
            case "GetTemplateListTaskbyID_Template":
                answer = mTemplateTaskLists.get(Long.parseLong(parts[1]));
                break;
            case "GetGroupElementbyID_GroupElementTemplate":
                answer = mGroupElements.get(request.get("IdGroupTemplate").getAsLong() + "/"
                        + request.get("IdFieldEase").getAsLong());
                break;
            case "GetAttachmentsByOwnerID":
                answer = mAttachmentsByOwner.get(Long.parseLong(parts[1]));
                return mGson.toJson(answer != null ? answer : new JsonArray());
            case "GetAttachmentByID":
                answer = mAttachments.get(Long.parseLong(parts[1]));
                break;
            case "GetNewerInboxMessages":
                JsonArray messages = new JsonArray();
                for (JsonObject message : mMessages) {
                    if (message.get("Id").getAsLong() > request.get("LastId").getAsLong()) {
                        messages.add(message);
                    }
                }
                return mGson.toJson(messages);
            case "UploadFile":
                mUploads.put(parts[1], body);
                return "{\"Result\":true}";
            default:
                return null;
        }
        return answer != null ? mGson.toJson(answer) : null;
    }

    // --- XML helpers ---

    private static Document parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        return name.substring(name.indexOf(':') + 1);
    }

    private static List<Element> children(Element parent) {
        List<Element> list = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) list.add((Element) n);
        }
        return list;
    }

    private static Element firstElement(Element parent) {
        return children(parent).get(0);
    }

    private static Element child(Element parent, String name) {
        for (Element e : children(parent)) {
            if (localName(e).equals(name)) return e;
        }
        return null;
    }

    private static String text(Element parent, String name) {
        Element e = child(parent, name);
        return e == null ? null : e.getTextContent();
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
