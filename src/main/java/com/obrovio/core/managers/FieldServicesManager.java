/*
 * Downloads field-service templates, tasks, element groups and attachments through ServiceManager
 * and writes them with the DatabaseManager held by Global. Each public method is one
 * download-then-insert pass whose exceptions reach the caller. Syncing all attachments of an owner
 * first removes the local rows and files of attachments missing from the server list. Fetching one
 * attachment writes its bytes to a per-owner folder before inserting a row that keeps the path and
 * drops the bytes.
 */
package com.obrovio.core.managers;

import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.data.services.fieldservices.Attachment;
import com.obrovio.data.services.fieldservices.ElementContract;
import com.obrovio.data.services.fieldservices.TaskMobileContract;
import com.obrovio.data.services.fieldservices.TemplateGroupElementContract;
import com.obrovio.data.services.fieldservices.TemplateMobileContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class FieldServicesManager {

    public static void downloadAndInsertTemplates(int corrective, long idWorkOrder) throws Exception
    {
        ArrayList<TemplateMobileContract> tmpContracts = ServiceManager.getTemplateAllMobile(corrective, idWorkOrder);
        DatabaseManager dbm = Global.getDatabaseManager();
        // With a null or empty download nothing is inserted.
        if(tmpContracts != null && tmpContracts.size() > 0)
        {
            for(TemplateMobileContract tmpContract : tmpContracts)
            {
                // Each template gets a group record whose id comes from the work order and
                // template pair, holding one element built from the work order id.
                long idGroupElements = dbm.getGroupId(idWorkOrder, tmpContract.getId());
                TemplateGroupElementContract tmpGroupElements = new TemplateGroupElementContract();
                tmpGroupElements.setId(idGroupElements);
                tmpGroupElements.setIdTemplate(tmpContract.getId());
                tmpGroupElements.setDescription("");
                tmpGroupElements.setElements(new ArrayList<>());
                tmpGroupElements.getElements().add(new ElementContract(idWorkOrder, ""));
                dbm.insertGroupElements(tmpGroupElements);
                // Set before insertTemplates so the stored rows carry the corrective flag.
                tmpContract.setCorrective(corrective);
            }
            dbm.insertTemplates(tmpContracts);
        }
    }

    public static void downloadAndInsertTasks(int corrective, long idTemplate) throws Exception
    {
        ArrayList<TaskMobileContract> tmpContracts = ServiceManager.getTemplateTaskAllMobile(corrective, idTemplate);

        // The check only guards the loop; both inserts below still run when the download is null
        // or empty.
        if(tmpContracts != null && tmpContracts.size() > 0)
        {
            for(TaskMobileContract tmpContract : tmpContracts)
            {
                tmpContract.setIdTemplate(idTemplate);
                tmpContract.setCorrective(corrective);
            }
        }

        DatabaseManager dbm = Global.getDatabaseManager();
        dbm.insertTasks(tmpContracts);
        dbm.insertTemplateTask(idTemplate, tmpContracts);
    }

    public static void downloadAndInsertElements(long idTemplate, long idWorkOrder) throws Exception
    {
        TemplateGroupElementContract tmpContract = ServiceManager.getGroupElementTemplate(idWorkOrder, idTemplate);
        DatabaseManager dbm = Global.getDatabaseManager();
        dbm.insertGroupElements(tmpContract);
        dbm.insertElements(tmpContract.getElements());
    }

    public static void downloadAndInsertAttachments(long idOwner) throws Exception
    {
        ArrayList<Attachment> tmpAttachments = ServiceManager.getAttachmentByOwnerID(idOwner);
        // Each attachment is tied to the requested owner before comparison and insertion.
        for (Attachment attachment : tmpAttachments) {
            attachment.setIdOwner(idOwner);
        }
        // Stale local attachments are removed before the new list is inserted.
        deleteMissingAttachments(idOwner, tmpAttachments);
        DatabaseManager dbm = Global.getDatabaseManager();
        dbm.insertAttachments(tmpAttachments);
    }

    public static void downloadAndInsertAttachment(long idAttachment, long idOwner) throws Exception {
        Attachment foto = ServiceManager.getAttachmentByID(idAttachment);
        foto.setIdOwner(idOwner);
        // Runs before the insert so the stored row has the file path and no byte content.
        saveAttachment(foto);
        DatabaseManager dbm = Global.getDatabaseManager();
        ArrayList<Attachment> newAttachment = new ArrayList<>(Arrays.asList(foto));
        dbm.insertAttachments(newAttachment);
    }

    private static void saveAttachment(Attachment recoveredAttachment) throws IOException {
        // With no attachment or no bytes nothing is written and the path stays unchanged.
        if (recoveredAttachment == null ||recoveredAttachment.getFile() == null)
            return;

        String folder = Path.getBlobsFieldServicesDir(Global._App.getIdApplication().getValue().toString());
        String folderId = String.format("%s/%s", folder, String.valueOf(recoveredAttachment.getIdOwner()));
        if (!FilesUtil.exists(folderId)) {
            FilesUtil.createDirectory(folderId, false, true);
        }
        // Layout is <blobs dir>/<owner id>/<name>; owner 42 with "a.jpg" gives ".../42/a.jpg".
        String path = String.format("%s/%s", folderId, recoveredAttachment.getName());

        try (FileOutputStream outputStream = new FileOutputStream(path)) {
            outputStream.write(recoveredAttachment.getFile());
            // Path is set and bytes cleared only after a successful write; on IOException the
            // attachment keeps its bytes and the error is rethrown.
            recoveredAttachment.setPath(path);
            recoveredAttachment.setFile(null);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    private static void deleteMissingAttachments(long idOwner, ArrayList <Attachment> downloadedAttachments) {
        DatabaseManager databaseManager = Global.getDatabaseManager();
        ArrayList <Attachment> currentAttachments = databaseManager.getAttachmentsByOwnerId(idOwner);

        // If either list is null or empty nothing is deleted, so an empty server response does not
        // wipe local attachments.
        if(downloadedAttachments != null && downloadedAttachments.size() > 0 && currentAttachments != null && currentAttachments.size() > 0) {
            for(Attachment currAttachment : currentAttachments) {
                boolean toDelete = true;
                for (Attachment downloadedAttachment : downloadedAttachments) {
                    if (currAttachment.getId() == downloadedAttachment.getId()) {
                        toDelete = false;
                        break;
                    }
                }
                // A local attachment whose id appears in no downloaded attachment loses both its
                // row and its file.
                if(toDelete) {
                    databaseManager.deleteAttachmentById(currAttachment.getId());
                    deleteAttachmentFile(currAttachment.getPath());
                }
            }
        }
    }

    private static void deleteAttachmentFile(String fullPath) {
        if (FilesUtil.exists(fullPath)){
            File file = new File(fullPath);
            String parentPath = file.getParent();

            // After deleting the file, the per-owner folder is removed once it is empty; a path
            // that does not exist is ignored.
            FilesUtil.deleteFile(fullPath);
            if(parentPath != null){
                File parentDir = new File(parentPath);
                if(parentDir.list().length == 0){
                    FilesUtil.deleteDirectory(parentPath);
                }
            }
        }
    }
}
