/*
 * Keeps the selected images in a static list shared between screens, and turns a picked image's
 * Uri into a file path.
 */
package updateimg;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

// 在页面之间传递的已选图片
public class Bimp {
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();

	// 相册返回的图片的文件路径
	public static String path(Context context, Uri uri) {
		// A file Uri already carries its path. Other Uris are looked up in the media store's DATA
		// column, and only the first row is read.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String[] filePathColumn = { MediaStore.Images.Media.DATA };
		Cursor cursor = context.getContentResolver().query(uri, filePathColumn, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(cursor.getColumnIndex(filePathColumn[0]));
		cursor.close();
		return path;
	}
}
