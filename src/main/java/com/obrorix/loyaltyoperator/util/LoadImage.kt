/*
 * Loads remote images with Glide, either into an ImageView or as a LinearLayout background, each
 * with a cross-fade. The member variant builds its URL from the base that
 * ObrorixUtil.loadUrlWithPref returns, followed by the member's image filename and a maximum width
 * of 150. Both public loaders pass through checkNull first, and each request is started from the
 * application context.
 */
package com.obrorix.loyaltyoperator.util

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.obrorix.smartLib.bean.FidelityMember
import com.obrorix.smartLib.util.ObrorixUtil
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition

object LoadImage {

    fun loadImageFM(context: Context, imageView: ImageView, fm: FidelityMember?) {
        if (ObrorixUtil.isEmpty(context)) return
        if (ObrorixUtil.isEmpty(imageView)) return
        if (ObrorixUtil.isEmpty(fm)) return

        // A load starts only when the member has a non-null image filename; otherwise the view is
        // left as it is.
        fm?.let { fidelityMember ->
            fidelityMember.image?.let {
                loadImage(
                    context,
                    imageView,
                    ObrorixUtil.loadUrlWithPref(
                        context,
                        "https://asp.vendor.example"
                    ) + "/loyaltyoperator/ImageProducer.do?filename=$it&maxwidth=150"
                )
            }
        }
    }

    fun loadImage(
        context: Context,
        imageView: ImageView,
        url: String?
    ) {
        if (checkNull(context, imageView, url)) return

        // Using the application context ties the request to the application's lifecycle rather
        // than to the calling activity's.
        context.applicationContext?.let {
            Glide.with(it)
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(imageView)
        }
    }

    fun loadImage(
        context: Context,
        ll: LinearLayout?,
        url: String?
    ) {
        if (checkNull(context, ll, url)) return

        context.applicationContext?.let {
            Glide.with(it)
                .load(url)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(object : CustomTarget<Drawable>() {
                    // Nothing happens on clear, so the background keeps the last loaded drawable.
                    override fun onLoadCleared(placeholder: Drawable?) {}
                    override fun onResourceReady(
                        resource: Drawable,
                        transition: Transition<in Drawable>?
                    ) {
                        ll?.background = resource
                    }
                })
        }
    }

    /**
     * Returns true if anything is null or empty, otherwise false
     */
    private fun checkNull(context: Context?, view: View?, url: String?): Boolean {
        // The context is checked before its applicationContext, so the second check runs only once
        // the first has passed.
        return when {
            ObrorixUtil.isEmpty(context) -> true
            ObrorixUtil.isEmpty(context?.applicationContext) -> true
            ObrorixUtil.isEmpty(view) -> true
            ObrorixUtil.isEmpty(url) -> true
            else -> false
        }
    }
}
