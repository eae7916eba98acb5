/*
 * Shows the image whose address arrives in the "pic" extra, loaded through the shared ImageLoader,
 * and closes when the image is tapped. The loader must be initialised before this screen opens.
 */
package com.example.carhelp.welcome;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.example.carhelp.R;
import com.example.carhelp.tools.Destroy;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 查看一张大图, 点击关闭
 */
public class ImageActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_image);
		Destroy.addActivity(this);
		ImageView image_pic = (ImageView) findViewById(R.id.image_pic);
		ImageLoader.getInstance().displayImage(getIntent().getStringExtra("pic"), image_pic);
		image_pic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// finish returns to the screen that opened this one.
				finish();
			}
		});
	}
}
