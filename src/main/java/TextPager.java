/*
 * Wraps a raw string into lines in a char buffer and paints either one page of them or a
 * cursor-bounded range inside a viewport. setLayout fixes the line width and lines per page,
 * setText stores the string, and layoutText, called directly or through run on another thread,
 * copies and wraps it through Main, rewrites underscores, then sets text to null. While text is
 * still non-null, painting shows a growing row of dots instead of the lines. In the text, '§' at a
 * line start switches to the highlight font and colour and '|' at a line end switches back, and
 * repaginate steps pages through Main.stepIndex and rebuilds the GameFlow slots.
 */
import javax.microedition.lcdui.Graphics;

// 文本翻页体
final class TextPager implements Runnable {
    //*************************************
    // 默认无参构造函数
    //*************************************
    TextPager() {
    }

    //*************************************
    // 带 Main 参数的构造函数
    //*************************************
    TextPager(Main game) {
        this.main = game;
    }

    //*************************************
    // 获取总页数
    //*************************************
    final int getPageCount() {
        // Rounds up: 11 lines at 5 per page gives 3 pages.
        return (lineCount + linesPerPage - 1) / linesPerPage;
    }

    //*************************************
    // 获取当前页码
    //*************************************
    final int getPage() {
        return page;
    }

    //*************************************
    // 设置布局参数
    //*************************************
    final void setLayout(int x, int y, int width, int height,
                         int font, int textColor, int highlightColor) {
        // The same font serves both normal and highlight text, and the row height is that font's
        // height.
        initLayout(
            Main.packViewport(x, y,
                   width, height),
            font,
            font,
            textColor,
            highlightColor,
            Main.maxInt(
                Main.fontHeight(font),
                Main.fontHeight(font)
            )
        );
        // ready makes paintText place the layout at the current viewport's origin instead of using
        // it as given.
        ready = true;
    }

    //*************************************
    // 初始化布局参数：layoutParams 为压缩的区域值；fontBase/fontHighlight 为字体索引；
    // textColor 为普通文本颜色；highlightColor 为高亮文本颜色；rowSpacingPixels 为行高像素；
    // 会同步计算 lineWidth 和 linesPerPage
    //*************************************
    private final void initLayout(long layoutParams, int fontBase,
                                  int fontHighlight, int textColor,
                                  int highlightColor, int rowSpacingPixels) {
        if (this.main == null) {
            // A pager built without Main falls back to Main.instance.
            this.main = Main.instance;
        }
        this.layoutParams = layoutParams;
        this.lineWidth = Main.rectWidth(layoutParams);
        this.normalFont = fontBase;
        this.highlightFont = fontHighlight;
        this.normalColor = textColor;
        this.highlightColor = highlightColor;
        this.lineSpacing = rowSpacingPixels;
        // Each row takes lineSpacing + 1 pixels: a 100-pixel area with spacing 11 fits 100 / 12 =
        // 8 lines.
        this.linesPerPage = Main.rectHeight(layoutParams) / (this.lineSpacing + 1);
    }

    //*************************************
    // 设置文本内容为（原始字符串，可能含 | 和 § 标记）
    // 设置后立即分页，若 autoFit 为 true 则同时重置光标
    //*************************************
    final void setText(String rawText) {
        // 加锁保护文本相关字段的原子更新
        synchronized (lock) {
            // A non-null text makes painting show the loading dots until layoutText has finished.
            this.text = rawText;
            this.length = 0;
            this.page = 0;
            this.lineCount = 0;
            // The length is taken from the raw string. layoutText copies that many chars into the
            // buffer, which grows to fit a longer text; each line holds at least one char.
            this.length = rawText.length();
            if (this.length > this.chars.length) {
                this.chars = new char[this.length];
                this.lineStarts = new short[this.length];
            }
            this.animFrame = 0;
        }
        // layoutText runs after the lock is released and takes the lock itself.
        layoutText();
        if (this.autoFit) {
            reset();
        }
    }

    //*************************************
    // 重置光标到文本最早位置
    //*************************************
    final void reset() {
        // 光标位置重置
        this.cursor = 0;
        this.defaultStart = this.startIndex;
        // With cursor and range back at 0, an auto-fit pager draws no characters until the cursor
        // moves.
        this.selStart = 0;
        this.selEnd = 0;
        this.dirty = true;
    }

    //*************************************
    // 设置对齐方式（Graphics.LEFT / HCENTER / RIGHT）
    //*************************************
    final void setAlign(int align) {
        this.align = align;
    }

