package de.cydalin.stammbaum.data.io.web;

import boofcv.abst.fiducial.QrCodeDetector;
import boofcv.factory.fiducial.ConfigQrCode;
import boofcv.factory.fiducial.FactoryFiducial;
import boofcv.struct.image.GrayU8;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

/**
 * Liest QR-Codes aus einem Bild mit BoofCV; zu große Bilder werden übersprungen.
 */
public final class QrCodeReader {

    /**
     * Maximale Pixelzahl; größere Bilder werden nicht analysiert.
     */
    public static final long MAX_PIXELS = 40_000_000L;

    private QrCodeReader() {
        // Utility
    }

    /**
     * Liest alle QR-Codes im Bild.
     *
     * @param image das Bild
     * @return die gelesenen Nachrichten (evtl. leer); leer, wenn das Bild das Pixellimit überschreitet
     */
    public static List<String> readQrCodes(final BufferedImage image) {
        // Multiplied as long, because width * height can overflow int for very large images.
        // Oversized images return an empty list, not an error.
        if ((long) image.getWidth() * image.getHeight() > MAX_PIXELS) {
            return List.of();
        }
        // A new detector is created on every call, so no state is shared between calls.
        final QrCodeDetector<GrayU8> detector = FactoryFiducial.qrcode(new ConfigQrCode(), GrayU8.class);
        detector.process(toGrayImage(image));
        final var result = new ArrayList<String>();
        for (final var detection : detector.getDetections()) {
            // One entry per detected code, in the detector's order. Duplicates are kept.
            result.add(detection.message);
        }
        return result;
    }

    /**
     * Überführt das Bild in das von BoofCV erwartete {@link GrayU8} (8-Bit-Graustufen).
     */
    private static GrayU8 toGrayImage(final BufferedImage image) {
        final BufferedImage gray;
        // Images that are already 8-bit grayscale are read directly, without a copy.
        if (image.getType() == BufferedImage.TYPE_BYTE_GRAY) {
            gray = image;
        } else {
            // Other image types are drawn into a grayscale image so the raster holds exactly one
            // byte per pixel, matching GrayU8.data.
            gray = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            final var g = gray.createGraphics();
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        final var boof = new GrayU8(image.getWidth(), image.getHeight());
        // Copies the pixels straight into boof.data. This relies on the raster being tightly
        // packed, one byte per pixel.
        gray.getRaster().getDataElements(0, 0, image.getWidth(), image.getHeight(), boof.data);
        return boof;
    }
}
