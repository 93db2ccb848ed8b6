/*
 * Draws the game's modal text panels on a 128-pixel-square screen: scrolling message pages,
 * full-screen titled pages, a unit details card, and a short toast message. Each open call (open,
 * openTitled, showUnit) wraps its text with layoutLines into the shared lineEnds table, sizes the
 * panel from the font's line height, and sets the static mode that paint, scrollDown and scrollUp
 * branch on. paint draws the panel, scrollbar, key hints and the visible page through drawWrapped.
 * paintFrame separately counts down and draws the toast. All state is static, so each open call
 * replaces the previous page, and reset returns to mode 0.
 */
import javax.microedition.lcdui.Graphics;

public final class PageView {
    /**
     * Number of characters in the separator string, set once in the static block.
     */
    private static final int separatorCount;
    // index of the last character of each wrapped line
    private static int[] lineEnds;
    /**
     * Pixel height of the visible text area, which is lines shown times line height plus a
     * one-pixel gap each; it sizes both the panel and the scrollbar track.
     */
    private static int blockHeight;
    private static int wrapWidth;
    private static int textX;
    private static int textY;
    private static int toastTimer;
    private static int lineCount;
    /**
     * Current page, not line, kept between 0 and maxScroll by the scroll methods.
     */
    private static int scrollIndex;
    private static int maxScroll;
    private static boolean scrollable;
    private static int linesPerPage;
    private static String text;
    private static GameWorld font;
    private static GameWorld panel;
    /**
     * 2 is a plain page, 3 the unit card, 7 and 8 titled pages, and 0 closed.
     */
    private static int mode;
    private static int unit;
    private static String unitTitle;
    private static GameWorld titleFont;
    private static GameWorld toast;
    private static String toastText;
    private static int toastX;
    private static int toastY;
    /**
     * Unit card geometry, set only by showUnit and read in paint for mode 3.
     */
    private static int columnX;
    private static int columnY;
    private static int detailsY;
    private static int columnWidth;
    private static int detailsHeight;
    private static int statsHeight;
    private static String hint;
    /**
     * Scratch buffers reused for each number formatted here; tempBuffer holds the second number of
     * a pair so it can be appended after a colon in buffer.
     */
    private static StringBuffer buffer;
    private static StringBuffer tempBuffer;
    public static boolean hintVisible;

    private PageView() {
    }

    /**
     * Starts a toast centred on the 128-pixel width in titleFont, on a 25-pixel strip at the
     * bottom; paintFrame draws it. Calling again restarts the timer and replaces the text. The
     * last GameWorld argument is 1 or -1 depending on whether a level is loaded.
     */
    public static void showMessage(final String msg) {
        PageView.toastText = msg;
        // Counts down once per paintFrame call, so the toast lasts 40 paints.
        PageView.toastTimer = 40;
        PageView.toastX = (128 - PageView.titleFont.stringWidth(PageView.toastText)) / 2;
        PageView.toastY = 107;
        PageView.toast = (GameController.isLevelLoaded() ? new GameWorld(0, 103, 128, 25, null, 1) : new GameWorld(0, 103, 128, 25, null, -1));
    }

    public static void open(final String message, final int caption, final boolean showControlHint) {
        PageView.mode = 2;
        PageView.font = Assets.fonts[1];
        PageView.text = message;
        PageView.hintVisible = showControlHint;
        PageView.textX = 6;
        PageView.wrapWidth = 116;
        // layoutLines returns the index of the last line, so one is added to get a count.
        PageView.lineCount = layoutLines(PageView.text, PageView.wrapWidth) + 1;
        // Each line takes the font height plus a one-pixel gap in a 101-pixel area. Example: a
        // 9-pixel font gives 101 / 10 = 10 lines per page.
        PageView.linesPerPage = 101 / (PageView.font.getLineHeight() + 1);

        // Equal counts take the scrollable branch.
        if (PageView.linesPerPage > PageView.lineCount) {
            PageView.scrollable = false;
            PageView.blockHeight = PageView.lineCount * (PageView.font.getLineHeight() + 1);
        }
         else {
            PageView.scrollable = true;
            PageView.blockHeight = PageView.linesPerPage * (PageView.font.getLineHeight() + 1);
        }

        // The text block plus fixed margins of 10, 9 and 12 pixels; panelY keeps the panel flush
        // with the bottom of the 128-pixel screen.
        final int panelHeight = PageView.blockHeight + 10 + 9 + 12;
        final int panelY = 128 - panelHeight;
        // Text starts 18 pixels below the panel top, the 12-pixel top margin plus 6.
        PageView.textY = panelY + 12 + 6;
        PageView.scrollIndex = 0;
        // Index of the last page. Example: 25 lines at 10 per page gives 2, so pages run 0 to 2,
        // and 10 lines give 0.
        PageView.maxScroll = (PageView.lineCount - 1) / PageView.linesPerPage;
        // The panel caption is the text key "h" followed by caption + 5.
        GameWorld.writeNumber(caption + 5, PageView.buffer);
        PageView.buffer.insert(0, "h");
        PageView.panel = new GameWorld(0, panelY, 128, panelHeight, GameWorld.getText(PageView.buffer.toString()), 1);
    }

