/*
 * Shows recovered images one per page in a ViewPager of YulanFragment pages, and lets the user
 * select pages and start a paid recovery from a bottom panel. When the intent's ImageInfo is a
 * paid item, no view models are created, the list comes from the intent and the bottom panel is
 * hidden. Otherwise ImageScanViewModel and PayViewModel are observed: scan states swap the bottom
 * panel between a loading view and the select/recover panel, and list updates reload the pages.
 * The local imageInfos copy, currentPosition and currentImageInfo tie the pager, the title and the
 * select label together. Select and unselect update the view model, the local copy and the live
 * fragment by the same index.
 */
package com.pribevel.imgrecoverv2.ui.activity;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProvider;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pribevel.imgrecoverv2.R;
import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.entity.ImageScan;
import com.pribevel.imgrecoverv2.itf.Filter;
import com.pribevel.imgrecoverv2.ui.ImageRecoverApplication;
import com.pribevel.imgrecoverv2.ui.fragment.YulanFragment;
import com.pribevel.imgrecoverv2.viewmodel.ImageScanViewModel;
import com.pribevel.imgrecoverv2.viewmodel.PayViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * @ClassName: ImgYulanActivity
 * @Description: 图片预览  显示图片  可以选择是否恢复
 */
public class ImgYulanActivity extends BaseActivity implements YulanFragment.OnYulanFragmentListener {

    public static final String EXTRA_IMAGEINFO = "EXTRA_IMAGEINFO";//付费item

    public static final String EXTRA_IMAGEINFO_ARRAYS = "EXTRA_IMAGEINFO_ARRAYS";//付费 arrayList

    /**
     * Index of the page on screen, set by page changes and by showCurrentPager. Select and
     * unselect use it as the index into both the view model list and the local copy.
     */
    private AtomicInteger currentPosition = new AtomicInteger(0);

    /**
     * Starts as the intent's item and is matched by equals after each list reload to keep the same
     * image on screen. Its being null or paid decides the mode and whether the count label is
     * updated.
     */
    private AtomicReference<ImageInfo> currentImageInfo = new AtomicReference<>();

    private AppCompatActivity context;

    private ViewPager viewPager;

    /**
     * Copy of the list the pager shows, replaced as a whole by showCurrentPager; the adapter reads
     * its size and items.
     */
    private ArrayList<ImageInfo> imageInfos = new ArrayList<>();

    private YulanPagerAdapter adapter;


    private View cell_recover_loading_bottom;//加载中 view  底部

    private View cell_recover_bottom;//加载完成 view  底部

    private ImageScanViewModel imageScanViewModel;

    private PayViewModel payViewModel;

    /**
     * The text of tv_xuanzhe doubles as the selection state of the current page: "选择" means not
     * selected, "不选" means selected.
     */
    private TextView tv_xuanzhe, tv_yixuanzhe;

    private ImageView iv_xuanzhe;

    private LinearLayout ll_xuanzhe, ll_huifu;

    private LinearLayout ll_bottom;

    private RelativeLayout rl_root;

    private ViewModelProvider provider;

