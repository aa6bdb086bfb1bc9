/*
 * Implements three Cordova actions for PDF files: filling a form template, concatenating several
 * PDFs, and handing one PDF to an external print activity. execute parses the JavaScript arguments
 * and turns each location into a real file path through getPath. Filling and merging write a new
 * file named by getOutputPath in the temporary directory and return that path as JSON. fillPDF
 * writes text, check-box and image values with iText, then flattens the form; mergePDFs copies
 * every page of each source in order. Source files are only read and never changed.
 */
package com.welnevo.trackandtrace.plugin;

import android.content.Intent;
import android.util.Log;

import com.welnevo.trackandtrace.plugin.pdf.PDFCheckField;
import com.welnevo.trackandtrace.plugin.pdf.PDFFields;
import com.welnevo.trackandtrace.plugin.pdf.PDFImageField;
import com.welnevo.trackandtrace.plugin.pdf.PDFTextField;
import com.obrovio.core.globals.Global;
import com.obrovio.core.globals.Path;
import com.obrovio.core.managers.AMPLogManager;
import com.obrovio.core.plugins.BasePlugin;
import com.obrovio.core.util.FilesUtil;
import com.obrovio.utils.serializer.JsonHelper;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Image;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfCopy;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;

public class PGPDFPlugin extends BasePlugin {
    /**
     * Returns true for the three handled actions, even when arguments are too few, and false for
     * any other action. It also returns false when a handled action throws, after the error has
     * already gone to the callback.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        this.callbackContext = callbackContext;
        Log.d("Plugin", action);
        try
        {

            if (action.equals("FillPDF"))
            {
                // FillPDF needs three arguments: location kind, file path and the JSON field
                // description.
                if (args.length() > 2) {
                    String appId = args.getString(0);
                    String path = args.getString(1);
                    String strJson = args.getString(2);

                    // A one-element array serves as an out-parameter, so getPath can hand back an
                    // error message while its return value stays the path or null.
                    String[] msgerr = new String[1];
                    String pathc = getPath(appId, path, msgerr);
                    if (pathc != null) {
                        String pathout = getOutputPath();
                        PDFFields pdfFields = JsonHelper.fromJson(strJson, PDFFields.class);
                        // Output always goes to a new file, so repeated fills of one template
                        // never affect each other.
                        fillPDF(pathc, pathout, pdfFields);

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("path", pathout);
                        callbackContext.success(this.getJsonObject(map));
                    } else {
                        callbackContext.error(msgerr[0]);
                    }
                }
                else
                    this.sendInsuficientParams();

                return true;
            } else if (action.equals("MergePDF"))
            {
                // MergePDF needs the location kind and a JSON array of paths, all resolved with
                // the same kind.
                if (args.length() > 1) {
                    String appId = args.getString(0);
                    String json = args.getString(1);
                    String[] files = JsonHelper.fromJson(json, String[].class);

                    String[] msgerr = new String[1];
                    // Paths are replaced in place by their resolved form; the first one that
                    // cannot be found stops the action before any output is written, and its entry
                    // is added to the message.
                    for (int i = 0; i < files.length; i++) {
                        String path = getPath(appId, files[i], msgerr);
                        if (path == null) {
                            callbackContext.error(msgerr[0] + " : " + files[i]);
                            return true;
                        }
                        files[i] = path;
                    }

                    String pathout = getOutputPath();
                    mergePDFs(files, pathout);

                    Map<String, String> map = new HashMap<String, String>();
                    map.put("path", pathout);
                    callbackContext.success(this.getJsonObject(map));
                } else {
                    this.sendInsuficientParams();
                }
                return true;

            } else if (action.equals("PrintPDF")) {
                if (args.length() > 1) {
                    String appId = args.getString(0);
                    String path = args.getString(1);
                    String[] msgerr = new String[1];
                    String pathc = getPath(appId, path, msgerr);

                    if (pathc != null) {
                        File file = new File(pathc);
                        // The document reaches the print activity as a content URI from FilesUtil
                        // rather than a raw path, and the read-permission flag lets the receiving
                        // app open it.
                        Intent intent = new Intent("org.androidprinting.intent.action.PRINT");
                        intent.setDataAndType(FilesUtil.getUriForFile(getActivity(), file), "application/pdf");
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        getActivity().startActivity(intent);

                        Map<String, String> map = new HashMap<String, String>();
                        map.put("path", "OK");
                        // Success is reported as soon as the activity starts, so "OK" says nothing
                        // about whether printing finished.
                        callbackContext.success(this.getJsonObject(map));
                    } else {
                        callbackContext.error(msgerr[0]);
                    }
                } else {
                    this.sendInsuficientParams();
                }
                return true;
            }

        }
        catch (Exception e)
        {
            // The exception message goes to the caller, the stack trace to the app log, and any
            // progress dialog is dismissed.
            callbackContext.error(e.getMessage());
            AMPLogManager.error(Global.getStackTraceLog(action, e));
            e.printStackTrace();
            this.dismissProgressDialog();
        }

        return false;
    }



    /**
     * "APPDIR" and "CLIENTDIR" prefix the path with the application or client directory; any other
     * kind uses the path as given. Returns null and sets msgerr[0] when no file exists at the
     * result.
     */
    private String getPath(String appId, String path, String[] msgerr)
    {
        if (msgerr == null) msgerr = new String[1];

        String  pathc = null;
        if (appId.equals("APPDIR")) {
            pathc = Path.getApplicationDir(Global._App.getIdApplication().getValue().toString()) + path;
        }
        else if (appId.equals("CLIENTDIR")) {
            pathc = Global.getClientDir() + path;
        }
        else {
            pathc = path.startsWith("file://") ? path.replaceFirst("file://", "") : path;
        }

        if (FilesUtil.exists(pathc))
        {
            return pathc;
        }
        else
        {
            msgerr[0] = "No se puede encontrar el archivo en la ubicación indicada.";
        }

        return  null;
    }

