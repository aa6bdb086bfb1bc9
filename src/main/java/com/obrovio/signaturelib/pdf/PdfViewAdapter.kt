package com.obrovio.signaturelib.pdf

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.obrovio.signaturelib.R
import com.tom_roush.pdfbox.rendering.PDFRenderer

/**
 * One item per PDF page: the page is rendered to a bitmap and shown at the list width, so pages of
 * equal size get items of equal height.
 */
class PdfViewAdapter(private val renderer: PDFRenderer, private val pageCount: Int) :
    RecyclerView.Adapter<PdfViewAdapter.PageViewHolder>() {

    class PageViewHolder(val imageView: ImageView) : RecyclerView.ViewHolder(imageView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_pdf_page, parent, false)
        return PageViewHolder(view as ImageView)
    }

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        holder.imageView.setImageBitmap(renderer.renderImage(position, RENDER_SCALE))
    }

    override fun getItemCount(): Int = pageCount

    companion object {
        /** 144 dpi; the ImageView scales the bitmap to the list width. */
        private const val RENDER_SCALE = 2f
    }
}
