/*
 * Builds the Swing pieces the PC screens are made of. Two layout managers sit at the centre:
 * Column stacks children at full width, and Row divides width by weight. Both decide a child's
 * width before asking its height, through Column.heightFor, so wrapped JTextArea text reports its
 * true height. Page, Card and the column and row factories all use these managers, and Page passes
 * the scroll viewport's width down so a whole screen reflows on resize. The other factories and
 * classes style text, fields, buttons, bars and scroll bars, several of them drawing shapes
 * through PcArtwork.plate with PcArtwork colours.
 */
package dev.dalreto.vr;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.Scrollable;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.plaf.basic.BasicScrollBarUI;
import javax.swing.text.AbstractDocument;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.DocumentFilter;

/** Swing building blocks for the PC screens. The containers size themselves from their children: text is
 * word-wrapped to container width, cards grow to fit, and a page scrolls instead of clipping. */
final class PcWidgets {
    private PcWidgets() {}

    /** The UI font family. */
    static final String FAMILY = "Segoe UI";
    static Font font(float size, boolean bold) {
        // The Font constructor takes only a whole point size, so the font is built at size 1 and
        // deriveFont then applies the float size, which keeps fractional sizes such as 15.5.
        return new Font(FAMILY, bold ? Font.BOLD : Font.PLAIN, 1).deriveFont(size);
    }

    /** Stacks visible children top to bottom; every child is forced to the container width and gets its preferred
     * height for that width. */
    static final class Column implements LayoutManager {
        /**
         * Pixels between consecutive visible children; no gap is added before the first child or
         * after the last.
         */
        private final int gap;
        Column(int gap) {
            this.gap = gap;
        }

        /** The height one child wants at the given content width. Word-wrapped text only knows its height once it
         * has a width, so it is given the width first and then measured. */
        static int heightFor(Component component, int width) {
            if (component instanceof JTextArea) {
                // A wrapping text area only wraps once it has a width, so it is given the width
                // with a height large enough never to clip; its preferred height then counts the
                // wrapped lines.
                component.setSize(width, Short.MAX_VALUE);
                return component.getPreferredSize().height;
            }
            // Nested Column or Row containers are measured recursively at the same width, so text
            // deep inside a card or row still wraps to the real width; any other container falls
            // back to its own preferred height.
            if (component instanceof Container) {
                LayoutManager layout = ((Container) component).getLayout();
                if (layout instanceof Column) {
                    return ((Column) layout).height((Container) component, width);
                }
                if (layout instanceof Row) {
                    return ((Row) layout).height((Container) component, width);
                }
            }
            return component.getPreferredSize().height;
        }

        /**
         * Sums the insets, each visible child's height at the inner width, and one gap between
         * each pair of visible children. Example: insets of 16 top and bottom, gap 3, children of
         * 20 and 40 give 16+20+3+40+16 = 95.
         */
        int height(Container container, int width) {
            Insets insets = container.getInsets();
            // Clamped to at least 1 so that a container narrower than its insets still measures
            // its children at a positive width.
            int inner = Math.max(1, width - insets.left - insets.right);
            int total = insets.top + insets.bottom;
            // Tracks whether a visible child has been counted yet, so hidden children at the start
            // do not add a leading gap.
            boolean first = true;
            for (Component child : container.getComponents()) {
                if (!child.isVisible()) {
                    continue;
                }
                total += (first ? 0 : gap) + heightFor(child, inner);
                first = false;
            }
            return total;
        }

        @Override
        public Dimension preferredLayoutSize(Container container) {
            // Before the first layout the width is 0, so 800 is assumed to get a usable height;
            // once the container is sized, its real width is used, so the preferred height follows
            // the current width.
            int width = container.getWidth() > 0 ? container.getWidth() : 800;
            return new Dimension(width, height(container, width));
        }

        @Override
        public Dimension minimumLayoutSize(Container container) {
            // Minimum equals preferred, so a parent layout cannot squeeze the column below the
            // height its content needs.
            return preferredLayoutSize(container);
        }

        @Override
        public void layoutContainer(Container container) {
            Insets insets = container.getInsets();
            int inner = Math.max(1, container.getWidth() - insets.left - insets.right);
            int y = insets.top;
            for (Component child : container.getComponents()) {
                if (!child.isVisible()) {
                    continue;
                }
                // Uses the same heightFor as height(), so the placed children add up to the
                // preferred height for this width; each child gets the full inner width whatever
                // its own preferred width.
                int height = heightFor(child, inner);
                child.setBounds(insets.left, y, inner, height);
                // The gap added after the last child does no harm because y is not read after the
                // loop.
                y += height + gap;
            }
        }

