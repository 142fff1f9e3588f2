package dev.dalreto.vr;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.LinearGradientPaint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The pictures of the app itself: its shape (used for the program's icon) and helpers to draw the
 * app's background pictures on screen.
 */
final class PcArtwork {
  /** The app's colours: one bright accent over a dark base. */
  static final Color ACCENT = new Color(0x3CC8FF);
  static final Color ACCENT_DARK = new Color(0x16719C);
  static final Color GREEN = new Color(0x8BE35A);
  static final Color STEEL = new Color(0xB7D3D6);
  static final Color NAVY = new Color(0x071C24);

  /** Translucent panel wash laid over the backdrops. */
  static final Color PANEL = new Color(0xDD0D2A33, true);
  static final Color INK = new Color(0xEEFAFB);
  static final Color MUTED = new Color(0x9CBCC2);
  static final Color BAD = new Color(0xFF6A5A);
  static final Color GOOD = new Color(0x8BE35A);
  /** Accent-toned chrome for the translucent frameless UI. */
  static final Color BUTTON = new Color(0x16404B);
  static final Color BUTTON_EDGE = new Color(0x3F7F8C);
  static final Color CARD_EDGE = new Color(0x553F7F8C, true);

  private PcArtwork() {}

  /**
   * Turn on the best-quality drawing available. Call this before you draw onto a screen.
   */
  static void smooth(Graphics2D g) {
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setRenderingHint(
        RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
    g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
  }

  /**
   * The app's own painted background: a night sky with a soft highlight and a scatter of soft
   * glows.
   */
  static void sky(Graphics2D g, int width, int height) {
    smooth(g);
    // A gradient whose start and end points are equal is rejected, so the end is kept at least 1
    // even when the height is 0.
    g.setPaint(
        new LinearGradientPaint(
            0,
            0,
            0,
            Math.max(1, height),
            new float[] {0f, 0.55f, 0.62f, 1f},
            new Color[] {
              new Color(0xFF0B2233, true),
              new Color(0xFF1D5A6B, true),
              new Color(0xFF0F3C4A, true),
              new Color(0xFF04141C, true)
            }));
    g.fillRect(0, 0, width, height);

    // a gentle highlight on the right
    float sx = width * 0.82f;
    float sy = height * 0.52f;
    float sr = height * 0.42f;
    // RadialGradientPaint needs a positive radius, so the highlight is skipped on very short
    // surfaces.
    if (sr > 1f) {
      g.setPaint(
          new RadialGradientPaint(
              sx,
              sy,
              sr,
              new float[] {0f, 0.35f, 1f},
              new Color[] {
                new Color(0x88FFD38A, true), new Color(0x33FF9F5A, true), new Color(0x00FF9F5A, true)
              }));
      g.fill(new Ellipse2D.Float(sx - sr, sy - sr, 2 * sr, 2 * sr));
    }

    // scattered soft glows in the lower part
    for (int i = 0; i < 18; i++) {
      // Positions come from the index, not from randomness, so the same size always repaints the
      // same scatter; max(1, width) keeps the modulo off zero.
      float x = (i * 173.3f) % Math.max(1, width);
      // Glows sit between 62% and 98% of the height; at height 500 that is y 310 to 490.
      float y = height * 0.62f + (i * 61.7f) % Math.max(1f, height * 0.36f);
      float r = 6 + (i % 5) * 5;
      Color c = (i % 3 == 0) ? new Color(0x3389E35A, true) : new Color(0x333CC8FF, true);
      g.setPaint(
          new RadialGradientPaint(x, y, r, new float[] {0f, 1f}, new Color[] {c, new Color(0, true)}));
      // Radii cycle through 6, 11, 16, 21, 26 from (i % 5), and every third glow is green.
      g.fill(new Ellipse2D.Float(x - r, y - r, 2 * r, 2 * r));
    }

    // companion wash so text has contrast
    g.setColor(new Color(0x55040E14, true));
    g.fillRect(0, 0, width, height);
  }

  /**
   * Draw the app's "orb of light" logo: a soft glowing sphere with a bright core and a green
   * ring. Scales to any square.
   */
  static void orb(Graphics2D g, float x, float y, float size) {
    smooth(g);
    float cx = x + size / 2f;
    float cy = y + size / 2f;
    // The glow radius is 0.46 of the size, leaving a margin inside the square; at size 256 that is
    // about 117.8.
    float r = size * 0.46f;

    // outer ambient glow
    g.setPaint(
        new RadialGradientPaint(
            cx,
            cy,
            r,
            new float[] {0f, 0.55f, 1f},
            new Color[] {
              new Color(0xAA3CC8FF, true), new Color(0x443CC8FF, true), new Color(0x003CC8FF, true)
            }));
    g.fill(new Ellipse2D.Float(cx - r, cy - r, 2 * r, 2 * r));

    // bright sphere
    float sr = r * 0.62f;
    // The gradient centre sits up and to the left of the sphere, so its far edge lies past the 1.3
    // radius, where the paint stays ACCENT_DARK.
    g.setPaint(
        new RadialGradientPaint(
            cx - sr * 0.3f,
            cy - sr * 0.35f,
            sr * 1.3f,
            new float[] {0f, 0.45f, 1f},
            new Color[] {new Color(0xFFE8FBFF, true), ACCENT, ACCENT_DARK}));
    g.fill(new Ellipse2D.Float(cx - sr, cy - sr, 2 * sr, 2 * sr));

    // a green ring
    g.setStroke(new BasicStroke(Math.max(1f, r * 0.09f)));
    g.setColor(GREEN);
    g.draw(new Ellipse2D.Float(cx - r * 0.86f, cy - r * 0.86f, r * 1.72f, r * 1.72f));
  }

  /** The logo drawn into a square image of the given size. */
  static BufferedImage orbImage(int size) {
    // The size must be positive, because BufferedImage rejects zero or negative dimensions.
    BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    orb(g, 0, 0, size);
    g.dispose();
    return image;
  }

  /** The app's icon in the standard sizes (from the smallest to the largest). */
  static List<BufferedImage> icons() {
    List<BufferedImage> images = new ArrayList<>();
    int[] sizes = {16, 24, 32, 48, 64, 128, 256};
    for (int size : sizes) {
      images.add(orbImage(size));
    }
    return images;
  }

  /**
   * Write the app's icon as a Windows icon file, with every size packed in as PNG.
   */
  static void writeIcon(File file) throws IOException {
    List<byte[]> pngs = new ArrayList<>();
    // These sizes drive both the directory entries and the image data below, so they must stay in
    // step with each other.
    int[] sizes = {16, 24, 32, 48, 64, 128, 256};
    for (int size : sizes) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      ImageIO.write(orbImage(size), "png", out);
      pngs.add(out.toByteArray());
    }
    // The header is 6 bytes (reserved, type, count) plus 16 bytes per directory entry; for 7 sizes
    // that is 118 bytes.
    int headerSize = 6 + 16 * sizes.length;
    int total = headerSize;
    for (byte[] data : pngs) total += data.length;
    // The icon format is little-endian throughout.
    ByteBuffer buffer = ByteBuffer.allocate(total).order(ByteOrder.LITTLE_ENDIAN);
    // The fields are reserved 0, type 1 for an icon, and the number of images.
    buffer.putShort((short) 0).putShort((short) 1).putShort((short) sizes.length);
    int offset = headerSize;
    for (int k = 0; k < sizes.length; k++) {
      // Width and height take one byte each, and 0 stands for 256.
      buffer
          .put((byte) (sizes[k] >= 256 ? 0 : sizes[k]))
          .put((byte) (sizes[k] >= 256 ? 0 : sizes[k]));
      // Next come colour count 0, reserved 0, 1 colour plane and 32 bits per pixel.
      buffer.put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 32);
      // These are the byte length of this PNG and its offset from the start of the file.
      buffer.putInt(pngs.get(k).length).putInt(offset);
      offset += pngs.get(k).length;
    }
    // The data goes in the same order as the directory entries, so the offsets computed above stay
    // correct.
    for (byte[] data : pngs) buffer.put(data);
    Files.write(file.toPath(), buffer.array());
  }

  /**
   * Draw a rounded "plate" with a fine edge, to go behind controls and text.
   */
  static void plate(Graphics2D g, int width, int height, Color fill, Color edge, float radius) {
    smooth(g);
    // RoundRectangle2D takes the arc's diameter, not its radius.
    float arc = radius * 2f;
    g.setColor(fill);
    // The half-pixel inset with a size of width - 1 puts the 1-pixel edge on pixel centres, fully
    // inside the bounds.
    g.fill(new RoundRectangle2D.Float(0.5f, 0.5f, width - 1f, height - 1f, arc, arc));
    g.setColor(edge);
    g.setStroke(new BasicStroke(1f));
    g.draw(new RoundRectangle2D.Float(0.5f, 0.5f, width - 1f, height - 1f, arc, arc));
  }
}
