package net.talveren.android.tracker.view;

import android.graphics.Rect;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The paddings of a nine-patch chunk as Bitmap.getNinePatchChunk() gives it: four counts, two
 * offsets, then the paddings left, right, top and bottom, in the platform's byte order.
 */
public class NinePatchChunk {

    public final Rect mPaddings = new Rect();

    public static NinePatchChunk deserialize(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder());
        NinePatchChunk chunk = new NinePatchChunk();
        // wasDeserialized, numXDivs, numYDivs, numColors, xDivsOffset, yDivsOffset
        buffer.position(4 + 4 + 4);
        // The four counts take a byte each, so the position is 12 and the paddings sit at bytes
        // 12, 16, 20 and 24. Data under 28 bytes throws BufferUnderflowException.
        chunk.mPaddings.left = buffer.getInt();
        chunk.mPaddings.right = buffer.getInt();
        chunk.mPaddings.top = buffer.getInt();
        chunk.mPaddings.bottom = buffer.getInt();
        return chunk;
    }
}
