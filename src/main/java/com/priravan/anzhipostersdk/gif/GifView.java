/*
 * Shows either an animated GIF or a still image in an ImageView. setGifPath stops any running
 * animation, opens the file and picks GIF mode by a case-insensitive ".gif" suffix. setGifStream
 * then either decodes the stream with GifDecoder and starts a GifPlayer on this view, or sets the
 * decoded bitmap as the background. The decoder and the player are held only through weak
 * references, so this view does not keep them from being garbage collected.
 */
package com.priravan.anzhipostersdk.gif;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public class GifView extends ImageView {
	
	/**
	 * Weak reference to the decoded GifDecoder; it is handed to GifPlayer as well, so the player
	 * reads the frames through this same reference.
	 */
	private WeakReference sourceRef;
	/**
	 * Weak reference to the running GifPlayer, read only by stopGif.
	 */
	private WeakReference gifRef;

	public GifView(Context context) {
		super(context);
	}

	public GifView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Stops the player if it has not been collected, then clears the reference so a repeated call
	 * does nothing.
	 */
	private void stopGif() {
		if (gifRef != null) {
			if (gifRef.get() != null) {
				((GifPlayer)gifRef.get()).stop();
			}
			gifRef = null;
		}
	}

	/**
	 * Does not call stopGif itself; only setGifPath does. In GIF mode the stream goes to the
	 * decoder and is not closed here. In still mode it is closed after decoding, and a close
	 * failure is only printed.
	 */
	public void setGifStream(InputStream gifInputStream, boolean isGif) {
		if (isGif) {
			GifDecoder gifObj = GifDecoder.decode(gifInputStream);
			sourceRef = new WeakReference(gifObj);
			gifRef = new WeakReference(new GifPlayer(this, sourceRef));
			((GifPlayer)gifRef.get()).start();
		} else {
			setBackgroundDrawable(new BitmapDrawable(gifInputStream));
			try {
				gifInputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public void setGifPath(String path) throws FileNotFoundException {
		try {
			stopGif();
			File file = new File(path);
			if (!file.exists()) {
				throw new Exception("setGifImage is null!");
			}
			InputStream gifInputStream = new FileInputStream(file);
			if (gifInputStream == null) {
				throw new Exception("setGifImage is null!");
			}
			// Example: "a.GIF" gives true. A path shorter than four characters gives a negative
			// offset, so regionMatches returns false and the file is shown as a still image.
			boolean isGif = path.regionMatches(true, path.length() - 4, ".gif", 0, 4);
			setGifStream(gifInputStream, isGif);
		} catch (Throwable thrown) {
			// Rethrows any failure unchanged, including the checked Exception for a missing file,
			// even though only FileNotFoundException is declared.
			throw sneakyThrow(thrown);
		}
	}

	// 不声明受检异常而直接抛出原异常
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so it never fails and the original throwable propagates. The
		// RuntimeException return type only lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}
