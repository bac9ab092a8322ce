/*
 * Takes a file path from the intent, shows its last name element as the title and decodes the
 * whole file into one ImageView. For example, /sdcard/a/b.jpg is titled b.jpg.
 */
package com.activity.defense;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.solverex.R;

import java.io.File;

/**
 * 查看图片：显示 IT_DATA_KEY 给出路径的图片，标题为文件名。
 */
public class MaViewBigImageActivity extends MaBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ma_view_big_image);
        setBackButton();

        String strPath = getIntent().getStringExtra("IT_DATA_KEY");
        // The return is needed because finish() only schedules the close, so the code below would
        // otherwise still run with a null path.
        if (strPath == null) {
            finish();
            return;
        }
        setTitle(new File(strPath).getName());

        // A missing or unreadable file leaves the view empty.
        ImageView ivBigImage = (ImageView) findViewById(R.id.iv_big_image);
        ivBigImage.setImageBitmap(BitmapFactory.decodeFile(strPath));
    }
}