        @Override
        public void addLayoutComponent(String name, Component component) {}

        @Override
        public void removeLayoutComponent(Component component) {}
    }

    /** Places children left to right, each taking its weighted share of the spare width. A child whose weight is
     * not positive keeps its preferred width; the row is as tall as its tallest child. */
    static final class Row implements LayoutManager {
        /**
         * Reserved between every pair of children in getComponents order; Row makes no visibility
         * check.
         */
        private final int gap;

        Row(int gap) {
            this.gap = gap;
        }

        static float weight(Component component) {
            // Reads the "weight" client property set by weighted(); a missing or non-Float value
            // counts as 1, so unweighted children share the spare width equally. The cast requires
            // every child of a Row to be a JComponent.
            Object weight = ((JComponent) component).getClientProperty("weight");
            return weight instanceof Float ? (Float) weight : 1;
        }

        private int[][] spans(Container container, int total) {
            Insets insets = container.getInsets();
            Component[] children = container.getComponents();
            // Spare width is the total less the insets and the gaps; fixed children, those with
            // weight 0 or less, then subtract their preferred widths.
            int spare = total - insets.left - insets.right - gap * Math.max(0, children.length - 1);
            float sum = 0;
            for (Component child : children) {
                float weight = weight(child);
                if (weight > 0) {
                    sum += weight;
                } else {
                    spare -= child.getPreferredSize().width;
                }
            }
            // Each entry holds one child's x position and width.
            int[][] spans = new int[children.length][2];
            float x = insets.left;
            for (int i = 0; i < children.length; i++) {
                Component child = children[i];
                float weight = weight(child);
                // Weighted children split the non-negative spare width in proportion to their
                // weights, and the 0.0001 floor avoids dividing by zero when no child is weighted.
                // Example: total 400, no insets, gap 10, a fixed child 100 wide, then weights 1
                // and 3: spare is 400-20-100 = 280, giving widths 100, 70 and 210 at x 0, 110 and
                // 190.
                float width = weight > 0 ? Math.max(0, spare) * weight / Math.max(sum, 0.0001f) : child.getPreferredSize().width;
                // x stays a float and is rounded only at the edges, so one child's rounding error
                // does not carry into the next, and each right edge meets the next child's gap
                // exactly.
                spans[i][0] = Math.round(x);
                spans[i][1] = Math.round(x + width) - Math.round(x);
                x += width + gap;
            }
            return spans;
        }

        int height(Container container, int width) {
            Insets insets = container.getInsets();
            Component[] children = container.getComponents();
            int[][] spans = spans(container, width);
            int height = 0;
            for (int i = 0; i < children.length; i++) {
                // Each child is measured at its own span width, so one narrow span of wrapped text
                // can make the whole row taller; empty spans are measured at width 1.
                height = Math.max(height, Column.heightFor(children[i], Math.max(1, spans[i][1])));
            }
            return height + insets.top + insets.bottom;
        }

        @Override
        public Dimension preferredLayoutSize(Container container) {
            // The same 800 fallback as Column, for a row that has not been sized yet.
            int width = container.getWidth() > 0 ? container.getWidth() : 800;
            return new Dimension(width, height(container, width));
        }

        @Override
        public Dimension minimumLayoutSize(Container container) {
            return preferredLayoutSize(container);
        }

        @Override
        public void layoutContainer(Container container) {
            Insets insets = container.getInsets();
            Component[] children = container.getComponents();
            int[][] spans = spans(container, container.getWidth());
            // Every child is stretched to the full inner height, which is the tallest child's
            // height when the row has its preferred size.
            int height = container.getHeight() - insets.top - insets.bottom;
            for (int i = 0; i < children.length; i++) {
                children[i].setBounds(spans[i][0], insets.top, spans[i][1], height);
            }
        }

        @Override
        public void addLayoutComponent(String name, Component component) {}

        @Override
        public void removeLayoutComponent(Component component) {}
    }

    static JPanel column(int gap) {
        JPanel panel = new JPanel(new Column(gap));
        // Left non-opaque so the parent's painted background shows through.
        panel.setOpaque(false);
        return panel;
    }

    static JPanel row(int gap) {
        JPanel panel = new JPanel(new Row(gap));
        panel.setOpaque(false);
        return panel;
    }

