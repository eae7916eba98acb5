/*
 * Static screen built from the activity_guanyuwomen layout, whose fankui_back image closes it.
 */
package com.example.carhelp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.example.carhelp.tools.Destroy;

public class GuanYuWoMenActivity extends Activity {
	ImageView image_1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guanyuwomen);
		Destroy.addActivity(GuanYuWoMenActivity.this);
		image_1 = (ImageView)findViewById(R.id.fankui_back);
		image_1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
}
}
