/*
 * Defines how a frame producer and its consumer work together. It also defines Frame, which
 * carries one image's size, rotation and pixel bytes, plus a placeholder flag that marks the
 * end-of-stream frame sent after stop.
 */
package app.buffer;

public interface FrameSource {
    /**
     * 一帧的数据，以及一帧的信息
     */
    class Frame {
        public Frame(boolean placeholder) {
            // Whatever argument is passed, this builds a placeholder frame with zero width, height
            // and rotation and null data.
            this(0, 0, 0, 0, null, true);
        }

        public Frame(int width, int height, int rotation, float deprecated, byte[] currentFrameData, boolean placeholder) {
            this.width = width;
            this.height = height;
            this.rotation = rotation;

            // A null array leaves data at its default of null rather than throwing.
            if (currentFrameData != null) {
                this.data = currentFrameData;
            }

            this.placeholder = placeholder;

        }

        public int width;
        public int height;
        public int rotation;
        public byte[] data;
        public boolean placeholder;

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getRotation() {
            return rotation;
        }

        public byte[] getData() {
            return data;
        }

        public boolean isPlaceholder() {
            return placeholder;
        }
    }

    /**
     * 开始接收数据
     */
    void start();

    /**
     * 清除数据集
     */
    void clear();

    /**
     * 获取第一帧数据，取出后会从缓存区移除。
     */
    Frame poll();

    /**
     * FrameBuffer implements this as an empty method.
     */
    void setOrientation(float[] gravity);

    /**
     * 停止一切工作，并清除缓存中的数据，并向消费方发送一个终止帧的帧，置placeholder为true的一帧数据已告知消费方
     */
    void stop();

    void flush();
}