    static <T extends JComponent> T weighted(T component, float weight) {
        // Stored as a boxed Float, the only type Row.weight accepts; a weight of 0 or less keeps
        // the component at its preferred width. Returns the component so it can be wrapped inline.
        component.putClientProperty("weight", weight);
        return component;
    }

    /** The root page: a column that fills the scroll viewport's width and whose height follows its wrapped
     * content. */
    static final class Page extends JPanel implements Scrollable {
        Page(int gap) {
            super(new Column(gap));
            setOpaque(false);
        }

        @Override
        public Dimension getPreferredSize() {
            // Inside a viewport the width is taken from the viewport, otherwise from this panel.
            int width = getParent() instanceof JViewport && getParent().getWidth() > 0 ? getParent().getWidth() : getWidth();
            // Falls back to 800 when neither width is known yet, as Column does.
            width = width > 0 ? width : 800;
            // The height comes from the Column at that width, so the viewport sees the full
            // wrapped height and scrolls once it exceeds the visible area.
            return new Dimension(width, ((Column) getLayout()).height(this, width));
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            return getPreferredSize();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
            // One wheel or arrow step moves 28 pixels.
            return 28;
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
            // A page step scrolls the visible height less 40, keeping a strip of the previous view
            // in sight, but never less than 28 for very short viewports.
            return Math.max(28, visible.height - 40);
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            // Tracking the viewport width holds the page to the viewport's width, so text wraps
            // instead of scrolling sideways.
            return true;
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            // Not tracking the height lets the page grow taller than the viewport, which is what
            // makes it scroll vertically.
            return false;
        }
    }

    /** A framed, padded group painted as a rounded plate. */
    static final class Card extends JPanel {
        private final Color fill;
        private final Color edge;
        private final float arc;

        Card(Color fill, Color edge, float arc, int padX, int padY) {
            // Children stack in a Column with a 3 pixel gap; the EmptyBorder supplies the padding
            // as the insets that Column reads.
            super(new Column(3));
            this.fill = fill;
            this.edge = edge;
            this.arc = arc;
            setOpaque(false);
            setBorder(new EmptyBorder(padY, padX, padY, padX));
        }

        Card() {
            // PcArtwork's panel and edge colours, arc 12, and padding of 20 horizontally and 16
            // vertically.
            this(PcArtwork.PANEL, PcArtwork.CARD_EDGE, 12, 20, 16);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            // Draws on a copy of the Graphics so that state set while drawing the plate does not
            // leak into the children's painting.
            Graphics2D g2 = (Graphics2D) graphics.create();
            // super.paintComponent is not called; the panel is non-opaque, so only the plate is
            // drawn beneath the children.
            PcArtwork.plate(g2, getWidth(), getHeight(), fill, edge, arc);
            g2.dispose();
        }
    }

    /** One wrapping line (or paragraph) that takes its height from the width it is given. Never editable, never a
     * focus stop. */
    static JTextArea text(String content, float size, Color color, boolean bold) {
        JTextArea area = new JTextArea(content);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setBackground(new Color(0, 0, 0, 0));
        // Word wrapping is what lets Column.heightFor turn a width into a height.
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(null);
        area.setFont(font(size, bold));
        area.setForeground(color);
        // Without a highlighter, selected text is not shown as selected.
        area.setHighlighter(null);
        return area;
    }

    /** A monospaced text that can be selected and copied. */
    static JTextArea selectable(String content, float size, Color color) {
        JTextArea area = text(content, size, color, false);
        // Restores the focus and highlighter that text() removes, so the text can be selected and
        // copied.
        area.setFocusable(true);
        area.setHighlighter(new DefaultHighlighter());
        area.setSelectionColor(PcArtwork.ACCENT_DARK);
        area.setSelectedTextColor(PcArtwork.INK);
        area.setCaretColor(PcArtwork.INK);
        area.setFont(new Font("Monospaced", Font.PLAIN, 1).deriveFont(size));
        return area;
    }

    /** A transparent vertical spacer. */
    static JComponent gap(int height) {
        JPanel panel = new JPanel();
        panel.setOpaque(false);
        // Only the preferred height matters; inside a Column the width is overridden to the full
        // inner width.
        panel.setPreferredSize(new Dimension(1, height));
        return panel;
    }

    /** The shared button: a rounded plate with centred text. The colours are fields so a screen can change them. */
    static final class Btn extends JButton {
        /**
         * Read on every paint, so a screen that changes them and repaints sees the new colours.
         */
        Color fill;
        Color edge;
        Color ink;
        private final float size;