    /**
     * Opens the unit card for unitIndex, with description key "d" plus the index and a title from
     * the unit's type; paint adds the stats box. Heights are summed from font line heights and
     * frame heights of sprite sheet 11, so the panel fits its content and sits at the bottom of
     * the screen.
     */
    public static void showUnit(final int unitIndex) {
        PageView.mode = 3;
        PageView.font = Assets.fonts[1];
        PageView.unit = unitIndex;
        PageView.text = GameWorld.getText("d" + unitIndex);
        PageView.unitTitle = GameWorld.getText("u" + GameWorld.getUnit(PageView.unit).typeId);
        PageView.scrollable = false;
        PageView.statsHeight = 25;
        PageView.columnWidth = 116;
        PageView.columnX = 6;
        // Text is inset 6 pixels inside the column and wraps 8 pixels narrower than it, at 108.
        PageView.wrapWidth = PageView.columnWidth - 8;
        PageView.textX = PageView.columnX + 6;
        PageView.lineCount = layoutLines(PageView.text, PageView.wrapWidth) + 1;
        // The extra fonts[0] line makes room for the unit title drawn above the description.
        PageView.blockHeight = PageView.lineCount * (PageView.font.getLineHeight() + 1) + Assets.fonts[0].getLineHeight() + 1;
        // The unit view never scrolls, so one page holds every line.
        PageView.linesPerPage = PageView.lineCount;
        // Twice the height of frame 7, for the top and bottom border of the details box.
        final int frameBorder = Assets.sprites[11].getFrameHeight(7) * 2;
        PageView.detailsHeight = PageView.blockHeight + 4 + frameBorder;
        final int panelHeight = PageView.detailsHeight + PageView.statsHeight + 9 + 12 + Assets.sprites[11].getFrameHeight(0) * 2 + PageView.font.getLineHeight() * 2 + 3 - 2;
        final int panelY = 128 - panelHeight;
        PageView.columnY = panelY + 12 + Assets.sprites[11].getFrameHeight(0) - 2;
        // Description starts below the column top by a body line, the border frame, a title line
        // and 4 pixels.
        PageView.textY = PageView.columnY + PageView.font.getLineHeight() + Assets.sprites[11].getFrameHeight(7) + Assets.fonts[0].getLineHeight() + 3 + 1;
        // The stats box begins below the details box.
        PageView.detailsY = panelY + PageView.detailsHeight + 12 + 2 + Assets.sprites[11].getFrameHeight(0) + Assets.fonts[1].getLineHeight();
        PageView.panel = new GameWorld(0, panelY, 128, panelHeight, GameWorld.getText("s19"), 1);
    }

    /**
     * Full-screen page with the given title; longSection selects mode 7, otherwise mode 8, which
     * also shows the "s38" hint in paint. fontIndex picks the body font, and the wrap width is
     * 114.
     */
    public static void openTitled(final String message, final String title, final int fontIndex, final boolean longSection) {
        PageView.mode = (longSection ? 7 : 8);
        PageView.font = Assets.fonts[fontIndex];
        PageView.text = message;
        PageView.textX = 6;
        PageView.wrapWidth = 114;
        PageView.lineCount = layoutLines(PageView.text, PageView.wrapWidth) + 1;
        // Same layout as open, but with a 97-pixel text area on a full-screen panel.
        PageView.linesPerPage = 97 / (PageView.font.getLineHeight() + 1);

        if (PageView.linesPerPage > PageView.lineCount) {
            PageView.scrollable = false;
            PageView.blockHeight = PageView.lineCount * (PageView.font.getLineHeight() + 1);
        }
         else {
            PageView.scrollable = true;
            PageView.blockHeight = PageView.linesPerPage * (PageView.font.getLineHeight() + 1);
        }

        // The panel starts at the top of the screen, so text begins at a fixed 18.
        PageView.textY = 18;
        PageView.scrollIndex = 0;
        PageView.maxScroll = (PageView.lineCount - 1) / PageView.linesPerPage;
        PageView.panel = (GameController.isLevelLoaded() ? new GameWorld(0, 0, 128, 128, title, 1) : new GameWorld(0, 0, 128, 128, title, -1));
    }