    //*************************************
    // 若非 auto-fit 模式则处理翻页
    //*************************************
    final void paginateIfNeeded() {
        // Auto-fit pagers do not page.
        if (!this.autoFit) {
            repaginate();
        }
    }

    //*************************************
    // 通过 Main 处理翻页输入；若页码发生变化则刷新槽位并标记需要重绘
    //*************************************
    final void repaginate() {
        int prevPage = this.page;
        // Main steps the page within getPageCount pages; on a change GameFlow re-registers its
        // slots and repaints.
        this.page = this.main.stepIndex(this.page, getPageCount(), false);
        if (this.page != prevPage) {
            GameFlow.enter();
            GameFlow.markDirty(false);
        }
    }

    //*************************************
    // 绘制入口方法（默认非 dirty 重绘）
    //*************************************
    final synchronized void paint(Graphics g) {
        paintText(g, false);
    }

    //*************************************
    // 绘制文本的实际入口：按布局区域设置裁剪，调用 drawText，最后恢复裁剪
    //*************************************
    final synchronized void paintText(Graphics g, boolean dirty) {
        if (this.ready) {
            // The layout rectangle is placed at the current viewport's x and y; popViewport below
            // must pair with either push.
            long screenMetrics = this.main.currentViewport();
            this.main.pushViewportAt(this.layoutParams, 
                       Main.rectX(screenMetrics), 
                       Main.rectY(screenMetrics));
        } else {
            this.main.pushViewport(this.layoutParams);
        }
        drawText(g, dirty);
        this.main.popViewport();
    }

    //*************************************
    // 绘制文本内容到 Graphics：处理加载动画和实际行内容绘制；根据 autoFit 选择显示的行范围；调用 drawLines 进行逐行高亮绘制
    //*************************************
    private final void drawText(Graphics g, boolean dirty) {
        int lastLineIdx;
        int firstLineIdx;
        
        if (this.text != null) {
            // 处理加载动画
            this.animFrame++;
            if (this.normalColor != -1) {
                g.setColor(this.normalColor);
            }
            // animFrame runs from 1 to 5 and then wraps to 0, so between zero and five dots are
            // drawn.
            if (this.animFrame > ".....".length()) {
                this.animFrame = 0;
            }
            if (this.normalFont == -1) {
                return;
            }
            this.main.drawText(
                this.normalFont, g, ".....", 
                0, this.animFrame, 
                0, 0, 
                20
            );
            // Marking dirty keeps frames coming, so the dots animate until layout finishes.
            GameFlow.markDirty(true);
            return;
        } else {
            if (this.autoFit) {
                // Auto-fit with followCursor shows from the page start to the cursor's line;
                // without followCursor the selStart to selEnd range is used.
                if (this.followCursor) {
                    int cursorLineIdx = findLine(this.cursor);
                    firstLineIdx = this.page * this.linesPerPage;
                    lastLineIdx = cursorLineIdx;
                } else {
                    firstLineIdx = this.selStart;
                    lastLineIdx = this.selEnd;
                }
            } else {
                firstLineIdx = this.page * this.linesPerPage;
                lastLineIdx = Main.minInt(
                    firstLineIdx + this.linesPerPage, 
                    this.lineCount
                ) - 1;
            }
        }
        drawLines(g, dirty, firstLineIdx, lastLineIdx);
    }

    //*************************************
    // 逐行绘制文本：跳过行首的 | 分隔符，§ 开启高亮，行尾的 | 结束高亮；若 autoFit 则截断最后一行内容至 cursor 位置以控制逐字揭示
    //*************************************
    private final void drawLines(Graphics g, boolean dirty, 
                                 int firstLine, int lastLine) {
        // Rows are stacked lineSpacing + 1 pixels apart, matching the linesPerPage calculation.
        int y = 0;
        // Highlight state carries from line to line, starting from a backward scan at the first
        // shown line.
        boolean isHighlight = isHighlighted(firstLine);
        for (int line = firstLine; line <= lastLine; line++) {
            int lineStart = lineStart(line);
            int lineEnd = lineEnd(line);
            // 文本剩余部分只有分隔符时直接结束
            while (this.chars[lineStart] == '|') {
                lineStart++;
                if (lineStart == this.length) {
                    return;
                }
            }

            // A '§' is consumed here so it is not drawn, and turns highlighting on for this line.
            if (this.chars[lineStart] == '§') {
                lineStart++;
                isHighlight = true;
            }

            int font;
            if (isHighlight) {
                font = this.highlightFont;
                if (this.highlightColor != -1) {
                    g.setColor(this.highlightColor);
                }
            } else {
                font = this.normalFont;
                if (this.normalColor != -1) {
                    g.setColor(this.normalColor);
                }
            }

            // The font is already chosen, so a line ending in '|' is still drawn highlighted and
            // only the following lines switch back.
            if (lineEnd > 0 && this.chars[lineEnd - 1] == '|') {
                lineEnd--;
                isHighlight = false;
            }

            // 对于 autoFit 模式，如果是最后一行，截断文本
            int drawLen;
            // Only the last shown line is cut at the cursor, so text appears up to the cursor.
            if (this.autoFit && line == lastLine) {
                drawLen = cursorOffset(lineEnd - lineStart);
            } else {
                drawLen = lineEnd - lineStart;
            }

            drawLine(g, font, dirty, this.dirty, lastLine, y,
                     line, lineStart, lineEnd, drawLen);
            
            y += this.lineSpacing + 1;
        }
        // A full pass clears the full-redraw request, so the next dirty paint draws just one
        // character.
        if (this.dirty) {
            this.dirty = false;
        }
    }

