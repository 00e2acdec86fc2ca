/*
 * Holds at most two camera frames between a producer calling addFrame and a consumer calling poll,
 * and every access to the list is guarded by the frames lock. The volatile stopped flag is set by
 * stop and cleared by start. While it is set, addFrame drops its input and an empty poll returns a
 * placeholder frame instead of null.
 */
package app.buffer;

import java.util.ArrayList;

import log.Logger;

public class FrameBuffer implements FrameSource {

    public final ArrayList<Frame> frames;
    public volatile boolean stopped = false;

    public FrameBuffer() {

        this.frames = new ArrayList<>();
    }

    public Frame current;

    @Override
    public void start() {
        stopped = false;
    }

    @Override
    public void clear() {
        synchronized (frames) {
            frames.clear();
        }
    }

    /**
     * 从缓存中拿出第一帧数据，取出后会从缓存区移除。
     * 如果没有数据则返回为空；已停止时返回一个placeholder为true的帧。
     *
     * @return 第一帧数据
     */
    @Override
    public Frame poll() {
        synchronized (frames) {
            if (frames.size() > 0) {
                return frames.remove(0);
            }
            if (stopped) {
                return new Frame(true);
            }
            return null;
        }
    }

    @Override
    public void setOrientation(float[] gravity) {

    }

    @Override
    public void stop() {
        stopped = true;
        cleanBuffers();
    }

    @Override
    public void flush() {
        cleanBuffers();
    }


    /**
     * 添加一帧数据，缓存中最多保留两帧。
     */
    public void addFrame(int height, int width, int rotation, byte[] frameData) {
        synchronized (frames) {
            if (stopped) {
                return;
            }
            // A third frame is dropped rather than replacing an older one, so poll returns frames
            // oldest first.
            if (frames.size() < 2) {
                // Frame's constructor does not read its fourth argument.
                current = new Frame(width, height, rotation, 300, frameData, false);
                frames.add(current);
            }
        }
    }

    /**
     * 清除目前的两个缓冲区
     */
    public final void cleanBuffers() {
        Logger.info("cleanDataBuffer");
        synchronized (frames) {
            frames.clear();
        }
        if (current != null) {
            current = null;
        }
    }
}
