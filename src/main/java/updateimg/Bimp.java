package updateimg;

import java.util.ArrayList;

// 在页面之间传递的已选图片
public class Bimp {
	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
}
