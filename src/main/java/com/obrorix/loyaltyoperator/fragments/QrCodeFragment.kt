/*
 * Builds a QR code for a URL and shows it in a dialog. The URL is a base returned by
 * loadUrlWithPref plus a file name taken from the group's SYS/CGU_WS parameter. QRCodeWriter
 * encodes it as a 512x512 bit matrix, which is copied pixel by pixel into a bitmap shown in the
 * ImageView.
 */
package com.obrorix.loyaltyoperator.fragments

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment

import com.obrorix.loyaltyoperator.R
import com.obrorix.loyaltyoperator.controller.CompParamController
import com.obrorix.loyaltyoperator.util.LoUtil
import com.obrorix.smartLib.util.ObrorixUtil
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter

class QrCodeFragment : DialogFragment() {

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
  ): View? {
    return LayoutInflater.from(this.requireContext()).inflate(R.layout.fragment_qr_code, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    try {
        val cguWsParam = CompParamController.getParamValue( requireContext(), LoUtil.getConnectedGroupId(requireContext()), "SYS", "CGU_WS")
        // Takes the text between the first and second colon of the parameter and removes every
        // ']'. For example, "x:name]" gives "name" and "a:b:c" gives "b". A value without a colon
        // throws IndexOutOfBoundsException, which the catch below handles.
        val url = ObrorixUtil.loadUrlWithPref(requireContext(), "https://asp.vendor.example/loyaltyoperator/ImageProducer.do?filename=") + cguWsParam.split(":")[1].replace("]","")

        val codeWriter = QRCodeWriter()
        val bitMatrix = codeWriter.encode(url, BarcodeFormat.QR_CODE, 512, 512)
        val width = bitMatrix.width
        val height = bitMatrix.height
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        // Set modules become black and all others white, so the two colours of RGB_565 are enough.
        for (x in 0 until width) {
            for (y in 0 until height) {
                bmp.setPixel(x, y, if (bitMatrix[x, y]) Color.BLACK else Color.WHITE)
            }
        }
        requireView().findViewById<ImageView>(R.id.qr_code_imageView).setImageBitmap(bmp)

    }  catch (e: Exception) {
        // On any failure the ImageView keeps no QR code and only the stack trace is printed.
        e.printStackTrace()
    }

  }
}
