/*
 * A FrameLayout that loads a PDF with PdfBox, shows its pages in a vertical RecyclerView through
 * PdfViewAdapter, and lays a signature bitmap over them that the user can drag and resize. sign
 * maps that overlay from screen pixels to page coordinates in the PDF and writes a copy with the
 * bitmap added through iText as a printable stamp annotation. onFinishInflate must run before
 * initWithPath or initWithFile because it creates the views that init fills, and setSignatureImage
 * must run before sign. The touch handlers share the gesture fields between DOWN and MOVE events.
 */
package com.obrovio.signaturelib.pdf

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrovio.signaturelib.R
import com.itextpdf.text.BadElementException
import com.itextpdf.text.DocumentException
import com.itextpdf.text.Image
import com.itextpdf.text.Rectangle
import com.itextpdf.text.pdf.PdfAnnotation
import com.itextpdf.text.pdf.PdfAppearance
import com.itextpdf.text.pdf.PdfName
import com.itextpdf.text.pdf.PdfReader
import com.itextpdf.text.pdf.PdfStamper
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.abs

/**
 * Styled attributes are read in the constructor, before onFinishInflate uses them to set up the
 * divider.
 */
class PdfRendererView : FrameLayout {

    /**
     * Label showing "n of total" while scrolling; runnable hides it again after a delay.
     */
    private lateinit var pageNo: TextView;

    private lateinit var recyclerView: RecyclerView

    private lateinit var layoutSignature: ConstraintLayout
    private lateinit var imageSignature: ImageView
    /**
     * Touch handle whose drags resize imageSignature while keeping its aspect ratio.
     */
    private lateinit var imageSquareBR: ImageView

    /**
     * Reads pdDocument, so it throws until a document has been loaded through init.
     */
    val totalPageCount: Int
        get() = pdDocument.numberOfPages

    val signatureWidth: Int
        get() = imageSignature.layoutParams.width

    val signatureHeight: Int
        get() = imageSignature.layoutParams.height

    val pageWidth: Int
        get() = recyclerView.width

    /**
     * Height of the first partially visible page view; the !! throws if no page is laid out yet.
     */
    val pageHeight: Int
        get() {
            val index = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
            return (recyclerView.layoutManager as LinearLayoutManager).findViewByPosition(index)!!.height
        }

    /**
     * Taken from the first page only, so it does not reflect pages of other sizes.
     */
    val documentWidth: Float
        get() = pdDocument.getPage(0).mediaBox.width

    val documentHeight: Float
        get() = pdDocument.getPage(0).mediaBox.height

    private lateinit var pdDocument: PDDocument
    private lateinit var pdfViewAdapter: PdfViewAdapter

    /**
     * Kept so that iText can reopen the same file in sign after PdfBox has closed it.
     */
    private var inputFilePath: String? = null
    /**
     * Set once a document has loaded, so closePdfRender never touches the lateinit pdDocument
     * before it is assigned.
     */
    private var pdfRendererCoreInitialised = false
    /**
     * The bitmap handed to iText in sign; null until setSignatureImage and again after
     * resetImageSignature.
     */
    private var bitmap: Bitmap? = null

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : super(context, attrs, defStyleAttr) {
        getAttrs(attrs, defStyleAttr)
    }

    fun initWithPath(path: String) {
        initWithFile(File(path))
    }

    /**
     * Both public entry points end in init and need onFinishInflate to have created recyclerView.
     */
    fun initWithFile(file: File) {
        init(file)
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // Inflated without attaching and then added by hand, so rootView becomes the single child
        // of this view.
        val rootView = LayoutInflater.from(context).inflate(R.layout.pdf_rendererview, this, false)
        this.addView(rootView)

        pageNo = rootView.findViewById(R.id.pageNo)
        layoutSignature = rootView.findViewById(R.id.layoutSignature)
        imageSignature = rootView.findViewById(R.id.imageSignature)
        imageSquareBR = rootView.findViewById(R.id.imageSquareBR)
        // The overlay stays hidden until setSignatureImage shows it.
        layoutSignature.visibility = View.GONE

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.itemAnimator = DefaultItemAnimator()

        // With showDivider on and no divider drawable set, the decoration keeps the platform's
        // default divider.
        if (showDivider) {
            val dividerDecoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
            divider?.let {
                dividerDecoration.setDrawable(it)
            }
            recyclerView.addItemDecoration(dividerDecoration)
        }

        recyclerView.addOnScrollListener(scrollListener)
        // This listener only logs heights as pages attach and detach.
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener{
            override fun onChildViewDetachedFromWindow(view: View) {
                Log.d("DEATTACHVIEW", "${view.height}")
            }

            override fun onChildViewAttachedToWindow(view: View) {
                Log.d("ATTACHVIEW", "${view.height}")
            }
        })

