/*
 * Shows a static service screen whose image_1 view closes the activity when tapped; the activity
 * registers itself with Destroy when created.
 */
package com.example.carhelp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.example.carhelp.tools.Destroy;

public class ServiceActivity extends Activity implements View.OnClickListener {

    ImageView image_1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_service);
        Destroy.addActivity(ServiceActivity.this);
        image_1=(ImageView) this.findViewById(R.id.image_1);
        image_1.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // Clicks from any other view that shares this listener are ignored.
        if(v.getId()==R.id.image_1){
            this.finish();
        }
    }
}
