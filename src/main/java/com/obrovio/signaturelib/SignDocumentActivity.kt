/*
 * Shows a PDF, lets the user draw a signature in PainterActivity, places it on the page and writes
 * the signed document to an output path. Intent extras drive the flow: input and output paths, an
 * optional signature size, a preset position or explicit x/y, all_pages and multiple. The sign
 * button creates a temporary image file and launches the painter. onActivityResult loads that
 * image into pdfView, sizes and positions it, and reveals the save item. Saving calls
 * pdfView.sign, deletes the temporary image and reloads the view from the output; isReadyToSign
 * and isSigned track which step the user is at.
 */
package com.obrovio.signaturelib

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.obrovio.gui.painter.PainterActivity
import com.obrovio.signaturelib.pdf.PdfRendererView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader

import java.io.File
import java.io.IOException

import org.apache.commons.io.FileUtils

class SignDocumentActivity : AppCompatActivity() {

    /**
     * Preset position codes for the "position" extra, matched in getXPositionByType and
     * getYPositionByType; the extra defaults to TOP_LEFT.
     */
    val BOTTOM_LEFT = 0
    val BOTTOM_CENTER = 1
    val BOTTOM_RIGHT = 2
    val TOP_LEFT = 3
    val TOP_CENTER = 4
    val TOP_RIGHT = 5
    val CENTER_LEFT = 6
    val CENTER = 7
    val CENTER_RIGHT = 8

    companion object {
        const val REQUEST_ID_SIGNATURE_PAINTER = 100
    }

    private var inputFilePath: String? = null
    private var outputFilePath: String? = null
    /**
     * Set by createSignature, then read by onActivityResult and saveDocument; it stays null until
     * the sign button is first pressed.
     */
    private var tmpSignatureImgPath: String? = null

    private var position = 0
    private var xPos = 0
    private var yPos = 0
    private var allPages = false
    private var isMultiple = false
    private var isSigned = false
    /**
     * True from the moment a drawn signature is placed until it is saved; it decides whether Up
     * asks to discard and whether the sign button warns in multiple mode.
     */
    private var isReadyToSign = false
    private var signatureWidth = 0f
    private var signatureHeight = 0f

