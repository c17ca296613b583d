/*
 * Stand-in for the camera looking at a charger's QR label: it draws the text as a QR code (ZXing's
 * encoder) into one NV21 preview frame of the camera's preview size and hands it to the preview
 * callback through Robolectric's camera shadow.
 */
package ru.solrilia.chargerutility.stubs;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

public final class StubCamera {
    private StubCamera() {}

    public static void show(Camera camera, String label) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        int side = Math.min(size.width, size.height) * 3 / 4;
        BitMatrix code;
        try {
            code = new QRCodeWriter().encode(label, BarcodeFormat.QR_CODE, side, side);
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xC8);
        int left = (size.width - side) / 2, top = (size.height - side) / 2;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (code.get(x, y)) frame[(top + y) * size.width + left + x] = 0x10;
            }
        }
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        ((ShadowCamera) Shadow.extract(camera)).invokePreviewCallback(frame);
    }
}