    /**
     * Creates the temporary directory when it is absent, and gives each output a random UUID name
     * so concurrent calls do not collide.
     */
    private String getOutputPath()
    {
        if (!FilesUtil.exists(Path.getTemporaryDir())) {
            FilesUtil.createDirectory(Path.getTemporaryDir(), true);
        }
        String s = UUID.randomUUID().toString();

        return Path.getTemporaryDir() + s + ".pdf";
    }

    /**
     * The stamper writes to output while reading input; fields are set first, images stamped next,
     * and flattening applied at close.
     */
    private void fillPDF(String input, String output, PDFFields pdfFields) throws IOException, DocumentException {
        PdfReader reader = new com.itextpdf.text.pdf.PdfReader(input);
        PdfStamper stamp = new PdfStamper(reader, new FileOutputStream(output));

        PDFTextField[] textfield = pdfFields.getTextfield();
        PDFCheckField[] checkfield = pdfFields.getCheckfield();
        PDFImageField[] imagefield = pdfFields.getImagefield();

        AcroFields form = stamp.getAcroFields();
        if (textfield != null && textfield.length > 0)
        {
            for (int i = 0; i < textfield.length; i++)
            {
                String id = textfield[i].getId();
                // Text ids absent from the form are skipped; a present field is set and then
                // marked read-only.
                if (form.getFieldItem(id) != null) {
                    form.setField(id, textfield[i].getValue());
                    form.setFieldProperty(textfield[i].getId(), "setfflags", PdfFormField.FF_READ_ONLY, null);
                }
            }
        }

        if (checkfield != null && checkfield.length > 0)
        {
            for (int i = 0; i < checkfield.length; i++)
            {
                // Unchecked boxes keep their current value. A checked one gets the first state
                // other than Off: states ["Off","Yes"] give "Yes", and ["On","Off"] give "On".
                if (checkfield[i].isChecked())
                {
                    String[] as = form.getAppearanceStates(checkfield[i].getId());
                    if (as != null && as.length > 0) {
                        // Para marcado se elige el primer estado de apariencia distinto de Off
                        form.setField(checkfield[i].getId(), "Off".equals(as[0]) && as.length > 1 ? as[1] : as[0]);
                    }
                }
                // Every listed check id is marked read-only, whether or not it was checked.
                form.setFieldProperty(checkfield[i].getId(), "setfflags", PdfFormField.FF_READ_ONLY, null);
            }
        }

        if (imagefield != null && imagefield.length > 0) {
            for (int i = 0; i < imagefield.length; i++) {
                // rect holds x and y of the lower-left corner, then the maximum width and height.
                // Images smaller than the box keep their size.
                float ratioWidth = 1;
                float ratioHeight = 1;

                Image img = Image.getInstance(imagefield[i].getPath());
                img.setAbsolutePosition(imagefield[i].getRect()[0], imagefield[i].getRect()[1]);

                float toWidth = imagefield[i].getRect()[2];
                float toHeight = imagefield[i].getRect()[3];
                if (img.getWidth() > toWidth)
                     ratioWidth = toWidth / img.getWidth();
                if (img.getHeight() > toHeight)
                     ratioHeight = toHeight / img.getHeight();

                // The smaller ratio keeps the aspect ratio. Example: a 400x200 image in a 200x150
                // box gives ratios 0.5 and 0.75, so 50% is used and the image becomes 200x100.
                if (ratioWidth != 1 || ratioHeight != 1) {
                    if (ratioWidth < ratioHeight) {
                        img.scalePercent(ratioWidth * 100);
                    } else
                        img.scalePercent(ratioHeight * 100);
                }

                // Images go onto the content layer above the page, so they cover the form
                // underneath.
                stamp.getOverContent(imagefield[i].getPage()).addImage(img);

            }
        }

        // Flatten form fields
        stamp.setFormFlattening(true);

        // The stamper must close before the reader, since closing it writes the output using the
        // reader's data.
        stamp.close();
        reader.close();
    }


    /**
     * Output pages follow the order of sources and, within each source, page order. With an empty
     * or null array no document is created and nothing is written.
     */
    private void mergePDFs(String[] sources, String output) throws DocumentException, IOException {
        Document document = null;
        if (sources != null && sources.length > 0) {
            document = new Document();
            PdfCopy copy = new PdfCopy(document, new FileOutputStream(output));
            document.open();

            PdfReader reader = null;
            for (int i = 0; i < sources.length; i++) {
                reader = new PdfReader(sources[i]);
                int n = reader.getNumberOfPages();
                // iText pages are numbered from 1, so the pre-increment requests pages 1 to n.
                for (int page = 0; page < n; ) {
                    copy.addPage(copy.getImportedPage(reader, ++page));
                }
                // Releasing the reader from the copy before closing it frees what was imported, so
                // memory does not build up over many sources.
                copy.freeReader(reader);
                reader.close();
            }
            document.close();
        }
    }

}