    private lateinit var pdfView: PdfRendererView
    private var progressDialog: ProgressDialog? = null
    /**
     * Assigned in onCreateOptionsMenu; onActivityResult and saveDocument both touch it, so the
     * menu must exist before a painter result is handled.
     */
    private lateinit var saveMenuItem: MenuItem

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_pdf)

        setTitle(R.string.sign_title)
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)

        PDFBoxResourceLoader.init(this)

        val extras = intent.extras
        inputFilePath = intent.getStringExtra("input_filepath")
        // Throws when the intent carries no extras; a missing input path likewise throws at
        // displayPdf below.
        extras!!
        outputFilePath = extras.getString("output_filepath")
        signatureWidth = extras.getFloat("signature_width", 0F)
        signatureHeight = extras.getFloat("signature_height", 0F)
        position = extras.getInt("position", TOP_LEFT)
        allPages = extras.getBoolean("all_pages", false)
        isMultiple = extras.getBoolean("multiple", false)
        xPos = extras.getInt("x", 0)
        yPos = extras.getInt("y", 0)

        pdfView = findViewById(R.id.pdfView)

        val signButton = findViewById<FloatingActionButton>(R.id.sign_button)
        signButton.setOnClickListener {
            onSignButtonClick(it)
        }

        displayPdf(inputFilePath!!)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.sign_pdf_menu, menu)
        saveMenuItem = menu.findItem(R.id.saveButton)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Success returns RESULT_OK and closes; saveDocument rethrows failures, so they land
            // here as a toast and the screen stays open.
            R.id.saveButton -> try {
                saveDocument()
                setResult(RESULT_OK)
                finish()
            } catch (e: Exception) {
                Toast.makeText(this, R.string.sign_error, Toast.LENGTH_SHORT).show()
            }

            // Up asks for confirmation only while a placed signature is unsaved; otherwise it
            // closes at once.
            android.R.id.home -> if (isReadyToSign) {
                showDiscardDialog()
            } else {
                finish()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQUEST_ID_SIGNATURE_PAINTER -> if (resultCode == RESULT_OK) {
                // The painter was handed this same path as ImagePath, so the drawn signature is
                // read back from it.
                val signatureBitmap = BitmapFactory.decodeFile(tmpSignatureImgPath)

                pdfView.setSignatureImage(signatureBitmap)
                // Size is applied only when both extras are positive; otherwise pdfView keeps its
                // own signature size.
                if (signatureWidth > 0 && signatureHeight > 0) {
                    pdfView.setSignatureSize(signatureWidth.toInt(), signatureHeight.toInt())
                }

                // Explicit coordinates win when either one is positive. For example, x=0, y=50
                // uses them, while x=0, y=0 falls back to the preset position. Size is set first,
                // so the presets use the final signature size.
                if (xPos > 0 || yPos > 0) {
                    pdfView.setSignaturePosition(getXPosition(xPos), getYPosition(yPos))
                } else {
                    pdfView.setSignaturePosition(getXPositionByType(position), getYPositionByType(position))
                }

                saveMenuItem.isVisible = true
                isReadyToSign = true
            } else {
                val tmpSignatureImgFile = File(tmpSignatureImgPath!!)
                if (tmpSignatureImgFile.exists()) {
                    tmpSignatureImgFile.delete()
                }
            }
        }
    }

    private fun displayPdf(filePath: String) {
        val file = File(filePath)
        pdfView.initWithFile(file)
    }

    private fun onSignButtonClick(v: View) {
        // In multiple mode, with a placed but unsaved signature, the user is asked first;
        // otherwise the painter opens directly.
        if (isReadyToSign && isMultiple) {
            showMultipleSignWarningDialog()
        } else {
            createSignature()
        }
    }

    private fun createSignature() {
        try {
            // The file is created in the cache dir with an empty suffix, so it has no extension;
            // an IOException here only shows a toast and the painter is not launched.
            tmpSignatureImgPath = File.createTempFile("signature", "", cacheDir).path
            callPainter(tmpSignatureImgPath!!)
        } catch (e: IOException) {
            Toast.makeText(
                this@SignDocumentActivity,
                "Se ha producido un error, inténtelo de nuevo",
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun callPainter(imagePath: String) {
        val startPainter = Intent(this@SignDocumentActivity, PainterActivity::class.java)
        startPainter.putExtra("ImagePath", imagePath)
        startPainter.putExtra("Signature", true)
        startPainter.putExtra("signatureTitle", getString(R.string.signature_title))
        startPainter.putExtra("strokeWidth", 20F)
        startPainter.putExtra("compressFormat", 1)
        startActivityForResult(startPainter, REQUEST_ID_SIGNATURE_PAINTER)
    }

    private fun saveDocument() {
        try {
            showProgressDialog(this@SignDocumentActivity, "Firma de documento", "Guardando firma")
            if (isSigned && isMultiple) {
            }
            signDocument(outputFilePath!!)

            // deleteQuietly ignores a missing file or a failed delete, so cleanup never aborts the
            // save.
            FileUtils.deleteQuietly(File(tmpSignatureImgPath!!))

            // Cargar el pdf con la firma
            displayPdf(outputFilePath!!)
            // The view now shows the output file, so a further signature in multiple mode is
            // placed on the already-signed document.
            isSigned = true
            isReadyToSign = false
            saveMenuItem.isVisible = true
        } catch (e: Exception) {
            // Rethrown so the caller shows the error toast and skips finishing or signing again;
            // the finally still dismisses the progress dialog.
            throw e
        } finally {
            // Runs on success and on failure, so the non-cancelable dialog never stays on screen.
            dismissProgressDialog()
        }
    }

    private fun signDocument(outputFilePath: String) {
        pdfView.sign(outputFilePath, allPages)
    }

    /**
     * Scales x from document units to page units: x=100, pageWidth=1080, documentWidth=540 gives
     * 200.
     */
    private fun getXPosition(x: Int): Int {
        val pageWidth = pdfView.pageWidth
        val documentWidth = pdfView.documentWidth
        return (x * pageWidth / documentWidth).toInt()
    }

    /**
     * Scales y the same way and flips it, measuring from the page top: y=100, pageHeight=1000,
     * documentHeight=500 gives 1000-200=800.
     */
    private fun getYPosition(y: Int): Int {
        val pageHeight = pdfView.pageHeight
        val documentHeight = pdfView.documentHeight
        return pageHeight - (y * pageHeight / documentHeight).toInt()
    }

    /**
     * Left is 0, centre is pageWidth/2 - signatureWidth/2, and right is pageWidth -
     * signatureWidth. With page 1000 and signature 200, these give 0, 400 and 800; unknown codes
     * give 0.
     */
    private fun getXPositionByType(type: Int): Int {
        val pageWidth = pdfView.pageWidth
        val signatureWidth = pdfView.signatureWidth
        return when (type) {
            BOTTOM_LEFT, TOP_LEFT, CENTER_LEFT -> 0
            BOTTOM_CENTER, TOP_CENTER, CENTER -> pageWidth / 2 - signatureWidth / 2
            BOTTOM_RIGHT, TOP_RIGHT, CENTER_RIGHT -> pageWidth - signatureWidth
            else -> 0
        }
    }

    /**
     * The origin is the page top, so TOP_* gives 0 and BOTTOM_* gives pageHeight -
     * signatureHeight; unknown codes give 0.
     */
    private fun getYPositionByType(type: Int): Int {
        val pageHeight = pdfView.pageHeight
        val signatureHeight = pdfView.signatureHeight
        return when (type) {
            TOP_LEFT, TOP_CENTER, TOP_RIGHT -> 0
            CENTER_LEFT, CENTER, CENTER_RIGHT -> pageHeight / 2 - signatureHeight / 2
            BOTTOM_LEFT, BOTTOM_CENTER, BOTTOM_RIGHT -> pageHeight - signatureHeight
            else -> 0
        }
    }

    /**
     * OK saves the current signature and then opens the painter again; if saving throws, the new
     * signature is skipped and a toast is shown. Discard opens the painter without saving.
     */
    private fun showMultipleSignWarningDialog() {
        AlertDialog.Builder(this@SignDocumentActivity)
            .setTitle("Firmar de nuevo")
            .setMessage("¿Guardar la firma y volver a firma?")
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, which ->
                try {
                    saveDocument()
                    createSignature()
                } catch (e: Exception) {
                    Toast.makeText(this@SignDocumentActivity, R.string.sign_error, Toast.LENGTH_SHORT).show()
                }
            }
            .setNeutralButton(
                R.string.discard
            ) { dialog, which -> createSignature() }
            .setNegativeButton(
                R.string.cancel
            ) { dialog, which -> dialog.dismiss() }
            .show()
    }

    private fun showDiscardDialog() {
        AlertDialog.Builder(this@SignDocumentActivity)
            .setTitle("Descartar cambios")
            .setMessage("¿Desea salir sin guardar la firma?")
            .setPositiveButton(
                android.R.string.ok
            ) { dialog, which -> finish() }
            .setNegativeButton(
                android.R.string.cancel
            ) { dialog, which -> dialog.dismiss() }
            .show()
    }

    /**
     * Kept in progressDialog so dismissProgressDialog can close it; it is non-cancelable, so the
     * user cannot back out mid-save.
     */
    private fun showProgressDialog(context: Context, title: String, message: String) {
        val dialog = ProgressDialog(context)
        progressDialog = dialog
        dialog.setCancelable(false)
        dialog.setTitle(title)
        dialog.setMessage(message)
        dialog.show()
    }

    private fun dismissProgressDialog() {
        // Acts only when a dialog is held and then clears the field, so a second dismiss does
        // nothing.
        progressDialog?.run {
            dismiss()
            progressDialog = null
        }
    }
}
