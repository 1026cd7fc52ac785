/*
 * Stand-in for com.abhi.barcode.frag.libv2.BarcodeFragment (BarcodeFragLibV2), written from this
 * project's callers. The camera is a device and is not driven here: its frames enter through
 * decodeFrame (a preview frame, luminance plane first, as NV21) or decode (a Bitmap).
 */
package com.abhi.barcode.frag.libv2;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scanner fragment: decodes the frames it is given with zxing, limited to the formats of
 * setDecodeFor (all formats zxing knows if never set), and hands each decoded code to the
 * handler of setScanResultHandler on the main thread.
 */
public class BarcodeFragment extends Fragment {

    private final MultiFormatReader reader = new MultiFormatReader();
    private final Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private IScanResultHandler scanResultHandler;

    public void setScanResultHandler(IScanResultHandler handler) {
        this.scanResultHandler = handler;
    }

    public void setDecodeFor(Collection<BarcodeFormat> formats) {
        hints.put(DecodeHintType.POSSIBLE_FORMATS, new ArrayList<>(formats));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Where the camera preview would show.
        FrameLayout preview = new FrameLayout(inflater.getContext());
        preview.setBackgroundColor(Color.BLACK);
        return preview;
    }

    /**
     * Decodes a camera preview frame (width x height luminance bytes first, as in NV21).
     *
     * @return the result handed to the handler, or null when the frame holds no readable code
     */
    public ScanResult decodeFrame(byte[] data, int width, int height) {
        return decode(new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false));
    }

    /**
     * Decodes a picture.
     *
     * @return the result handed to the handler, or null when the picture holds no readable code
     */
    public ScanResult decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return decode(new RGBLuminanceSource(width, height, pixels));
    }

    private synchronized ScanResult decode(LuminanceSource source) {
        Result raw;
        try {
            raw = reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints);
        } catch (NotFoundException e) {
            return null;
        } finally {
            reader.reset();
        }
        final ScanResult result = new ScanResult(raw);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            scanResultHandler.scanResult(result);
        } else {
            mainHandler.post(() -> scanResultHandler.scanResult(result));
        }
        return result;
    }
}