        Btn(String text, boolean accent, Runnable onClick) {
            super(text);
            // Accent buttons use 20 point bold text, others 16 point.
            size = accent ? 20f : 16f;
            fill = accent ? PcArtwork.ACCENT : PcArtwork.BUTTON;
            edge = accent ? new Color(0xFFFFD9A0, true) : PcArtwork.BUTTON_EDGE;
            ink = accent ? PcArtwork.NAVY : PcArtwork.INK;
            setFont(font(size, true));
            setContentAreaFilled(false);
            // The look-and-feel's fill, border and focus ring are switched off because
            // paintComponent draws all of them itself.
            setBorderPainted(false);
            setFocusPainted(false);
            setOpaque(false);
            setRolloverEnabled(true);
            setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            // The event is discarded; onClick runs for every action, whether from the mouse or the
            // keyboard.
            addActionListener(event -> onClick.run());
        }

        /** Marks a secondary choice as the selected one: same plate, accent-coloured. */
        Btn chosen() {
            // Only fill and edge change, the ink is kept, and nothing is repainted here.
            fill = PcArtwork.ACCENT_DARK;
            edge = PcArtwork.ACCENT;
            return this;
        }

        @Override
        public Dimension getPreferredSize() {
            // Sized from the text alone, plus padding.
            FontMetrics metrics = getFontMetrics(getFont());
            // Example: text 80 pixels wide with a 22 pixel line height gives a 116 by 42 button.
            return new Dimension(metrics.stringWidth(getText()) + 36, metrics.getHeight() + 20);
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            Color fillNow = fill;
            // Pressed darkens the fill; hover lightens each channel by 22, capped at 255, and
            // keeps the alpha.
            if (getModel().isPressed()) {
                fillNow = fillNow.darker();
            } else if (getModel().isRollover()) {
                fillNow = new Color(Math.min(255, fillNow.getRed() + 22), Math.min(255, fillNow.getGreen() + 22),
                        Math.min(255, fillNow.getBlue() + 22), fillNow.getAlpha());
            }
            // A focused button gets an INK edge instead of its own, replacing the focus ring
            // turned off in the constructor.
            PcArtwork.plate(g2, getWidth(), getHeight(), fillNow, isFocusOwner() ? PcArtwork.INK : edge, 10);
            // Text cannot wrap here: shrink the font (down to 10) rather than overflow the button.
            Font font = getFont();
            FontMetrics metrics = g2.getFontMetrics(font);
            // Example: a 100 pixel wide button leaves 88 pixels for text, so a 16 point label
            // measuring 96 pixels shrinks one point at a time until it fits or reaches 10, after
            // which it may still overflow.
            while (metrics.stringWidth(getText()) > getWidth() - 12 && font.getSize2D() > 10f) {
                font = font.deriveFont(font.getSize2D() - 1);
                metrics = g2.getFontMetrics(font);
            }
            g2.setFont(font);
            g2.setColor(ink);
            // Centres by the measured width and the line height, then adds the ascent because
            // drawString takes the baseline, not the top.
            int x = (getWidth() - metrics.stringWidth(getText())) / 2;
            int y = (getHeight() - metrics.getHeight()) / 2 + metrics.getAscent();
            g2.drawString(getText(), x, y);
            g2.dispose();
        }
    }

    /** A rounded progress bar, drawn at most 10px high and centred vertically. */
    static final class Bar extends JComponent {
        /**
         * Stored as given; paintComponent clamps it to 0 through 100.
         */
        private int percent;

        Bar(int percent) {
            this.percent = percent;
            setPreferredSize(new Dimension(100, 14));
        }

        void set(int percent) {
            this.percent = percent;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics graphics) {
            Graphics2D g2 = (Graphics2D) graphics.create();
            // The track is at most 10 pixels tall and is centred by translating down half the
            // leftover height, which is 2 pixels at the preferred height of 14.
            int bar = Math.min(getHeight(), 10);
            g2.translate(0, (getHeight() - bar) / 2);
            PcArtwork.plate(g2, getWidth(), bar, PcArtwork.BUTTON, PcArtwork.BUTTON_EDGE, 5);
            // Multiplying before dividing keeps integer precision. Example: 37 percent of a 200
            // pixel bar fills 74 pixels.
            int fill = Math.max(0, Math.min(100, percent)) * getWidth() / 100;
            // A fill of 2 pixels or less is not drawn, so a near-zero value shows only the empty
            // track.
            if (fill > 2) {
                PcArtwork.plate(g2, fill, bar, PcArtwork.ACCENT, PcArtwork.ACCENT, 5);
            }
            g2.dispose();
        }
    }

