/*
 * Shows a PDF as a vertical, scrolling list of pages and lets the user place a signature image on
 * it, then writes that image into a new PDF file. initWithPath or initWithFile loads the file with
 * PdfBox into pdDocument and gives a PDFRenderer to PdfViewAdapter. setSignatureImage shows the
 * overlay, and two touch listeners drag it and resize it. sign(outputFilePath, allPages) turns the
 * overlay's on-screen rectangle into PDF points, closes pdDocument, stamps the image with iText,
 * and reloads the view from the output. onFinishInflate must run before any load, because loading
 * sets the adapter on the lateinit recyclerView.
 */
package com.welnevo.trackandtrace.pdf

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
import com.welnevo.trackandtrace.R
import com.obrovio.signaturelib.pdf.PdfViewAdapter
import com.obrovio.signaturelib.pdf.PinchZoomRecyclerView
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

class PdfRendererView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private lateinit var recyclerView: RecyclerView
    private lateinit var layoutSignature: ConstraintLayout
    private lateinit var imageSignature: ImageView
    private lateinit var imageSquareBR: ImageView
    private lateinit var pageNo: TextView

    private lateinit var pdDocument: PDDocument
    private lateinit var pdfViewAdapter: PdfViewAdapter

    private var bitmap: Bitmap? = null
    /**
     * Guards closePdfRender so the lateinit pdDocument is closed only after a load has been
     * attempted.
     */
    private var pdfRendererCoreInitialised = false
    private var showDivider = true

    private var inputFilePath: String? = null
    private var divider: Drawable? = null
    /**
     * An empty placeholder until onFinishInflate swaps in the hide-counter task; the scroll
     * listener posts and removes this same instance, so removeCallbacks can cancel it.
     */
    private var runnable = Runnable {}
    /**
     * Offset between the finger's raw position and the overlay's margins at ACTION_DOWN, so a drag
     * keeps the grab point under the finger.
     */
    private var xDelta = 0
    private var yDelta = 0
    /**
     * Finger position and image size captured when a resize starts; each move is measured against
     * these.
     */
    private var downX = 0
    private var downY = 0
    private var sourceWidth = 0
    private var sourceHeight = 0
    /**
     * Long side divided by short side of the current bitmap, so it is at least 1; set in
     * setSignatureImage and reused by the resize listener.
     */
    private var imageProportion = 0f

    init {
        getAttrs(attrs, defStyleAttr)
    }

    /**
     * Reads pdDocument directly, so it throws if no document has been loaded yet.
     */
    val totalPageCount: Int
        get() = pdDocument.numberOfPages

    @Throws(IOException::class)
    fun initWithPath(path: String) {
        initWithFile(File(path))
    }

    @Throws(IOException::class)
    fun initWithFile(file: File) {
        init(file)

    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        val layoutInflater = LayoutInflater.from(context)
        // Inflated without attaching, then added, so the layout's root becomes this FrameLayout's
        // only added child.
        val view = layoutInflater.inflate(R.layout.pdf_rendererview, this, false)
        addView(view)

        pageNo = view.findViewById(R.id.pageNo)
        layoutSignature = view.findViewById(R.id.layoutSignature)
        imageSignature = view.findViewById(R.id.imageSignature)
        imageSquareBR = view.findViewById(R.id.imageSquareBR)

        // The overlay stays hidden until setSignatureImage supplies a bitmap.
        layoutSignature.visibility = View.GONE

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.VERTICAL, false)
        recyclerView.itemAnimator = DefaultItemAnimator()

        if (showDivider) {
            val decoration = DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL)
            divider?.let { decoration.setDrawable(it) }
            recyclerView.addItemDecoration(decoration)
        }

        recyclerView.addOnScrollListener(scrollListener)
        recyclerView.addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
            override fun onChildViewAttachedToWindow(view: View) {
                Log.d("ATTACHVIEW", view.height.toString())
            }

            override fun onChildViewDetachedFromWindow(view: View) {
                Log.d("DEATTACHVIEW", view.height.toString())
            }

        })

        // Hides the page counter; posted with a delay by the scroll listener.
        runnable = Runnable { pageNo.visibility = View.GONE }

        imageSignature.setOnTouchListener(moveSignatureTouchListener)
        imageSquareBR.setOnTouchListener(resizeImageTouchListener)
    }

    @Throws(IOException::class)
    private fun init(file: File) {
        // Closes any previously loaded document before replacing it, as happens when sign reloads
        // from its output.
        closePdfRender()
        inputFilePath = file.absolutePath
        pdfRendererCoreInitialised = true
        pdDocument = PDDocument.load(file)

        val pdfRenderer = PDFRenderer(pdDocument)

        pdfViewAdapter = PdfViewAdapter(pdfRenderer, totalPageCount)
        recyclerView.adapter = pdfViewAdapter
    }

    private fun getAttrs(attrs: AttributeSet?, defStyle: Int) {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.PdfRendererView, defStyle, 0)
        setTypeArray(typedArray)
    }

    private fun setTypeArray(typedArray: TypedArray) {
        // Attributes are read by their R.styleable.PdfRendererView indexes.
        showDivider = typedArray.getBoolean(R.styleable.PdfRendererView_pdfView_showDivider, true)
        divider = typedArray.getDrawable(R.styleable.PdfRendererView_pdfView_divider)

        // The TypedArray is recycled after both values are read and must not be read again.
        typedArray.recycle()
    }

    @Throws(IOException::class)
    private fun closePdfRender() {
        if (pdfRendererCoreInitialised) {
            pdDocument.close()
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        closePdfRender()
    }

    private val scrollListener = object : RecyclerView.OnScrollListener(){
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            super.onScrolled(recyclerView, dx, dy)
            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
            // The label is 1-based: if the first fully visible index is 2 of 10 pages, it shows "3
            // of 10". When no page is fully visible, for example a page taller than the viewport,
            // the first partly visible page is used.
            var position = layoutManager.findFirstCompletelyVisibleItemPosition()
            pageNo.visibility = View.VISIBLE
            // At the top of the list, a hide is scheduled 3000 ms later.
            if (position == 0) {
                pageNo.postDelayed(runnable, 3000)
            }
            if (position != RecyclerView.NO_POSITION) {
                pageNo.text = "${++position} of $totalPageCount"
            } else {
                position = layoutManager.findFirstVisibleItemPosition()
                if (position != RecyclerView.NO_POSITION) {
                    pageNo.text = "${++position} of $totalPageCount"
                }
            }
        }

        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            super.onScrollStateChanged(recyclerView, newState)
            // Idle schedules the hide after 3000 ms; dragging or settling cancels any pending
            // hide, so the counter stays up during a scroll.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                pageNo.postDelayed(runnable, 3000)
            } else {
                pageNo.removeCallbacks(runnable)
            }
        }
    }

    private val moveSignatureTouchListener = OnTouchListener { v, event ->
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        val layoutParamsSignature = layoutSignature.layoutParams as FrameLayout.LayoutParams
        // ACTION_MASK strips the pointer-index bits, so multi-touch actions still match these
        // cases.
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                xDelta = x - layoutParamsSignature.leftMargin
                yDelta = y - layoutParamsSignature.topMargin
            }
            MotionEvent.ACTION_UP -> layoutSignature.performClick()
            MotionEvent.ACTION_MOVE -> {
                val computedLeft = x - xDelta
                val computedTop = y - yDelta

                // Each axis is applied only if the overlay stays strictly inside the list, so it
                // can still slide along an edge. With a list 1000 wide and an overlay 300 wide, a
                // left of 750 gives 1050, and the left margin is left unchanged.
                if (computedLeft > 0 && computedLeft + layoutSignature.width < recyclerView.width) {
                    layoutParamsSignature.leftMargin = computedLeft
                }
                if (computedTop > 0 && computedTop + layoutSignature.height < recyclerView.height) {
                    layoutParamsSignature.topMargin = computedTop
                }
                layoutSignature.layoutParams = layoutParamsSignature
            }
        }
        invalidate()
        true
    }

    private val resizeImageTouchListener = OnTouchListener { v, event ->
        val x = event.rawX.toInt()
        val y = event.rawY.toInt()
        val layoutParamsSquare = imageSignature.layoutParams as ConstraintLayout.LayoutParams
        when (event.action and MotionEvent.ACTION_MASK) {
            MotionEvent.ACTION_DOWN -> {
                downX = x
                downY = y
                sourceWidth = imageSignature.width
                sourceHeight = imageSignature.height
            }
            MotionEvent.ACTION_UP -> imageSignature.performClick()
            MotionEvent.ACTION_MOVE -> {
                // The new size is the starting size plus the finger's travel since ACTION_DOWN.
                val width = x - downX + sourceWidth
                val height = y - downY + sourceHeight

                val newWidth: Int
                val newHeight: Int
                // The long side follows the finger and the short side is derived to keep the
                // ratio. For a 300x100 image with a ratio of 3, moving +60 in x gives 360x120. For
                // portrait images, the width is derived from the height.
                if (sourceWidth > sourceHeight) {
                    newWidth = width
                    newHeight = (width / imageProportion).toInt()
                } else {
                    newWidth = (height / imageProportion).toInt()
                    newHeight = height
                }
                // The size is applied only when both sides exceed the view's minimum width and
                // height.
                if (newWidth > imageSignature.minimumWidth && newHeight > imageSignature.minimumHeight) {
                    layoutParamsSquare.width = newWidth
                    layoutParamsSquare.height = newHeight
                    imageSignature.layoutParams = layoutParamsSquare
                }
            }
        }
        invalidate()
        true
    }

    /**
     * bitmap becomes null here, so sign cannot run again until a new image is set; its bitmap!!
     * would throw.
     */
    private fun resetImageSignature() {
        bitmap = null
        val layoutParamsSignature = layoutSignature.layoutParams as MarginLayoutParams
        layoutParamsSignature.topMargin = 0
        layoutParamsSignature.leftMargin = 0
        layoutSignature.visibility = View.GONE
        imageSignature.setImageBitmap(null)
    }

    fun setSignatureImage(image: Bitmap) {
        bitmap = image
        imageSignature.setImageBitmap(image)
        val layoutParamsSquare = imageSignature.layoutParams as ConstraintLayout.LayoutParams

        // The long side starts at a third of the list width. With a width of 900 and a 600x200
        // image, the ratio is 3 and the size is 300x100.
        val defaultSize = recyclerView.width / 3

        if (image.width > image.height) {
            imageProportion = image.width.toFloat() / image.height
            layoutParamsSquare.width = defaultSize
            layoutParamsSquare.height = (defaultSize / imageProportion).toInt()
        } else {
            imageProportion = image.height.toFloat() / image.width
            layoutParamsSquare.height = defaultSize
            layoutParamsSquare.width = (defaultSize / imageProportion).toInt()
        }
        imageSignature.layoutParams = layoutParamsSquare

        val layoutParamsSignature = layoutSignature.layoutParams as MarginLayoutParams
        layoutParamsSignature.topMargin = 0
        layoutParamsSignature.leftMargin = 0
        // Zeroed margins place the overlay at the top-left corner.
        layoutSignature.visibility = View.VISIBLE
    }

    @Throws(DocumentException::class, IOException::class)
    fun sign(outputFilePath: String, allPages: Boolean) {
        // The cast requires the layout's recyclerView to be a PinchZoomRecyclerView. offsetX and
        // scaleFactor describe its horizontal pan and zoom, and the vertical scroll offset is in
        // list pixels.
        val excessWidthPdf = (recyclerView as PinchZoomRecyclerView).offsetX
        val scaleFactor = (recyclerView as PinchZoomRecyclerView).scaleFactor
        val excessHeightPdf = recyclerView.computeVerticalScrollOffset()
        val realPageWidth = recyclerView.width
        val layoutManager = recyclerView.layoutManager as LinearLayoutManager
        val positionVisible = layoutManager.findFirstVisibleItemPosition()
        // Taken from the first attached child and used as the height of every page in the
        // conversion below.
        val realPageHeight = recyclerView.getChildAt(0).height

        // Map the on-screen signature position to PDF page coordinates (origin at the bottom left)
        val layoutRecyclerX = layoutSignature.x + imageSignature.x
        // Screen offsets are divided by the zoom and shifted by the pan and scroll, which gives
        // the position within the unzoomed list.
        val marginLeftSquareRelPdf = layoutRecyclerX / scaleFactor + excessWidthPdf
        val layoutRecyclerY = layoutSignature.y + imageSignature.y
        val marginTopSquareRelPdf = excessHeightPdf + layoutRecyclerY / scaleFactor

        // The page index is the list Y divided by the page height. With pages 1200 high and a Y of
        // 2500, the index is 2, which is the third page.
        val pageNum = Math.abs(marginTopSquareRelPdf / realPageHeight).toInt()
        val pdPage = pdDocument.pages.get(pageNum)
        val pdfPageWidth = pdPage.mediaBox.width
        val pdfPageHeight = pdPage.mediaBox.height
        // Pixels are scaled to points by page width. At 1080 px for 595 pt, 540 px becomes 297.5.
        val marginLeftSquareAbsPdf = marginLeftSquareRelPdf * pdfPageWidth / realPageWidth
        // The offset within the page, minus the image height, is subtracted from the page height,
        // which gives the distance from the image's bottom to the page bottom. Page 1200 px, 842
        // pt, offset 100, image 200 at zoom 1: (1200-100-200)*842/1200 = 631.5.
        val marginTopSquareAbsPdf = (realPageHeight - (marginTopSquareRelPdf - realPageHeight * pageNum)
                - imageSignature.height / scaleFactor) * pdfPageHeight / realPageHeight
        // Dividing by scaleFactor removes the pinch zoom from the on-screen size.
        val widthSquare = imageSignature.width * pdfPageWidth / realPageWidth / scaleFactor
        val heightSquare = imageSignature.height * pdfPageHeight / realPageHeight / scaleFactor

        // Page sizes were already read from pdDocument, which is closed before the output is
        // written; the view then loads the signed output to render and sign from.
        closePdfRender()
        // The index is converted to a 1-based page number, as iText expects.
        sign(inputFilePath!!, outputFilePath, bitmap!!, pageNum + 1, marginLeftSquareAbsPdf,
                marginTopSquareAbsPdf, widthSquare, heightSquare, allPages)
        resetImageSignature()
        // Reloading from the output shows the signed file, and the next sign reads it as input.
        init(File(outputFilePath))
    }

    @Throws(DocumentException::class, IOException::class)
    private fun sign(inputFilePath: String, outputFilePath: String, image: Bitmap, pageNum: Int,
                     marginLeftSquareAbsPdf: Float, marginTopSquareAbsPdf: Float,
                     widthSquare: Float, heightSquare: Float, allPages: Boolean) {
        val reader = PdfReader(inputFilePath)
        val outputFile = File(outputFilePath)
        // Any existing output file is deleted before the stamper opens a new stream on it.
        if (outputFile.exists()) {
            outputFile.delete()
        }
        val stamper =  PdfStamper(reader, FileOutputStream(outputFile), '\u0000', true)

        // With allPages, the same rectangle is stamped on every page, whatever that page's size,
        // and each page gets its own Image instance.
        if (allPages) {
            var currentPage = 1
            val totalPages = reader.numberOfPages
            while (currentPage <= totalPages) {
                val image = getImageFromBitmap(image)
                val stamp = makeImageStamp(image, stamper, marginLeftSquareAbsPdf, marginTopSquareAbsPdf,
                        widthSquare, heightSquare)
                stamper.addAnnotation(stamp, currentPage)
                currentPage++
            }
        } else {
            val image = getImageFromBitmap(image)
            val stamp = makeImageStamp(image, stamper, marginLeftSquareAbsPdf, marginTopSquareAbsPdf,
                    widthSquare, heightSquare)
            stamper.addAnnotation(stamp, pageNum)
        }
        // The stamper is closed first, which writes the output; the reader is closed after that.
        stamper.close()
        reader.close()
    }

    @Throws(IOException::class, BadElementException::class)
    private fun getImageFromBitmap(bm: Bitmap): Image {
        val stream = ByteArrayOutputStream()
        // PNG keeps the bitmap's transparency, and Android ignores the quality value for this
        // lossless format.
        bm.compress(Bitmap.CompressFormat.PNG, 100, stream)
        return Image.getInstance(stream.toByteArray())
    }

    @Throws(DocumentException::class)
    private fun makeImageStamp(image: Image, stamper: PdfStamper,
                               x: Float, y: Float, width: Float, height: Float): PdfAnnotation {
        // The rectangle is in PDF user space, with its origin at the page's bottom left, so y is
        // the image's lower edge.
        val rect = Rectangle(x, y, x + width, y + height)
        val stamp = PdfAnnotation.createStamp(stamper.writer, rect, "", "")
        image.setAbsolutePosition(0f, 0f)
        // The appearance is sized to the image's own dimensions, and the annotation rectangle
        // scales it to width by height.
        val appearance = PdfAppearance.createAppearance(stamper.writer, image.width, image.height)
        appearance.addImage(image)
        // The print flag keeps the stamp when the page is printed, and read-only blocks
        // interaction with it.
        stamp.setFlags(PdfAnnotation.FLAGS_PRINT or PdfAnnotation.FLAGS_READONLY)
        // PdfName.N sets the normal appearance, which viewers draw when the annotation is not
        // hovered or pressed.
        stamp.setAppearance(PdfName.N, appearance)
        return stamp
    }
}