    /**
     * Replaces the panel with an untitled full-screen one; mode, text and scroll state stay as
     * they are.
     */
    public static void clearPanel() {
        PageView.panel = new GameWorld(0, 0, 128, 128, "", 1);
    }

    public static int getMode() {
        return PageView.mode;
    }

    /**
     * Moves one page forward in modes 2, 7 and 8, clamped to maxScroll, and other modes ignore it.
     * A repaint is requested even when already on the last page.
     */
    public static void scrollDown() {
        final boolean scrollMode = PageView.mode == 2 | PageView.mode == 7 | PageView.mode == 8;

        if (scrollMode) {
            ++PageView.scrollIndex;
            Screen.needsRepaint = true;

            if (PageView.scrollIndex > PageView.maxScroll) {
                PageView.scrollIndex = PageView.maxScroll;
            }
        }
    }

    /**
     * Mirror of scrollDown, clamped at page 0.
     */
    public static void scrollUp() {
        final boolean scrollMode = PageView.mode == 2 | PageView.mode == 7 | PageView.mode == 8;

        if (scrollMode) {
            --PageView.scrollIndex;
            Screen.needsRepaint = true;

            if (PageView.scrollIndex < 0) {
                PageView.scrollIndex = 0;
            }
        }
    }

    /**
     * With mode 0 and the panel null, paint returns at once. The toast object itself is left in
     * place.
     */
    public static void reset() {
        PageView.hintVisible = false;
        // Zeroing the timer lets a visible toast paint once more, after which it clears itself on
        // that paintFrame call.
        PageView.toastTimer = 0;
        PageView.mode = 0;
        PageView.text = null;
        PageView.panel = null;
    }

    /**
     * Draws the toast over whatever is on screen and keeps requesting repaints while it shows, so
     * the countdown keeps advancing until it expires.
     */
    public static void paintFrame(final Graphics g) {
        if (PageView.toast != null) {
            // Decrementing before drawing means that starting from 40, the last draw happens on
            // the call that reaches 0.
            --PageView.toastTimer;

            PageView.toast.paint(g);
            Screen.needsRepaint = true;

            if (PageView.toastText != null) {
                PageView.titleFont.drawString(g, PageView.toastX, PageView.toastY, PageView.toastText);
            }

            if (PageView.toastTimer <= 0) {
                PageView.toast = null;
                PageView.toastText = null;
            }
        }
    }