    //*************************************
    // 绘制单行文本：根据 align 计算 x 偏移（居中/右对齐）；若 dirty 且无需完整重绘，只在最后一行绘制最后一个字符；否则用字体索引或备用字体绘制整段
    //*************************************
    private final void drawLine(Graphics g, int font, boolean dirty,
                                boolean dirtyFlag, int lastLine,
                                int y, int line, int lineStart,
                                int lineEnd, int drawLen) {
        if (lineEnd > lineStart) {
            int xOffset = 0;
            
            // align 1 centres and 8 right-aligns with a 1-pixel margin; other values, such as the
            // default 4, leave x at 0.
            if (this.align == 1) {
                int lineWidthPixels = measureLine(font, line);
                xOffset = (this.lineWidth - lineWidthPixels) / 2;
            } else if (this.align == 8) {
                int lineWidthPixels = measureLine(font, line);
                xOffset = this.lineWidth - lineWidthPixels - 1;
            }

            // In an incremental paint without a full-redraw request, only the last revealed
            // character of the last line is drawn, at the width of the text before it.
            if (dirty && !dirtyFlag) {
                if (line == lastLine) {
                    int startX = this.main.textWidth(
                        font, this.chars, 
                        lineStart, drawLen - 1
                    );
                    this.main.drawText(
                        font, g, this.chars, 
                        lineStart + drawLen - 1, 1, 
                        xOffset + startX, y, 
                        20
                    );
                }
            } else {
                // A font index of -1 draws with the fallback font object instead.
                if (font == -1) {
                    this.main.drawTextWithFont(
                        this.fallbackFont, g, this.chars, 
                        lineStart, drawLen, 
                        xOffset, y, 
                        20
                    );
                } else {
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT, so y is the top of the row.
                    this.main.drawText(
                        font, g, this.chars, 
                        lineStart, drawLen, 
                        xOffset, y, 
                        20
                    );
                }
            }
        }
    }

    //*************************************
    // 向前查找：先遇到 § 则该行处于高亮中，先遇到 | 或到达开头则不是
    //*************************************
    private final boolean isHighlighted(int lineIdx) {
        int pos = lineStart(lineIdx);
        while (true) {
            if (this.chars[pos] == '§') {
                return true;
            }
            if (this.chars[pos] == '|') {
                return false;
            }
            if (--pos < 0) {
                return false;
            }
        }
    }

    private final int lineStart(int lineIdx) {
        return this.lineStarts[lineIdx];
    }

    private final int lineEnd(int lineIdx) {
        // The last line runs to the end of the text.
        return lineIdx + 1 < this.lineCount ? this.lineStarts[lineIdx + 1] : this.length;
    }

    //*************************************
    // 去掉行内的 _（行尾的 _ 变为 -），并以空格补齐
    //*************************************
    private void normalizeLine(int lineIdx) {
        int end = lineEnd(lineIdx);
        int start = lineStart(lineIdx);
        int read = start;
        int write = start;

        while (write < end) {
            // Reading runs ahead of writing as underscores are dropped, and spaces fill the gap,
            // so the line keeps its length and later line starts stay valid; for example "ex_am_"
            // becomes "exam- ".
            char ch = read < end ? this.chars[read] : ' ';
            if (ch == '_') {
                if (read != end - 1) {
                    read++;
                    continue;
                }
                ch = '-';
            }
            this.chars[write] = ch;
            write++;
            read++;
        }
    }

