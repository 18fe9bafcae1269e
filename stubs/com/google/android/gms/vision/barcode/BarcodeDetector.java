/*
 * Stand-in for Google Play services' BarcodeDetector (not served by any registry). On a phone
 * Play services does the detecting; here the frame's pixels go to zxing core, which decodes every
 * barcode in the image.
 */
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.Collections;

public class BarcodeDetector {

    private BarcodeDetector() {
    }

    /**
     * Always true here; Play services' detector returns false until its native detector is
     * available on the device.
     */
    public boolean isOperational() {
        return true;
    }

    /** Play services frees its native detector here; zxing holds nothing between frames. */
    public void release() {
    }

    public SparseArray<Barcode> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        SparseArray<Barcode> barcodes = new SparseArray<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader())
                    .decodeMultiple(image, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            for (int i = 0; i < results.length; i++) {
                barcodes.append(i, new Barcode(results[i].getText()));
            }
        } catch (NotFoundException e) {
            // no barcode in the image: an empty array
        }
        return barcodes;
    }

    public static class Builder {
        /**
         * The context is ignored here.
         */
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