    /**
     * Draws the open page in layers: panel, scrollbar if the text scrolls, bottom hint line, the
     * unit stats in mode 3, and the visible text last, on top.
     */
    public static void paint(final Graphics g) {
        // Mode 0 after reset draws nothing here. Toasts are drawn only by paintFrame.
        if (PageView.mode == 0) {
            return;
        }

        if (PageView.panel != null) {
            PageView.panel.paint(g);
        }

        if (PageView.scrollable) {
            g.setColor(0);

            // The track spans blockHeight with one slot per page, and the thumb fills the current
            // page's slot. Example: blockHeight 100 and maxScroll 2 give a 33-pixel thumb at
            // offsets 0, 33 and 66.
            final int thumbHeight = PageView.blockHeight / (PageView.maxScroll + 1);
            g.drawRect(PageView.panel.x + PageView.panel.width - 8, PageView.textY, 3, PageView.blockHeight - 1);
            g.fillRect(PageView.panel.x + PageView.panel.width - 8, PageView.textY + PageView.scrollIndex * PageView.blockHeight / (PageView.maxScroll + 1), 3, thumbHeight);
        }

        final boolean hintMode = PageView.mode == 2 | PageView.mode == 3 | PageView.mode == 4 | PageView.mode == 5 | PageView.mode == 6 | PageView.mode == 7 | PageView.mode == 8;

        if (hintMode) {
            PageView.hint = GameWorld.getText("s2");
            // The "s2" hint is centred on x 105, or 110 when a level is loaded, at y 120.
            int hintX = 105;

            if (GameController.isLevelLoaded()) {
                hintX = 110;
            }

            Assets.fonts[1].drawString(g, hintX - Assets.fonts[1].stringWidth(PageView.hint) / 2, 120, PageView.hint);

            // "s37", "s38" and the unit card's "s8" all centre on x 33, at the bottom left.
            if (PageView.hintVisible) {
                Assets.fonts[1].drawString(g, 33 - Assets.fonts[1].stringWidth(GameWorld.getText("s37")) / 2, 120, GameWorld.getText("s37"));
            }
            if (PageView.mode == 8) {
                Assets.fonts[1].drawString(g, 33 - Assets.fonts[1].stringWidth(GameWorld.getText("s38")) / 2, 120, GameWorld.getText("s38"));
            }
        }

        if (PageView.mode == 3) {
            PageView.panel.drawBox(g, 13283987, PageView.columnX, PageView.columnY, PageView.columnWidth, PageView.detailsHeight, "s31");
            PageView.panel.drawBox(g, 13283987, PageView.columnX, PageView.detailsY, PageView.columnWidth, PageView.statsHeight, "s20");
            // Five icons from sprite sheet 5, each a frame wide plus a 12-pixel gap, so the row is
            // 5 * iconWidth - 12 wide and statsX centres it. Example: 10-pixel frames give
            // iconWidth 22 and a row of 98, so statsX = 6 + (116 - 98) / 2 = 15.
            final int iconWidth = Assets.sprites[5].getFrameWidth(8) + 12;
            final int textYOffset = Assets.sprites[5].getFrameHeight(8) + 2;
            final int statsX = PageView.columnX + (PageView.columnWidth - iconWidth * 5 + 12) / 2;
            final int statsY = PageView.detailsY + PageView.font.getLineHeight() + 2 + Assets.sprites[11].getFrameWidth(7);
            // In order, the stats are level, health over max health, power / 8 over power cap,
            // energy over max energy, and speed.
            Assets.sprites[5].drawFrame(g, 11, statsX, statsY);
            GameWorld.writeNumber(GameWorld.getUnit(PageView.unit).level, PageView.buffer);
            PageView.font.drawBuffer(g, statsX + 2, statsY + textYOffset, PageView.buffer);
            Assets.sprites[5].drawFrame(g, 17, statsX + iconWidth, statsY);
            GameWorld.writeNumber(GameWorld.getUnit(PageView.unit).health, PageView.buffer);
            PageView.buffer.append(":");
            GameWorld.writeNumber(GameWorld.getMaxHealth(GameWorld.getUnit(PageView.unit).typeId), PageView.tempBuffer);
            PageView.buffer.append(PageView.tempBuffer);
            // Paired values are centred under their icon by half the buffer width, shifted 7
            // pixels right; single values start 2 pixels in.
            PageView.font.drawBuffer(g, statsX + iconWidth - PageView.font.bufferWidth(PageView.buffer) / 2 + 7, statsY + textYOffset, PageView.buffer);
            Assets.sprites[5].drawFrame(g, 13, statsX + 2 * iconWidth, statsY);
            GameWorld.writeNumber(GameWorld.getPower(PageView.unit) / 8, PageView.buffer);
            PageView.buffer.append(":");
            GameWorld.writeNumber(GameWorld.getUnit(PageView.unit).powerCap, PageView.tempBuffer);
            PageView.buffer.append(PageView.tempBuffer);
            PageView.font.drawBuffer(g, statsX + 2 * iconWidth - PageView.font.bufferWidth(PageView.buffer) / 2 + 7, statsY + textYOffset, PageView.buffer);
            Assets.sprites[5].drawFrame(g, 8, statsX + 3 * iconWidth, statsY);
            GameWorld.writeNumber(GameWorld.getUnit(PageView.unit).energy, PageView.buffer);
            PageView.buffer.append(":");
            GameWorld.writeNumber(GameWorld.getMaxEnergy(GameWorld.getUnit(PageView.unit).typeId), PageView.tempBuffer);
            PageView.buffer.append(PageView.tempBuffer);
            PageView.font.drawBuffer(g, statsX + 3 * iconWidth - PageView.font.bufferWidth(PageView.buffer) / 2 + 7, statsY + textYOffset, PageView.buffer);
            Assets.sprites[5].drawFrame(g, 14, statsX + 4 * iconWidth, statsY);
            GameWorld.writeNumber(GameWorld.getUnit(PageView.unit).speed, PageView.buffer);
            PageView.font.drawBuffer(g, statsX + 4 * iconWidth + 2, statsY + textYOffset, PageView.buffer);
            // The unit title is drawn in fonts[0] above the description, raised by the body font's
            // ascent plus 4 pixels.
            Assets.fonts[0].drawString(g, PageView.textX, PageView.textY - PageView.font.getAscent() - 1 - 3, PageView.unitTitle);
            PageView.font.drawString(g, 33 - PageView.font.stringWidth(GameWorld.getText("s8")) / 2, 120, GameWorld.getText("s8"));
        }

        if (PageView.text != null) {
            drawWrapped(g, PageView.textX, PageView.textY, PageView.wrapWidth, PageView.text);
        }
    }