    //*************************************
    // 将 text 复制到字符缓冲区并分行
    //*************************************
    void layoutText() {
        int lineCountTmp;

        synchronized (this.lock) {
            // Copies only length chars, the count setText took from the raw string.
            for (int i = 0; i < this.length; i++) {
                this.chars[i] = this.text.charAt(i);
            }

            // A normal font of -1 wraps with the fallback font; the wrap fills lineStarts and
            // returns the line count.
            if (this.normalFont == -1) {
                lineCountTmp = this.main.wrapTextWithFont(
                    this.chars,
                    this.length,
                    this.lineWidth,
                    this.lineStarts,
                    this.fallbackFont,
                    this.linesPerPage
                );
            } else {
                lineCountTmp = this.main.wrapText(
                    this.chars,
                    this.length,
                    this.lineWidth,
                    this.lineStarts,
                    this.normalFont,
                    this.linesPerPage,
                    false
                );
            }

            for (int i = 0; i < lineCountTmp; i++) {
                normalizeLine(i);
            }

            // Page, text and line count change together under the pager's own monitor, the one
            // paint and paintText hold, so a paint never sees the text cleared without the new
            // line count.
            synchronized (this) {
                this.page = 0;
                this.text = null;
                this.lineCount = lineCountTmp;
            }
        }
        GameFlow.markDirty(true);
    }

    //*************************************
    // 在已排版的 lineStarts 中查找给定 cursor 位置所属的行
    //*************************************
    private int findLine(int cursor) {
        int lastLine = 0;
        while (lastLine < this.lineCount) {
            if (this.lineStarts[lastLine] == cursor) {
                return lastLine;
            }
            if (this.lineStarts[lastLine] > cursor) {
                return lastLine - 1;
            }
            lastLine++;
        }
        return lastLine - 1;
    }

    //*************************************
    // 计算文本长度到光标位置的偏移量；用于 autoFit 模式下只渲染到光标处
    //*************************************
    private int cursorOffset(int length) {
        int lineIdx;
        if (this.cursor == 0) {
            return 0;
        }
        lineIdx = findLine(this.cursor);
        if (lineIdx == -1) {
            return 0;
        }
        // Example: cursor 25 on a line starting at 20 gives 5, capped at the line's drawable
        // length.
        return Main.minInt(length, this.cursor - this.lineStarts[lineIdx]);
    }

    //*************************************
    // 测量指定行的像素宽度（不计行尾空格）
    //*************************************
    private final int measureLine(int font, int line) {
        int lineStart = lineStart(line);
        // The last line ends at the end of the text, and the others end just before the next line
        // start; trailing spaces, including normalizeLine padding, are then left out of the width.
        int lastChar = line + 1 > this.lineCount - 1 ? this.length - 1 : lineStarts[line + 1] - 1;

        while (lastChar > 0 && this.chars[lastChar] == ' ') {
            lastChar--;
        }

        return this.main.textWidth(font, this.chars, lineStart, lastChar - lineStart + 1);
    }

    //*************************************
    // 触发文本排版（实现 Runnable 接口，供异步线程调用 layoutText）
    //*************************************
    public void run() {
        // Lets layout run on another thread; the lock and the monitor in layoutText guard the
        // shared fields.
        layoutText();
    }
    private Main main;
    /**
     * Start capacities: 1600 chars and 200 lines per text; setText grows them for a longer text.
     */
    private char[] chars = new char[1600];
    private int length;
    private short[] lineStarts = new short[200];
    private int lineCount;
    private int page;
    private int normalFont;
    private int highlightFont;
    private Object fallbackFont;
    private int normalColor;
    private int highlightColor;
    private int lineSpacing;

    private boolean ready;
    private long layoutParams;
    private int lineWidth;      // 文本行宽（像素）
    private int linesPerPage;   // 每页可显示的行数
    private int align = 4;      // 4=左对齐;1=居中;8=右对齐
    private String text;        // 待排版的原始文本；排版后置为 null
    private boolean autoFit = false;   // 是否按光标逐字显示
    private boolean followCursor = false; // 是否跟随光标显示
    private int startIndex;     // 文本起始索引
    private int cursor;         // 当前光标位置（用于 autoFit 模式）
    private int defaultStart;   // 默认起始位置备份
    private int selStart;       // 显示区域起始行
    private int selEnd;         // 显示区域结束行
    private boolean dirty;      // 是否需要完整重绘

    /**
     * setText and layoutText synchronize on this field.
     */
    private String lock = "UL";
    private int animFrame;

}
