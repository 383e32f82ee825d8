/*
 * Binds AnimeItems into rows built in code and downloads each cover through the adapter's own
 * OkHttp client. Binding clears the old image, tags the ImageView with the item's cover path and
 * queues a request. The answer is decoded on OkHttp's thread and posted to the view. The view
 * shows it only if the tag still matches, so late answers for recycled rows are dropped.
 * updateData swaps in the whole list and redraws every row.
 */
package com.example.aoedm.MyAdapter

import android.content.Context
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.example.aoedm.DataClass.AnimeItem
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

// A row per item: its title, and its cover fetched from imgUrl + cover.
class AnimeRecyclerAdapter(
    private val context: Context,
    private var items: List<AnimeItem>,
    private val imgUrl: String
) : RecyclerView.Adapter<AnimeRecyclerAdapter.ViewHolder>() {

    private val client = OkHttpClient()

    class ViewHolder(row: LinearLayout) : RecyclerView.ViewHolder(row) {
        val cover = ImageView(row.context)
        val title = TextView(row.context)

        init {
            // The cover is 72 dp wide at a 3:4 ratio. For example, density 2 gives 144 by 192
            // pixels.
            val width = (72 * row.resources.displayMetrics.density).toInt()
            row.addView(cover, width, width * 4 / 3)
            row.addView(title)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ViewHolder(LinearLayout(context))

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.title
        holder.cover.setImageDrawable(null)
        // A recycled row shows only its own item's cover.
        holder.cover.tag = item.cover
        val request = Request.Builder().url(imgUrl + item.cover).build()
        client.newCall(request).enqueue(object : Callback {
            // A failed download leaves the cover blank.
            override fun onFailure(call: Call, e: IOException) {}

            override fun onResponse(call: Call, response: Response) {
                // decodeStream returns null for an unreadable image, and setting that null bitmap
                // leaves the cover blank.
                val bitmap = response.use { BitmapFactory.decodeStream(it.body?.byteStream()) }
                holder.cover.post {
                    if (holder.cover.tag == item.cover) holder.cover.setImageBitmap(bitmap)
                }
            }
        })
    }

    fun updateData(list: List<AnimeItem>) {
        items = list
        notifyDataSetChanged()
    }
}
