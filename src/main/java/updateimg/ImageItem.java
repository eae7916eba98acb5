/*
 * A mutable holder for one picked image's bitmap, which stays null until setBitmap is called.
 */
package updateimg;

import android.graphics.Bitmap;

// 待上传的一张图片
public class ImageItem {
	private Bitmap bitmap;

	public Bitmap getBitmap() {
		return bitmap;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
