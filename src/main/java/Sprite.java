/*
 * Draws one frame of an image-based sprite described by a byte definition: a seven-byte header of
 * flags, frame delay, x and y offset, cell width, cell height and one byte the constructor skips,
 * then an optional table of four bytes per frame. A tick value divided by the delay and wrapped by
 * the frame count picks the frame, and the frame table, when present, maps it to an image cell, a
 * transform and an extra offset. Sprites with a cell width draw one grid cell through
 * Main.drawRegion, anchored by the flags, while a zero cell width draws the whole image through
 * Main.drawImage.
 */
import javax.microedition.lcdui.Graphics;

// 精灵：按定义数据绘制图像中的单元格或整幅图像
final class Sprite {
private final byte cellHeight;

private static final byte FLAG_HCENTER = 1;
private static final byte FLAG_VCENTER = 2;
private static final byte FLAG_RIGHT = 8;
private static final byte FLAG_BOTTOM = 32;

private final byte cellWidth;

// 帧表中每帧占用的字节数
private static final int BYTE_OFFSET = 4;
// 图像像素宽度
static final int imageWidth(Object image) {
    return Main.imageWidth(image);
}

private final short frameDivisor;

// 图像像素高度
static final int imageHeight(Object image) {
    return Main.imageHeight(image);
}

// 帧号偏移
private static final int FRAME_OFFSET = 0;
// 变换偏移
private static final int TRANSFORM_OFFSET = 1;
// X 偏移
private static final int OFFSET_X = 2;
// Y 偏移
private static final int OFFSET_Y = 3;
// 获取精灵宽度
final int getWidth() {
    // A cell width of 0 means the whole image is one frame, so the full image width is used.
    if (cellWidth == 0) {
        return imageWidth(getImage(0));
    }
    return cellWidth;
}

private final byte flags;

// 变换数据表（可选；形如 [frame, transform, dx, dy] 列）
private final byte[] frameTable;

// 获取精灵高度
final int getHeight() {
    if (cellHeight == 0) {
        return imageHeight(getImage(0));
    }
    return cellHeight;
}

private int frameIndex = 0;
// 精灵图像
private Object image;

// 帧数
private short frameCount;
// 获取指定帧图像（简单实现返回 image）
final Object getImage(int index) {
    return this.image;
}

// 初始化精灵
Sprite(Object image, byte[] def) {
    this.image = image;

    int offset = 0;
    this.flags = def[offset++];
    byte delay = def[offset++];
    // The high bit scales the low seven bits by 10: 0x83 gives a divisor of 30, while 0x05 gives
    // 5.
    if ((delay & 0x80) != 0) {
        this.frameDivisor = (short) ((delay & 0x7F) * 10);
    } else {
        this.frameDivisor = (short) (delay & 0x7F);
    }
    this.offsetX = def[offset++];
    this.offsetY = def[offset++];
    this.cellWidth = def[offset++];
    this.cellHeight = def[offset++];
    offset++;

    int transformLen = def.length - offset;
    if (transformLen > 0) {
        this.frameTable = new byte[transformLen];
        System.arraycopy(def, offset, this.frameTable, 0, this.frameTable.length);
    } else {
        this.frameTable = null;
    }

    this.frameCount = (short) countFrames();
}

// 计算精灵帧数（依赖 cellWidth/cellHeight 或 frameTable）
final private int countFrames() {
    if (this.frameTable != null) {
        return this.frameTable.length / BYTE_OFFSET;
    }
    if (this.cellWidth == 0) {
        return 1;
    }
    int imageWidth = imageWidth(this.getImage(0));
    int imageHeight = imageHeight(this.getImage(0));
    // A 64 by 32 image with 16 by 16 cells has 4 columns times 2 rows, so 8 frames.
    return imageWidth / this.cellWidth * (imageHeight / this.cellHeight);
}

// X 偏移
private final byte offsetX;

// 绘制精灵（使用当前帧）
final void draw(Graphics g, int x, int y) {
    drawFrame(g, x, y, this.frameIndex);
}

// Y 偏移
private final byte offsetY;

// 绘制指定帧
final void drawFrame(Graphics g, int x, int y, int index) {
    int drawX = x + this.offsetX;
    int drawY = y + this.offsetY;
    int idx = 0;
    byte transformFrame = 0;

    // A divisor of 0 keeps frame 0; otherwise, with divisor 3 and 4 frames, tick 14 gives 14 / 3 =
    // 4, which wraps to frame 0.
    if (this.frameDivisor > 0) {
        idx = index / this.frameDivisor % this.frameCount;
    }

    if (this.frameTable != null) {
        int tableIndex = idx * BYTE_OFFSET;
        transformFrame = this.frameTable[tableIndex + TRANSFORM_OFFSET];
        drawX += this.frameTable[tableIndex + OFFSET_X];
        drawY += this.frameTable[tableIndex + OFFSET_Y];
        // The table entry's frame byte replaces the computed index, so the table can reorder or
        // repeat cells.
        idx = this.frameTable[tableIndex + FRAME_OFFSET];
    }

    if (this.cellWidth > 0) {
        // Right and bottom take precedence over centering; these anchors adjust only grid cells,
        // and whole images get the flags through drawImage.
        if ((this.flags & FLAG_RIGHT) > 0) {
            drawX -= this.cellWidth;
        } else if ((this.flags & FLAG_HCENTER) > 0) {
            drawX -= this.cellWidth / 2;
        }

        if ((this.flags & FLAG_BOTTOM) > 0) {
            drawY -= this.cellHeight;
        } else if ((this.flags & FLAG_VCENTER) > 0) {
            drawY -= this.cellHeight / 2;
        }

        if (transformFrame % 2 == 1) {
            // 当变换索引为奇数时，交换宽高
            Main.drawRegion(g, drawX, drawY, this.cellHeight, this.cellWidth,
                    this.getImage(0), idx, transformFrame);
        } else {
            Main.drawRegion(g, drawX, drawY, this.cellWidth, this.cellHeight,
                    this.getImage(0), idx, transformFrame);
        }
    } else {
        Main.drawImage(g, this.getImage(idx), drawX, drawY, this.flags, transformFrame);
    }
}

private int spare = 0;
}
