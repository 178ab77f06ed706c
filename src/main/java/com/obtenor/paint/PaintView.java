/*
 * Static front end to the native draw_c library: its static block detects an x86 ABI, loads the
 * library and forces the ACCELERATE flag off. Most methods are native declarations or thin
 * forwards to Utils, RSA and PanelUtils. Touch handling pauses AccelerateDraw surface posting on
 * ACTION_DOWN and resumes it on ACTION_UP. When AccelerateDraw is off and ACCELERATE is on, an up
 * event is passed to the private native touch instead. The static context must be assigned before
 * getA or getB is called, because both pass it on.
 */
package com.obtenor.paint;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.view.MotionEvent;

import com.obtenor.paint.utils.PanelUtils;
import com.obtenor.paint.utils.RSA;
import com.obtenor.paint.utils.Utils;
import com.obtenor.paint.utils.XLog;
import com.xbh.whiteboard.AccelerateDraw;

public class PaintView {

	private static boolean stopDraw = true;

	public static final boolean is2861 = false;
	public static final boolean is648 = false;
	public static final boolean is828 = false;
	public static final boolean is3288 = false;
	public static final boolean isBSD = false;
	public static final boolean is811 = false;
	public static boolean is4k = false;

	public static boolean is648() {
		return is648;
	}

	public static boolean is811() {
		return is811;
	}

	public static boolean isPad() {
		return true;
	}

	//设置系统属性

	public static void setSystemProperty(String key, String val) {
		Utils.setSystemProperty(key, val);
	}
	public static String getSystemProperty(String key, String defaul) {
		return Utils.getSystemProperty(key, defaul);
	}

	/**
	 * Shared by getA and getB; stays null until a caller assigns it.
	 */
	public static Context context = null;

	public static boolean ACCELERATE = false;
	public static boolean is4kOverride = false;
	public static boolean X86 = false;

	public static native String getQiniuAccessKey();

	public static native String getQiniuSecretKey();

	public static native String getRsaPublice();

// RSA 公钥解密    
	public static String decryptByPublic(String data) {
	    return RSA.decryptByPublic(data);
	}

	public static native String getCustomerName();
	
	public static native String getInfo();
	
	/**
	 * Calls PanelUtils.chs with the shared context and 2, then always returns an empty string.
	 */
	public static String getB() {
		PanelUtils.chs(context, 2);
		return "";
	}

	/**
	 * 获取当前应用签名SHA1
	 */
	public static String getA() {
		return Utils.getSHA1Signature(context);
	}

	/**
	 * Always returns true; signX runs only on a non-x86 device with ACCELERATE set, and its result
	 * is discarded.
	 */
	public static boolean signDev(String info, String passwd) {
		if (!X86 && isAccelerate()) {
			signX(info, passwd);
		}
		return true;
	}

	public static void setStopDraw(boolean isStop) {

	}

	/**
	 * Only ACTION_DOWN and ACTION_UP have an effect, and the coordinates and pointer id are
	 * ignored; for example, ACTION_MOVE does nothing and still returns 0.
	 */
	public final static int doTouch(float x, float y, int action, int pointId) {
		if (action == MotionEvent.ACTION_DOWN) {
			touchDown();
		} else if (action == MotionEvent.ACTION_UP) {
			touchUp();
		}
		return 0;
	}

	private static int _touch(float x, float y, int action, int pointId) {
		return touch(x, y, action, pointId);
	}

	public static final boolean isAccelerate() {
		return ACCELERATE;
	}
	
	public final static void touchDown() {
		// Stops surface posting while a finger is down; touchUp turns it back on.
		if (AccelerateDraw.enabled) {
			AccelerateDraw.getInstance().setSurfacePost(false);
		}
	}

	
	public final static void touchUp() {
		if (AccelerateDraw.enabled) {
			AccelerateDraw.getInstance().setSurfacePost(true);
		} else if (ACCELERATE) {
			_touch(0, 0, MotionEvent.ACTION_UP, 0);
		}
	}

	public static int erase(Rect r) {
		// Passes left, top, right and bottom, in that order, to the native four-int erase.
		return erase(r.left, r.top, r.right, r.bottom);
	}
	

	static {
		Utils.getSystemProperty("persist.draw.acc", "");
		XLog.dbg("acc: " + "false");
		// The first ABI whose name contains "x86" sets X86 and ends the loop. ChAi's static block
		// reads X86, which makes the JVM initialise this class first, so the flag is set before
		// ChAi decides whether to load its library.
		for (String abi : Build.SUPPORTED_ABIS) {
			XLog.dbg("abi: " + abi);
			if (abi.contains("x86")) {
				X86 = true;
				break;
			}
		}
		XLog.dbg("load normal");
		// draw_c is loaded on every ABI, including x86.
		System.loadLibrary("draw_c");
		// ACCELERATE starts false; isAccelerate returns true only if a caller sets the public
		// field later.
		ACCELERATE = false;
	}
	
	public static native int setScreen(int width, int height);
	public static native int initDraw(int dpi);
	public static native int release();
	
	public static native int liteInit();

	public static native void showPoint(float x, float y);
	
	
	public static native int handle(int width, int height, int oldx, int oldy, Bitmap bitmap);
	public static native int handleOffset(int width, int height, int offx, int offy, int oldx, int oldy,
			Bitmap bitmap);
	public static native int writeRect(int width, int height, int offx, int offy, int[] data);
	public static native int clean(int width, int height, int offx, int offy);
	public static native int erase(int width, int height, int offx, int offy);
	public static native int getPixels(int width, int height, int offx, int offy, int[] output);
	public static native int getPagePixels(int index, int[] output);
	

	public static native int isSigned();
	public static native int sign(String passwd);
	public static native int signInfo(String info, String passwd);
	public static native int signX(String info, String passwd);
	private static native int touch(float x, float y, int action, int pointId);
}
