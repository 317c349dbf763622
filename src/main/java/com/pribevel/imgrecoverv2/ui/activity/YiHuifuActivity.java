/*
 * Builds the grid from the files in SDImageRecover on external storage, treating each as a whole
 * image file marked price. For each file it reads the size, the format from its first bytes and
 * the dimensions, all on the main thread in onCreate. The grid hides selection, and
 * onItemLongClick opens the preview with the chosen photo and the whole list.
 */
package com.pribevel.imgrecoverv2.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.pribevel.imgrecoverv2.R;
import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.itf.AdapterDelegate;
import com.pribevel.imgrecoverv2.ui.adapter.ImageRecoverAdapter;
import com.pribevel.imgrecoverv2.util.FileUtil;
import com.pribevel.imgrecoverv2.util.ImageType;
import com.pribevel.imgrecoverv2.util.ImageUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * The recovered photos, those in SDImageRecover; a tap opens the paid preview.
 */
public class YiHuifuActivity extends BaseActivity implements AdapterDelegate {
    private final ArrayList<ImageInfo> imageInfos = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yi_huifu);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        ImageRecoverAdapter adapter = new ImageRecoverAdapter(this);
        adapter.setShowSelect(false);
        recyclerView.setAdapter(adapter);

        // listFiles returns null when the directory is missing or unreadable, which leaves the
        // grid empty; every entry is listed, subdirectories included.
        File[] files = new File(Environment.getExternalStorageDirectory(), "SDImageRecover").listFiles();
        if (files != null) {
            for (File file : files) {
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setImgPath(file.getAbsolutePath());
                imageInfo.setImageType(ImageType.IMAGE);
                imageInfo.setPrice(true);
                imageInfo.setImgSize(file.length());
                // For example, 1536000 bytes shows as "1.46MB".
                imageInfo.setImgSizeStr(FileUtil.GetFileSize(file.length()));
                imageInfo.setImageSuffix(ImageUtil.imageSuffix(file.getAbsolutePath()));
                // A file that does not decode gets 0 by 0.
                int[] whs = ImageUtil.getImageWidthHeight(file.getAbsolutePath());
                imageInfo.setImgWidth(whs[0]);
                imageInfo.setImgHeight(whs[1]);
                imageInfos.add(imageInfo);
            }
        }
        // The adapter gets its own list, while imageInfos stays whole for the preview's extra.
        adapter.setImageInfos(new ArrayList<>(imageInfos));
    }

    @Override
    public AppCompatActivity activity() {
        return this;
    }

    @Override
    public void showSelectPhotoCount(ImageInfo imageInfo, int position) {
    }

    @Override
    public void onItemLongClick(ImageInfo imageInfo) {
        // The preview receives the tapped photo and every listed photo, each as a parcelled copy.
        startActivity(new Intent(this, ImgYulanActivity.class)
                .putExtra(ImgYulanActivity.EXTRA_IMAGEINFO, imageInfo)
                .putParcelableArrayListExtra(ImgYulanActivity.EXTRA_IMAGEINFO_ARRAYS, imageInfos));
    }
}