    /** A styled text field. {@code typed} fires on every edit; the document filter caps the length at
     * {@code maxLength}. */
    static JTextField field(String initial, int maxLength, Consumer<String> typed) {
        JTextField field = new JTextField(initial);
        field.setFont(font(16, false));
        field.setForeground(PcArtwork.INK);
        field.setBackground(PcArtwork.NAVY);
        field.setCaretColor(PcArtwork.INK);
        field.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createLineBorder(PcArtwork.BUTTON_EDGE),
                new EmptyBorder(6, 10, 6, 10)));
        field.setToolTipText("blank: a random one");
        ((AbstractDocument) field.getDocument()).setDocumentFilter(new DocumentFilter() {
            @Override
            public void insertString(FilterBypass bypass, int offset, String string, AttributeSet attrs)
                    throws BadLocationException {
                // Inserts are routed through replace with nothing removed, so both paths share one
                // length check.
                replace(bypass, offset, 0, string, attrs);
            }

            @Override
            public void replace(FilterBypass bypass, int offset, int length, String text, AttributeSet attrs)
                    throws BadLocationException {
                // Room is the limit minus the length left after the replaced span is removed.
                // Example: limit 12, a 10 character document, replacing 2 characters: room is 4,
                // so pasting "abcdef" keeps only "abcd".
                int room = maxLength - (bypass.getDocument().getLength() - length);
                // Null text becomes empty, and a negative room, for a document already over the
                // limit, is clamped to 0 so the new text is dropped instead of substring throwing.
                String allowed = text == null ? "" : (text.length() > room ? text.substring(0, Math.max(0, room)) : text);
                super.replace(bypass, offset, length, allowed, attrs);
            }
        });
        // typed gets the whole current text after every insert, removal or attribute change, not
        // the change itself. Because AbstractDocument.replace removes and then inserts, one
        // replace can fire it twice. The initial text does not fire it, since the listener is
        // added afterwards.
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent event) {
                typed.accept(field.getText());
            }

            @Override
            public void removeUpdate(DocumentEvent event) {
                typed.accept(field.getText());
            }

            @Override
            public void changedUpdate(DocumentEvent event) {
                typed.accept(field.getText());
            }
        });
        return field;
    }

    /** A centred, bold label. */
    static JLabel centred(String text, float size, Color color) {
        JLabel label = new JLabel(text, SwingConstants.CENTER);
        label.setFont(font(size, true));
        label.setForeground(color);
        return label;
    }

    /** Skins a scroll bar: no arrow buttons, no painted track, a rounded thumb. */
    static void style(JScrollBar bar) {
        bar.setOpaque(false);
        // 12 pixels is both the width of a vertical bar and the height of a horizontal one.
        bar.setPreferredSize(new Dimension(12, 12));
        bar.setUI(new BasicScrollBarUI() {
            @Override
            protected void configureScrollBarColors() {
                // Called while the UI is installed, so these colours replace the look-and-feel
                // defaults before anything is painted.
                thumbColor = PcArtwork.BUTTON_EDGE;
                trackColor = new Color(0, 0, 0, 0);
            }

            @Override
            protected JButton createDecreaseButton(int orientation) {
                return none();
            }

            @Override
            protected JButton createIncreaseButton(int orientation) {
                return none();
            }

            // BasicScrollBarUI expects arrow buttons; zero-size ones satisfy it while taking no
            // space.
            private JButton none() {
                JButton button = new JButton();
                button.setPreferredSize(new Dimension(0, 0));
                button.setMinimumSize(new Dimension(0, 0));
                button.setMaximumSize(new Dimension(0, 0));
                return button;
            }

            @Override
            protected void paintTrack(Graphics graphics, JComponent component, Rectangle bounds) {
            }

            @Override
            protected void paintThumb(Graphics graphics, JComponent component, Rectangle bounds) {
                // Nothing is drawn when the thumb rectangle is empty.
                if (bounds.isEmpty()) {
                    return;
                }
                Graphics2D g2 = (Graphics2D) graphics.create();
                // Insets the thumb by 2 pixels on every side, so a 12 pixel bar shows an 8 pixel
                // thumb.
                g2.translate(bounds.x + 2, bounds.y + 2);
                PcArtwork.plate(g2, bounds.width - 4, bounds.height - 4, thumbColor, thumbColor, 4);
                g2.dispose();
            }
        });
    }
}