    private ViewModelProvider payProvider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_img_yulan);
        context = this;
        getSupportActionBar().setTitle("照片预览");
        if (getIntent() != null) {
            ImageInfo imageinfo = getIntent().getParcelableExtra(EXTRA_IMAGEINFO);
            currentImageInfo.set(imageinfo);
        }
        // In paid mode imageScanViewModel and payViewModel stay null, and nothing observes scan or
        // list changes.
        if (currentImageInfo.get() == null || !currentImageInfo.get().isPrice()) {
            initViewModel();
        }
        // Must run before any showCurrentPager call, since that uses the adapter created here.
        initView();
        // With no view model (paid mode) this falls through to showRecoveryView, and the panel is
        // then hidden below.
        if (imageScanViewModel != null && imageScanViewModel.isLoading()) {
            showLoadingView();
        } else {
            showRecoveryView();
        }
        if (getIntent() != null) {
            if (currentImageInfo.get() != null && currentImageInfo.get().isPrice()) {
                ll_bottom.setVisibility(View.GONE);
                // This local list shadows the field; showCurrentPager copies it into the field.
                ArrayList<ImageInfo> imageInfos = getIntent().getParcelableArrayListExtra(EXTRA_IMAGEINFO_ARRAYS);
                showCurrentPager(imageInfos);
            } else {
                // If the view model has no list yet, showCurrentPager returns early and the pager
                // fills once the observer delivers one.
                showCurrentPager(imageScanViewModel.getImageInfoData().getValue());
                ll_bottom.setVisibility(View.VISIBLE);
            }
        } else {
            finish();
        }
    }

    private void initView() {
        rl_root = findViewById(R.id.rl_root);
        ll_bottom = findViewById(R.id.ll_bottom);
        viewPager = findViewById(R.id.viewPager);
        adapter = new YulanPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                currentPosition.set(position);
                currentImageInfo.set(imageInfos.get(position));
                // Title is the 1-based page over the total, e.g. position 2 of 10 gives "3/10(张)".
                getSupportActionBar().setTitle((currentPosition.get() + 1) + "/" + (imageInfos.size()) + "(张)");
                if (currentImageInfo.get().isSelect()) {
                    uiSelect();
                } else {
                    uiUnselect();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // The hint overlay appears only on the first visit; the flag is cleared before the overlay
        // is added, so it is not shown again even if the user leaves without tapping the button.
        SharedPreferences sp = context.getSharedPreferences("img_recover_config", Context.MODE_PRIVATE);
        boolean yulan_first = sp.getBoolean("yulan_first", true);//是否第一次進入 默認是
        if (yulan_first) {
            sp.edit().putBoolean("yulan_first", false).apply();
            final View tishi = LayoutInflater.from(context).inflate(R.layout.yulan_tishi, null);
            View btn_zhidao = tishi.findViewById(R.id.btn_zhidao);
            btn_zhidao.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    rl_root.removeView(tishi);
                }
            });
            // Returning true consumes every touch, so the pager underneath can't be swiped while
            // the overlay covers it.
            tishi.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
            rl_root.addView(tishi, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * 初始化 viewmodel
     */
    private void initViewModel() {
        ImageScanViewModel.ImageInfoFactory factory = new ImageScanViewModel.ImageInfoFactory(ImageRecoverApplication.getInstance());
        // Both providers are scoped to this activity, so the view models are shared with anything
        // else asking this activity for them.
        provider = ViewModelProviders.of(this, factory);
        imageScanViewModel = provider.get(ImageScanViewModel.class);
        final PayViewModel.PayViewModelFactory payViewModelFactory = new PayViewModel.PayViewModelFactory(ImageRecoverApplication.getInstance());
        payProvider = ViewModelProviders.of(this, payViewModelFactory);
        payViewModel = payProvider.get(PayViewModel.class);
        // Observers are attached only after both view models exist, because the handlers use them.
        subViewModel();
    }

    /**
     * 反初始化
     */
    private void uninitViewModel() {
        if (imageScanViewModel != null) {
            imageScanViewModel.getImageInfoData().removeObservers(this);
        }
    }

    private void subViewModel() {
        //监听 更新
        imageScanViewModel.getImageInfoData().observe(this, new Observer<List<ImageInfo>>() {
            @Override
            public void onChanged(@Nullable List<ImageInfo> imageInfos) {
                showCurrentPager(imageInfos);
            }
        });
        //监听扫描状态
        imageScanViewModel.getImageScanData().observe(this, new Observer<ImageScan>() {
            @Override
            public void onChanged(@Nullable ImageScan imageScan) {
                // START_SCAN shows the loading panel, CHANGE reloads pages, END_SCAN shows the
                // select/recover panel, and CHECK refreshes the count and pages; other states are
                // ignored.
                if (imageScan.getImageScanState() == ImageScan.ImageScanState.START_SCAN) {
                    showLoadingView();
                } else if (imageScan.getImageScanState() == ImageScan.ImageScanState.CHANGE) {
                    showCurrentPager(imageScanViewModel.getImageInfoData().getValue());
                } else if (imageScan.getImageScanState() == ImageScan.ImageScanState.END_SCAN) {
                    showRecoveryView();
                } else if (imageScan.getImageScanState() == ImageScan.ImageScanState.CHECK) {
                    showSelectPhotoCount();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * 显示当前页面
     *
     * @param imageInfos
     */
    private void showCurrentPager(@Nullable List<ImageInfo> imageInfos) {
        // A null or empty list is ignored, so the pages already shown stay.
        if (imageInfos == null || imageInfos.size() == 0) return;
        ImgYulanActivity.this.imageInfos.clear();
        ImgYulanActivity.this.imageInfos.addAll(imageInfos);
        // The adapter is told first so the pager's page count covers the new list before
        // setCurrentItem.
        adapter.notifyDataSetChanged();
        // If the current image is not in the new list, the page and title are left unchanged.
        // Example: found at index 4 of 12 gives page 4 and title "5/12(张)".
        int position = findPosition(ImgYulanActivity.this.imageInfos, currentImageInfo.get());
        if (position >= 0) {
            viewPager.setCurrentItem(position);
            currentPosition.set(position);
            // Takes the instance from the list so later selection flags refer to the list's own
            // object.
            currentImageInfo.set(ImgYulanActivity.this.imageInfos.get(position));
            getSupportActionBar().setTitle((currentPosition.get() + 1) + "/" + (ImgYulanActivity.this.imageInfos.size()) + "(张)");
        }
    }

    /**
     * 判断当前imageinfo所在列表的位置
     *
     * @param imageInfos
     * @param imageInfo
     * @return
     */
    private int findPosition(List<ImageInfo> imageInfos, ImageInfo imageInfo) {
        // Returns the first index whose item equals the given one, or -1 for a null or empty list
        // or no match.
        if (imageInfos == null || imageInfos.size() == 0) return -1;
        for (int i = 0; i < imageInfos.size(); i++) {
            final ImageInfo iminfo = imageInfos.get(i);
            if (iminfo.equals(imageInfo)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 选择和取消
     */
    private void selectImage() {
        // The label text is the state here: "选择" means the page is not selected, so a tap selects
        // it; any other text unselects.
        if ("选择".equals(tv_xuanzhe.getText().toString())) {
            select();
        } else {
            unselect();
        }
    }

    /**
     * 取消选中图片
     */
    private void unselect() {
        // Order matters: the view model is updated before the count, because showSelectPhotoCount
        // counts the view model list, not the local copy.
        uiUnselect();
        imageScanViewModel.selectImageInfo(false, currentPosition.get());
        imageInfos.get(currentPosition.get()).setSelect(false);
        // Reaches the fragment only if it is still live in the adapter's cache.
        adapter.updateChecked(false, currentPosition.get());
        showSelectPhotoCount();
    }

    private void uiUnselect() {
        // The label exists only after showRecoveryView has inflated the panel; before that this
        // does nothing.
        if (tv_xuanzhe != null) {
            tv_xuanzhe.setText("选择");
            iv_xuanzhe.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_select_all));
        }
    }

    /**
     * 选择图片
     */
    private void select() {
        uiSelect();
        imageScanViewModel.selectImageInfo(true, currentPosition.get());
        imageInfos.get(currentPosition.get()).setSelect(true);
        adapter.updateChecked(true, currentPosition.get());
        showSelectPhotoCount();
    }

    private void uiSelect() {
        if (tv_xuanzhe != null) {
            tv_xuanzhe.setText("不选");
            iv_xuanzhe.setBackgroundDrawable(getResources().getDrawable(R.drawable.img_unselect_all));
            // getItemPosition isn't overridden, so existing pages keep their fragments; the
            // refresh mainly updates the count.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * 显示恢复面板  所有图片扫描结束的状态
     */
    private void showRecoveryView() {
        // The panel and its click listeners are created once and reused each time the scan ends.
        if (cell_recover_bottom == null) {
            cell_recover_bottom = LayoutInflater.from(context).inflate(R.layout.cell_recover_bottom, null);
            ll_xuanzhe = cell_recover_bottom.findViewById(R.id.ll_xuanzhe);
            ll_huifu = cell_recover_bottom.findViewById(R.id.ll_huifu);
            tv_xuanzhe = cell_recover_bottom.findViewById(R.id.tv_xuanzhe);
            tv_xuanzhe.setText("选择");
            tv_yixuanzhe = cell_recover_bottom.findViewById(R.id.tv_yixuanzhe);
            iv_xuanzhe = cell_recover_bottom.findViewById(R.id.iv_xuanzhe);
            ll_xuanzhe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage();
                }
            });
            ll_huifu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the whole list currently held by the view model, selected or not.
                    payViewModel.recoverPay(context, imageScanViewModel.getImageInfoData().getValue());
                }
            });
        }
        // The label follows the current image, also where no page change reports it: the first
        // page, or a panel shown only when the scan ends.
        if (currentImageInfo.get() != null && currentImageInfo.get().isSelect()) {
            uiSelect();
        } else {
            uiUnselect();
        }
        // Replaces whatever is in the bottom area, such as the loading panel.
        ll_bottom.removeAllViews();
        ll_bottom.addView(cell_recover_bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        showSelectPhotoCount();
    }

    /**
     * 显示加载面板  正在扫描的状态  添加loading view
     */
    private void showLoadingView() {
        // Inflated once and reused for later scans.
        if (cell_recover_loading_bottom == null) {
            cell_recover_loading_bottom = LayoutInflater.from(context).inflate(R.layout.cell_recover_loading_bottom, null);
        }
        ll_bottom.removeAllViews();
        ll_bottom.addView(cell_recover_loading_bottom, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        uninitViewModel();
    }

    /**
     * 获取当前activity
     *
     * @return
     */
    public AppCompatActivity activity() {
        return this;
    }

    /**
     * 选中照片的数量
     */
    public void showSelectPhotoCount() {
        // Skipped until the panel exists, when there is no current image, or for a paid item.
        // Counts across the view model's full list, e.g. 3 selected of 20 gives "已选3张".
        if (tv_yixuanzhe != null && !(currentImageInfo.get() == null || currentImageInfo.get().isPrice())) {
            final List<ImageInfo> infos = imageScanViewModel.getImageInfoData().getValue();
            final int count = listCount(infos, new Filter<ImageInfo>() {
                @Override
                public boolean accept(ImageInfo imageInfo) {
                    return imageInfo.isSelect();
                }
            });
            tv_yixuanzhe.setText("已选" + count + "张");
        }
    }

    /**
     * 集合计数
     *
     * @param old
     * @param filter
     * @return
     */
    private int listCount(List<ImageInfo> old, Filter<ImageInfo> filter) {
        // A null or empty list counts as 0.
        int count = 0;
        if (old != null && !old.isEmpty()) {
            for (ImageInfo imageInfo : old) {
                if (filter.accept(imageInfo)) {
                    ++count;
                }
            }
        }
        return count;
    }

    @Override
    public void onYulanSelect(boolean select, int position) {
        if (select) {
            select();
        } else {
            unselect();
        }
    }

    /**
     * viewpager 适配器
     */
    private class YulanPagerAdapter extends FragmentStatePagerAdapter {
        /**
         * Cache of live fragments by page index, so updateChecked can reach the fragment on
         * screen.
         */
        private Map<Integer, YulanFragment> fragments = new HashMap<>();

        public YulanPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public Fragment getItem(int position) {
            // A cached fragment is returned instead of making a new one for the same index.
            if (fragments.get(position) != null) {
                return fragments.get(position);
            }
            // Each page gets its image and its index at creation.
            final YulanFragment yulanFragment = YulanFragment.newInstance(imageInfos.get(position), position);
            fragments.put(position, yulanFragment);
            return yulanFragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Removed from the cache so updateChecked never reaches a destroyed page.
            fragments.remove(position);
        }

        @Override
        public int getCount() {
            // An empty list gives zero pages.
            if (imageInfos != null && imageInfos.size() != 0) {
                return imageInfos.size();
            }
            return 0;
        }

        public void updateChecked(boolean select, int index) {
            // If no live fragment has this index, no page is updated.
            final YulanFragment yulanFragment = fragments.get(index);
            if (yulanFragment != null) {
                yulanFragment.updateChecked(select);
            }
        }

    }
}
