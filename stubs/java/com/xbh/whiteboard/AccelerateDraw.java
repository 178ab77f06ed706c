package com.xbh.whiteboard;

/**
 * Plain stand-in for the XBH whiteboard's accelerated drawing, a device library that is not
 * served. Acceleration is never enabled here.
 */
public final class AccelerateDraw {

    public static boolean enabled = false;

    private static final AccelerateDraw INSTANCE = new AccelerateDraw();

    private AccelerateDraw() {
    }

    public static AccelerateDraw getInstance() {
        return INSTANCE;
    }

    /** Pauses or resumes posting the drawing surface. */
    public void setSurfacePost(boolean post) {
    }
}