        // Replaces the empty default runnable; the scroll listener posts and cancels this same
        // instance.
        runnable = Runnable {
            pageNo.visibility = View.GONE
        }

        imageSignature.setOnTouchListener(onMoveSignatureTouchListener)
        imageSquareBR.setOnTouchListener(onResizeImageTouchListener)
    }

    /**
     * Closes any earlier document first, then loads the file and gives the adapter a renderer and
     * the page count.
     */
    private fun init(file: File) {
        closePdfRender()
        inputFilePath = file.absolutePath
        pdfRendererCoreInitialised = true
        pdDocument = PDDocument.load(file)
        val pdfRenderer = PDFRenderer(pdDocument)
        pdfViewAdapter = PdfViewAdapter(pdfRenderer, totalPageCount)
        recyclerView.adapter = pdfViewAdapter
    }

    /**
     * Gesture state shared between events: xDelta and yDelta are the offsets from the pointer to
     * the overlay margins, and downX, downY, sourceWidth and sourceHeight are captured on DOWN for
     * resizing.
     */
    private var xDelta = 0
    private var yDelta = 0
    /**
     * Ratio of the longer to the shorter image side, so it is always at least 1; set in
     * setSignatureImage.
     */
    private var imageProportion = 0f
    private var downX = 0
    private var downY = 0
    private var sourceWidth = 0
    private var sourceHeight = 0

    /**
     * Raw screen coordinates are used because the dragged view moves under the finger. Example:
     * DOWN at raw x 300 with leftMargin 100 gives xDelta 200, and a MOVE to 350 gives a new margin
     * of 150.
     */
    private fun onMoveSignatureTouch(view: View, event: MotionEvent): Boolean {
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        val layoutParams = layoutSignature.layoutParams as FrameLayout.LayoutParams

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                xDelta = x - layoutParams.leftMargin
                yDelta = y - layoutParams.topMargin
            }

            MotionEvent.ACTION_UP -> {
                layoutSignature.performClick()
            }

            MotionEvent.ACTION_MOVE -> {
                val newLeftMargin = x - xDelta
                val newTopMargin = y - yDelta
                // Each axis is updated only if the new margin is positive and the box stays inside
                // the list; otherwise that axis keeps its old margin rather than snapping to the
                // edge.
                if (newLeftMargin > 0) {
                    if (newLeftMargin + layoutSignature.width < recyclerView.width) {
                        layoutParams.leftMargin = newLeftMargin
                    }
                }
                if (newTopMargin > 0) {
                    if (newTopMargin + layoutSignature.height < recyclerView.height) {
                        layoutParams.topMargin = newTopMargin
                    }
                }

                layoutSignature.layoutParams = layoutParams
            }
        }

        invalidate()
        // Returning true consumes DOWN, so the MOVE and UP events of the gesture keep arriving
        // here.
        return true
    }

    /**
     * Resizes from the drag distance measured since DOWN against the size captured then, so the
     * delta does not pile up across MOVE events.
     */
    private fun onResizeImageTouch(view: View, event: MotionEvent): Boolean {
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        val layoutParams = imageSignature.layoutParams as ConstraintLayout.LayoutParams

        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y

                sourceWidth = imageSignature.width
                sourceHeight = imageSignature.height
            }

            MotionEvent.ACTION_UP -> {
                imageSignature.performClick()
            }

            MotionEvent.ACTION_MOVE -> {
                val dX = x - downX
                val dY = y - downY

                val newSourceWidth: Int
                val newSourceHeight: Int
                // The longer side follows the drag and the shorter side is derived from it.
                // Example: 200x100 with ratio 2 and dX 40 gives 240x120; a 100x200 image uses dY
                // instead, so 200 plus 40 gives 240x120.
                if (sourceWidth > sourceHeight) {
                    newSourceWidth = sourceWidth + dX
                    newSourceHeight = (newSourceWidth / imageProportion).toInt()
                } else {
                    newSourceHeight = sourceHeight + dY
                    newSourceWidth = (newSourceHeight / imageProportion).toInt()
                }

                // Sizes at or below the view's minimum width or height are ignored, so the overlay
                // never shrinks past them.
                if (newSourceWidth > imageSignature.minimumWidth && newSourceHeight > imageSignature.minimumHeight) {
                    layoutParams.width = newSourceWidth
                    layoutParams.height = newSourceHeight
                    imageSignature.layoutParams = layoutParams
                }
            }
        }

        invalidate()
        return true
    }

    /**
     * A no-op placeholder so the field is never null before onFinishInflate replaces it.
     */
    private var runnable: Runnable = Runnable {  }

    private val scrollListener: RecyclerView.OnScrollListener = object : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            // Prefers the first fully visible page and falls back to the first partly visible one,
            // for example when a single page is taller than the list.
            val index = (recyclerView.layoutManager as LinearLayoutManager).findFirstCompletelyVisibleItemPosition()
            pageNo.visibility = View.VISIBLE
            // At the top of the list the label is also hidden after 3 seconds, unless a new
            // scroll cancels it.
            if (index == 0) {
                pageNo.postDelayed(runnable, 3000L)
            }
            if (index != RecyclerView.NO_POSITION) {
                pageNo.text = "${index + 1} of $totalPageCount"
            } else {
                val indexVisible = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                if (indexVisible != RecyclerView.NO_POSITION) {
                    pageNo.text = "${indexVisible + 1} of $totalPageCount"
                }

            }
        }

        // Once scrolling stops, the label is hidden after 3 seconds; any other state cancels the
        // pending hide so the label stays up while the list moves.
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                pageNo.postDelayed(runnable, 3000L)
            } else {
                pageNo.removeCallbacks(runnable)
            }
        }
    }

    /**
     * Both wrappers are fields so that onFinishInflate can attach them to the signature views.
     */
    private val onMoveSignatureTouchListener = OnTouchListener { view, event ->
        onMoveSignatureTouch(view, event)
    }

    private val onResizeImageTouchListener = OnTouchListener { view, event ->
        onResizeImageTouch(view, event)
    }

    private var showDivider = true
    private var divider: Drawable? = null

    private fun getAttrs(attrs: AttributeSet?, defStyle: Int) {
        // Reads the PdfRendererView styleable with defStyle as the default style attribute and no
        // default style resource.
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PdfRendererView, defStyle, 0)
        setTypeArray(typedArray)
    }

    private fun setTypeArray(typedArray: TypedArray) {
        showDivider = typedArray.getBoolean(R.styleable.PdfRendererView_pdfView_showDivider, true)
        divider = typedArray.getDrawable(R.styleable.PdfRendererView_pdfView_divider)
        // The TypedArray is recycled at once, so it must not be read after this.
        typedArray.recycle()
    }

    /**
     * Used before loading a new file, before sign hands the file to iText, and on detach.
     */
    private fun closePdfRender() {
        if (pdfRendererCoreInitialised) {
            pdDocument.close()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        closePdfRender()
    }

    /**
     * Called after sign to drop the bitmap, move the overlay back to the top-left and hide it.
     */
    private fun resetImageSignature() {
        bitmap = null
        val layoutParams = layoutSignature.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.topMargin = 0
        layoutParams.leftMargin = 0
        layoutSignature.visibility = View.GONE
        imageSignature.setImageBitmap(null)
    }

    /**
     * The longer side is set to a third of the list width. Example: width 900 gives maxSize 300,
     * and a 600x200 image (ratio 3) becomes 300x100. It needs recyclerView to be laid out; at
     * width 0 the image gets size 0.
     */
    fun setSignatureImage(image: Bitmap) {
        bitmap = image
        imageSignature.setImageBitmap(image)

        val layoutParams = imageSignature.layoutParams as ConstraintLayout.LayoutParams
        val maxSize = recyclerView.width / 3

        if (image.width > image.height) {
            imageProportion = image.width.toFloat() / image.height.toFloat()
            layoutParams.width = maxSize
            layoutParams.height = (maxSize / imageProportion).toInt()
        } else {
            imageProportion = image.height.toFloat() / image.width.toFloat()
            layoutParams.height = maxSize
            layoutParams.width = (maxSize / imageProportion).toInt()
        }
        imageSignature.layoutParams = layoutParams

        // A new image always starts at the top-left of the view.
        val layoutMargin = layoutSignature.layoutParams as ViewGroup.MarginLayoutParams
        layoutMargin.topMargin = 0
        layoutMargin.leftMargin = 0
        layoutSignature.visibility = View.VISIBLE
    }

    /**
     * Sets the overlay's left and top margins in pixels.
     */
    fun setSignaturePosition(x: Int, y: Int) {
        val layoutParams = layoutSignature.layoutParams as ViewGroup.MarginLayoutParams
        layoutParams.leftMargin = x
        layoutParams.topMargin = y
    }

    /**
     * Sets the image size in pixels, which sign reads back when it scales to page units.
     */
    fun setSignatureSize(w: Int, h: Int) {
        val layoutParams = imageSignature.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.width = w
        layoutParams.height = h
    }

    /**
     * Converts the overlay from screen pixels to PDF units on one page, then writes the stamped
     * copy to outputFilePath. It needs a loaded file and a signature bitmap, since both are read
     * with !!.
     */
    fun sign(outputFilePath: String, allPages: Boolean) {
        val scrollOffsetX = (recyclerView as PinchZoomRecyclerView).offsetX
        val scaleFactor = (recyclerView as PinchZoomRecyclerView).scaleFactor
        val scrollOffsetY = recyclerView.computeVerticalScrollOffset()
        val pageWidth = recyclerView.width
        val firstVisibleIndex = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
        val pageHeight = (recyclerView.layoutManager as LinearLayoutManager).findViewByPosition(firstVisibleIndex)!!.height

        // The image's position within this view is the overlay's position plus the image's offset
        // inside the overlay.
        val signatureX = layoutSignature.x + imageSignature.x
        val signatureY = layoutSignature.y + imageSignature.y

        // Dividing by scaleFactor removes the zoom, and adding the scroll offsets gives a position
        // within the unzoomed list content.
        val signatureXScaled = (signatureX / scaleFactor) + scrollOffsetX
        val signatureYScaled = scrollOffsetY + (signatureY / scaleFactor)

        // Page under the signature, assuming all pages share the visible page's height
        val pageIndex = abs((signatureYScaled / pageHeight)).toInt()
        // Example: with pageHeight 1000 and signatureYScaled 2350, pageIndex is 2 and the
        // signature sits 350 pixels down the third page.
        val signatureYScaledPage = signatureYScaled - ((pageHeight) * pageIndex)
        val signatureYScaledPageAndScaledHeight = signatureYScaledPage + imageSignature.height / scaleFactor

        val page = pdDocument.pages.get(pageIndex)
        val documentWidth = page.mediaBox.width
        val documentHeight = page.mediaBox.height

        // PDF coordinates start at the bottom left corner
        val imageSignatureX = (signatureXScaled * documentWidth) / pageWidth
        // The signature's lower edge, measured from the bottom, gives the y of the stamp
        // rectangle's lower-left corner.
        val imageSignatureY = ((pageHeight - signatureYScaledPageAndScaledHeight) * documentHeight) / pageHeight
        val imageSignatureWidth = (imageSignature.width * documentWidth) / pageWidth
        val imageSignatureHeight = (imageSignature.height * documentHeight) / pageHeight

        // The PdfBox document is closed before iText reads the same file.
        closePdfRender()
        // iText numbers pages from 1, hence pageIndex + 1; the size is also divided by the zoom
        // factor.
        sign(inputFilePath!!, outputFilePath, bitmap!!, pageIndex + 1, imageSignatureX, imageSignatureY, imageSignatureWidth / scaleFactor, imageSignatureHeight / scaleFactor, allPages)
        resetImageSignature()
    }

    private fun sign(inputFilePath: String, outputFilePath: String, image: Bitmap, pageNum: Int, x: Float, y: Float, w: Float, h: Float, allPages: Boolean) {
        // Read the existing document
        val reader = PdfReader(inputFilePath)
        // Create the signature-file
        val outputFile = File(outputFilePath)
        // Any existing file at the output path is removed before the stamper writes it anew.
        if (outputFile.exists()) {
            outputFile.delete()
        }
        // The final true opens the stamper in append mode, so the original content is kept and the
        // annotations are added as an incremental update.
        val stamper = PdfStamper(reader, FileOutputStream(outputFile), '\u0000', true)

        if (allPages) {                                                // if allPages
            // With allPages the same rectangle is used on every page, whatever each page's size,
            // and the bitmap is converted again for each one.
            for (i in 1..reader.numberOfPages) {                       // for each page
                // Create the signature-annotation
                val imageStamp = makeImageStamp(
                        getImageFromBitmap(image),    // Load as iText-image
                        stamper,                  // Stamper
                        x, y, w, h)                      // Location and size
                stamper.addAnnotation(imageStamp, i)                    // Add the annotation
            }
        } else {                                                        // pageNum provided
            // Create the signature-annotation
            val imageStamp = makeImageStamp(
                    getImageFromBitmap(image),        // Load as iText-image
                    stamper,                      // Stamper
                    x, y, w, h)                         // Location and size
            // Without allPages only the page under the signature receives the stamp.
            stamper.addAnnotation(imageStamp, pageNum)                  // Add the annotation
        }

        // Close the signature-file
        stamper.close()
        // Close the original pdf file
        reader.close()
    }

    /**
     * Converts android bitmap to itext image
     */
    @Throws(IOException::class, BadElementException::class)
    private fun getImageFromBitmap(bm: Bitmap): Image {
        // PNG encoding keeps the bitmap's transparency; the quality value has no effect for this
        // lossless format.
        val stream = ByteArrayOutputStream()
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream)       // compress pixels to a png byte stream
        val byteArray = stream.toByteArray()                      // Get the result as a byte array
        return Image.getInstance(byteArray)                       // Convert it to an iText object
    }

    /**
     * Generates an annotation from an image
     */
    @Throws(DocumentException::class)
    private fun makeImageStamp(image: Image, stamper: PdfStamper, x: Float, y: Float, w: Float, h: Float): PdfAnnotation {
        // Get the rect area used in annotation constructor
        val rect = Rectangle(x, y, x + w, y + h)        // bottom left corner, top right corner

        // Create the annotation with rect area
        val annotation = PdfAnnotation.createStamp(
                stamper.writer, // Writer
                rect,           // Location/size
                "",             // Contents
                "",             // Stamp name
        )
        // The image fills an appearance box of its own pixel size, and viewers map that box onto
        // rect, so the stamp is scaled to w by h.
        image.setAbsolutePosition(0f, 0f)               // Where to place the image within the PdfAppearance
        // (relative to its lower left corner)
        val templateOfImage = PdfAppearance.createAppearance( // Create template for image
                stamper.writer,
                image.width, image.height)
        templateOfImage.addImage(image)                       // Put the image in the newly created template
        // The stamp prints with the page and cannot be edited in viewers that honour the read-only
        // flag.
        annotation.setFlags(PdfAnnotation.FLAGS_PRINT or PdfAnnotation.FLAGS_READONLY)          // Be printable and read-only
        // Only the normal appearance is set, so the same image shows in every state.
        annotation.setAppearance(PdfName.N,             // Say it is for NormalState...
                templateOfImage                // ...and add the template-image (see above)
        )
        return annotation                               // Return the annotation

    }
}
