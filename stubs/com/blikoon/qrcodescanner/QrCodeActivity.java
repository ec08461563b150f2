package com.blikoon.qrcodescanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * Stand-in for the QR scanner library's QrCodeActivity (not served by Maven Central; the phone camera is a
 * device): it decodes a QR code from an image with zxing instead of from the camera preview.
 * How the image is handed to it: initView() takes the Uri in the starting Intent's data (content: or file:);
 * without one it asks the system for an image (ACTION_GET_CONTENT, image/*) and decodes the one chosen.
 * A decoded code finishes the activity with RESULT_OK and the text in the extra
 * "com.blikoon.qrcodescanner.got_qr_scan_result"; an image without a readable code leaves the screen open.
 */
public class QrCodeActivity extends Activity {
    private static final String GOT_QR_SCAN_RESULT = "com.blikoon.qrcodescanner.got_qr_scan_result";
    private static final int REQUEST_PICK_IMAGE = 0x0b1;
    private static final int MAX_SIDE = 1600;

    protected void initView() {
        Uri image = getIntent().getData();
        if (image != null) {
            decode(image);
        } else {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
            startActivityForResult(pick, REQUEST_PICK_IMAGE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            decode(data.getData());
        }
    }

    private void decode(Uri uri) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            options.inJustDecodeBounds = false;
            options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / MAX_SIDE);
            Bitmap bitmap;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            if (bitmap == null) {
                throw new IOException("not an image: " + uri);
            }
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
            BinaryBitmap binary = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            String text = new QRCodeReader().decode(binary, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            setResult(RESULT_OK, new Intent().putExtra(GOT_QR_SCAN_RESULT, text));
            finish();
        } catch (IOException | ReaderException e) {
            Log.w("QrCodeActivity", "no QR code read from " + uri, e);
        }
    }
}
