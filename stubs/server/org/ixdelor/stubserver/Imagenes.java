package org.ixdelor.stubserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * Small JPEG images drawn on the fly (headless): the Facebook stand-in account's picture, the
 * YouTube thumbnails and the catalogue's emoji files.
 */
class Imagenes {

    static {
        System.setProperty("java.awt.headless", "true");
    }

    /** A square or rectangle of a colour taken from the seed, with a lighter disc in the middle. */
    static byte[] jpeg(int ancho, int alto, long semilla, String texto) {
        try {
            BufferedImage img = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            float tono = (Math.abs(semilla * 0x9E3779B1L) % 360) / 360f;
            g.setColor(Color.getHSBColor(tono, 0.45f, 0.85f));
            g.fillRect(0, 0, ancho, alto);
            // A lighter disc whose size depends on the text, so that different images differ
            // (no fonts: a headless JVM may have none).
            int d = Math.min(ancho, alto) * (40 + (texto != null ? texto.length() * 7 % 40 : 0)) / 100;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.getHSBColor(tono, 0.25f, 1f));
            g.fillOval((ancho - d) / 2, (alto - d) / 2, d, d);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "jpg", out);
            return out.toByteArray();
        } catch (Exception ex) {
            throw new IllegalStateException("No se pudo generar la imagen", ex);
        }
    }
}