    /**
     * Draws lines from the lineEnds table, either one page when scrolling or every line when not.
     * Each line runs from start to its lineEnds entry, and the next begins one past it. The loop
     * stops once start passes textEnd.
     */
    private static void drawWrapped(final Graphics g, final int x, final int y, final int wrapWidth, final String text) {
        int textEnd;
        int currentLine;
        int start;

        if (PageView.scrollable) {
            // Example: 25 lines at 10 per page on page 2 gives 30 > 25, so the page ends at
            // lineEnds[24]. Page 1 ends at lineEnds[19] and begins at lineEnds[9] + 1.
            if (PageView.linesPerPage * (PageView.scrollIndex + 1) > PageView.lineCount) {
                textEnd = PageView.lineEnds[PageView.lineCount - 1];
            }
             else {
                textEnd = PageView.lineEnds[PageView.linesPerPage * (PageView.scrollIndex + 1) - 1];
            }

            currentLine = PageView.scrollIndex * PageView.linesPerPage;

            if (PageView.scrollIndex == 0) {
                start = 0;
            }
             else {
                start = PageView.lineEnds[currentLine - 1] + 1;
            }
        }
         else {
            textEnd = text.length() - 1;
            currentLine = (start = 0);
        }

        int drawY = y;

        do {
            final int end = PageView.lineEnds[currentLine++];
            int lineX = x;

            // a line starting with "/#" is drawn centred
            if (text.startsWith("/#", start)) {
                // The two marker characters are skipped and not drawn; the centring width comes
                // from substring, which stops before end.
                start += 2;
                lineX = x + (wrapWidth - PageView.font.stringWidth(text.substring(start, end))) / 2;
            }

            PageView.font.drawSubstring(g, lineX, drawY, text, start, end);
            start = end + 1;
            // The same line pitch that open and openTitled used to size the block.
            drawY += PageView.font.getLineHeight() + 1;
        }

        while (start <= textEnd);
    }

    /**
     * Greedy wrap using the current font, so font must be set before calling. It fills lineEnds
     * with each line's last character index and returns the index of the last line. Each character
     * adds its width, and the latest separator in the line is kept as its break point.
     */
    private static int layoutLines(final String message, final int maxWidth) {
        int currentWidth = 0;
        int line = 0;
        final int last = message.length() - 1;

        int index = 0;
        // -1 marks a line with no separator seen yet.
        PageView.lineEnds[0] = -1;
        while (index <= last) {
            currentWidth += PageView.font.charWidth(message.charAt(index));

            if (isSeparator(message.charAt(index))) {
                PageView.lineEnds[line] = index;
            }

            if (isNewline(message.charAt(index))) {
                // A newline forces a break by pushing the width past the limit, and being a
                // separator it ends its own line.
                currentWidth = maxWidth + 1;
            }

            ++index;

            if (currentWidth > maxWidth) {
                currentWidth = 0;
                // continue after the last separator of the finished line, or, if it has none,
                // at the character that overflowed it
                if (PageView.lineEnds[line] < 0) {
                    // index has already moved past the overflowing character, so index - 2 is the
                    // one before it.
                    PageView.lineEnds[line] = index - 2;
                }
                index = PageView.lineEnds[line] + 1;
                ++line;
                PageView.lineEnds[line] = -1;

                if (line == 60) {
                    break;
                }
            }
        }

        // The last line always ends at the final character. Empty text leaves one line ending at
        // -1 and returns 0.
        PageView.lineEnds[line] = last;
        return line;
    }

    /**
     * Space, hyphen, period, comma and newline; a separator stays at the end of the line it
     * breaks.
     */
    private static final boolean isSeparator(final char c) {
        for (int i = 0; i < PageView.separatorCount; ++i) {
            if (c == " -.,\n".charAt(i)) {
                return true;
            }
        }

        return false;
    }

    private static final boolean isNewline(final char c) {
        return c == '\n';
    }

    static {
        separatorCount = " -.,\n".length();
        // Room for 60 breaks plus the final line. titleFont reads Assets.fonts[1] when the class
        // is first used, so the fonts must be loaded by then.
        PageView.lineEnds = new int[60 + 1];
        PageView.titleFont = Assets.fonts[1];
        PageView.buffer = new StringBuffer();
        PageView.tempBuffer = new StringBuffer();
    }
}
