/*
 * Starts a scan in onCreate and follows two LiveData streams from ImageScanViewModel. The list of
 * found photos replaces the grid's data. Scan events either refresh the grid after a selection
 * change or update the remembered scan state. After each, showStatus rebuilds the status line from
 * the local copy of the list and that state. Grid taps go back to the view model through
 * showSelectPhotoCount, and the recover button hands the view model's current list to
 * PayViewModel.
 */
package com.pribevel.imgrecoverv2.ui.activity;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pribevel.imgrecoverv2.R;
import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.entity.ImageScan;
import com.pribevel.imgrecoverv2.itf.AdapterDelegate;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;
import com.pribevel.imgrecoverv2.ui.adapter.ImageRecoverAdapter;
import com.pribevel.imgrecoverv2.viewmodel.ImageScanViewModel;
import com.pribevel.imgrecoverv2.viewmodel.PayViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: scans at once and shows what it finds in a grid, with the scan's status.
 */
public class MainActivity extends BaseActivity implements AdapterDelegate {
    private ImageScanViewModel imageScanViewModel;
    private PayViewModel payViewModel;
    private ImageRecoverAdapter adapter;
    private TextView tv_status;
    /**
     * The local copy of the latest list; showStatus counts from it.
     */
    private List<ImageInfo> imageInfos = new ArrayList<>();
    /**
     * Starts at START_SCAN, so the status reads as scanning until the first event arrives.
     */
    private ImageScan.ImageScanState scanState = ImageScan.ImageScanState.START_SCAN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tv_status = findViewById(R.id.tv_status);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new ImageRecoverAdapter(this);
        recyclerView.setAdapter(adapter);

        ImageRecoverApplication application = ImageRecoverApplication.getInstance();
        // ViewModelProviders returns the same view model across configuration changes, so a
        // rotated screen keeps the scan's data.
        imageScanViewModel = ViewModelProviders.of(this, new ImageScanViewModel.ImageInfoFactory(application)).get(ImageScanViewModel.class);
        payViewModel = ViewModelProviders.of(this, new PayViewModel.PayViewModelFactory(application)).get(PayViewModel.class);
        imageScanViewModel.getImageInfoData().observe(this, new Observer<List<ImageInfo>>() {
            @Override
            public void onChanged(@Nullable List<ImageInfo> infos) {
                // A copy: the adapter must not be handed the list it keeps, nor the scan's own.
                imageInfos = new ArrayList<>(infos);
                adapter.setImageInfos(imageInfos);
                showStatus();
            }
        });
        imageScanViewModel.getImageScanData().observe(this, new Observer<ImageScan>() {
            @Override
            public void onChanged(@Nullable ImageScan imageScan) {
                ImageScan.ImageScanState state = imageScan.getImageScanState();
                if (state == ImageScan.ImageScanState.CHANGE || state == ImageScan.ImageScanState.CHECK) {
                    // Selection changed on the same photos, which the adapter's diff doesn't see.
                    adapter.notifyDataSetChanged();
                } else {
                    // Only scan-progress states are kept, so a CHANGE or CHECK event leaves the
                    // status word as it was.
                    scanState = state;
                }
                showStatus();
            }
        });

        findViewById(R.id.btn_all_select).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageScanViewModel.allSelect();
            }
        });
        findViewById(R.id.btn_all_unselect).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageScanViewModel.allUnselect();
            }
        });
        findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set here so the next status refresh reads stopped; a later event other than
                // CHANGE or CHECK replaces it.
                scanState = ImageScan.ImageScanState.CANCEL;
                imageScanViewModel.stopLoad();
            }
        });
        findViewById(R.id.btn_recover).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the view model's current value, not the local copy. The copy is shallow,
                // so both hold the same ImageInfo objects and the same selections.
                payViewModel.recoverPay(MainActivity.this, imageScanViewModel.getImageInfoData().getValue());
            }
        });
        // The scan starts only after both observers are attached.
        imageScanViewModel.loadImageInfos();
    }

    private void showStatus() {
        int selected = 0;
        // Counts the selected photos on every call. For example, 10 found with 3 selected, while
        // scanning, reads 正在扫描,找到10张,已选3张.
        for (ImageInfo imageInfo : imageInfos) {
            if (imageInfo.isSelect()) {
                selected++;
            }
        }
        // END_SCAN shows the scan as done and CANCEL as stopped; START_SCAN and SCANNING show it
        // as scanning.
        String state = scanState == ImageScan.ImageScanState.END_SCAN ? "扫描完成"
                : scanState == ImageScan.ImageScanState.CANCEL ? "已停止" : "正在扫描";
        tv_status.setText(state + ",找到" + imageInfos.size() + "张,已选" + selected + "张");
    }

    @Override
    public AppCompatActivity activity() {
        return this;
    }

    @Override
    public void showSelectPhotoCount(ImageInfo imageInfo, int position) {
        // Sends the photo's new selection and its grid position to the view model. The count is
        // then refreshed from the local copy, which holds the same ImageInfo objects.
        imageScanViewModel.selectImageInfo(imageInfo.isSelect(), position);
        showStatus();
    }

    @Override
    public void onItemLongClick(ImageInfo imageInfo) {
        // The photo travels as a Parcelable, so the preview gets a copy, and changes made there do
        // not reach this list.
        startActivity(new Intent(this, ImgYulanActivity.class).putExtra(ImgYulanActivity.EXTRA_IMAGEINFO, imageInfo));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Called on every destroy, rotation included, while the view model itself survives
        // rotation.
        imageScanViewModel.onDestroy();
    }
}
