/*
 * Shows a list of image items as square cells, each one third of the screen wide, with the image's
 * dimensions, suffix and size, and a checkbox for selecting it. setImageInfos diffs the new list
 * against the held one and sends only the changes to the RecyclerView. Selection changes and long
 * presses go to the AdapterDelegate. The delegate's activity supplies the inflater and screen
 * metrics, and its fragment manager hosts the image cache. Files ending in .webp and IMAGECACHE
 * items load through an ImageFetcher with a memory-only cache, and other IMAGE files load through
 * Fresco.
 */
package com.pribevel.imgrecoverv2.ui.adapter;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.pribevel.imgrecoverv2.R;
import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.itf.AdapterDelegate;
import com.pribevel.imgrecoverv2.util.ImageType;
import com.pribevel.imgrecoverv2.util.image.ImageCache;
import com.pribevel.imgrecoverv2.util.image.ImageFetcher;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageRecoverAdapter extends RecyclerView.Adapter<ImageRecoverAdapter.ImageRecoverViewHolder>{
    /**
     * Held list, changed in place by setImageInfos and clear; findPosition returns indexes into
     * it.
     */
    private List<ImageInfo> mImageInfos = new ArrayList<>();

    private final AppCompatActivity activity;
    private final AdapterDelegate delegate;
    /**
     * Width of the cell root; on a 1080 px wide screen this is 360 px.
     */
    private final int width;
    private final LayoutInflater layoutInflater;

    // 获取图片的宽高
    private final int imgWidth;
    /**
     * Equal to imgWidth, so thumbnails are square.
     */
    private final int imgHeight;
    // 创建ImageFetcher对象
    private final ImageFetcher imageFetcher;

    /**
     * When true, the checkbox is shown and a tap toggles selection; when false, the checkbox is
     * hidden and a tap is sent on as onItemLongClick.
     */
    private boolean showSelect = true;

    /**
     * delegate.activity() must not return null, since the inflater, screen metrics and fragment
     * manager all come from it.
     */
    public ImageRecoverAdapter(AdapterDelegate delegate){
        this.delegate = delegate;
        activity = delegate.activity();
        layoutInflater = LayoutInflater.from(activity);

        width = activity.getResources().getDisplayMetrics().widthPixels / 3;

        this.imgWidth = activity.getResources().getDisplayMetrics().widthPixels / 3;
        this.imgHeight = imgWidth;

        // 创建缓存参数
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(activity,
                activity.getCacheDir().getAbsolutePath());
        // The memory cache gets 5% of the memory budget, and the disk cache is off, so the cache
        // directory path passed above is not written by this configuration.
        cacheParams.setMemCacheSizePercent(0.05f);
        cacheParams.diskCacheEnabled = false;

        // 构建ImageFetcher
        imageFetcher = new ImageFetcher(activity, imgWidth/2, imgHeight/2);
        imageFetcher.setLoadingImage(R.drawable.img_list_default);
        imageFetcher.addImageCache(activity.getSupportFragmentManager(), cacheParams);
    }

    /**
     * Full refresh with no diff and no animations.
     */
    public void clear(){
        mImageInfos.clear();
        notifyDataSetChanged();
    }

    /**
     * The diff has to be computed while mImageInfos still holds the old items, and dispatched only
     * after the copy, so the RecyclerView reads the new data when it applies the updates.
     */
    public void setImageInfos(final List<ImageInfo> imageInfos) {
        DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffUtil.Callback() {
            @Override
            public int getOldListSize() {
                return mImageInfos.size();
            }

            @Override
            public int getNewListSize() {
                return imageInfos.size();
            }

            @Override
            public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
                // Indexes outside either list are treated as matching rather than throwing.
                if (mImageInfos.size() > oldItemPosition && imageInfos.size() > newItemPosition) {
                    ImageInfo old = mImageInfos.get(oldItemPosition);
                    ImageInfo newInfo = imageInfos.get(newItemPosition);
                    // Identity is equals, and the contents check below uses equals too, so two
                    // equal items never count as changed and are not rebound.
                    return old.equals(newInfo);
                }
                return true;
            }

            @Override
            public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
                if (mImageInfos.size() > oldItemPosition && imageInfos.size() > newItemPosition) {
                    ImageInfo old = mImageInfos.get(oldItemPosition);
                    ImageInfo newInfo = imageInfos.get(newItemPosition);
                    return old.equals(newInfo);
                }
                return true;
            }
        });
        // The items are copied, so later edits to the caller's list do not reach the adapter.
        mImageInfos.clear();
        mImageInfos.addAll(imageInfos);
        diffResult.dispatchUpdatesTo(this);
    }

    @NonNull
    @Override
    public ImageRecoverViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // These layout params replace the sizes set in the layout file, so each cell follows the
        // screen width.
        ImageRecoverViewHolder holder = new ImageRecoverViewHolder(layoutInflater.inflate(R.layout.cell_image_recover, parent, false));
        holder.my_image_view.setLayoutParams(new RelativeLayout.LayoutParams(imgWidth, imgHeight));
        holder.iv_shuiying.setLayoutParams(new RelativeLayout.LayoutParams(imgWidth, imgHeight));
        holder.ll_root.setLayoutParams(new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull final ImageRecoverViewHolder holder, int position) {
        final ImageInfo info = mImageInfos.get(position);
        // Records the position at bind time, which can go stale after later moves from
        // setImageInfos.
        info.setPosition(position);

        // Shown as, for example, "4000x3000".
        holder.imgChicunTextView.setText(info.getImgWidth() + "x" + info.getImgHeight());
        holder.imgDaxiaoTextView.setText(info.getImageSuffix().getSuffix() + ", " + info.getImgSizeStr());

        holder.cb_select.setVisibility(showSelect?View.VISIBLE:View.GONE);
        // The old listener is removed first, so setting the box for a recycled holder does not
        // report another item's change to the delegate.
        holder.cb_select.setOnCheckedChangeListener(null);
        holder.cb_select.setChecked(info.isSelect());
        holder.cb_select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                info.setSelect(isChecked);
                // The index is looked up again at click time rather than taken from the bind-time
                // position, which may have moved; it is -1 if the item has left the list.
                delegate.showSelectPhotoCount(info, findPosition(info));
            }
        });

        holder.ll_root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showSelect){
                    info.setSelect(!info.isSelect());
                    // setChecked reports through the checkbox listener when it changes the box, so
                    // the tap is reported here only when the box already showed the new state.
                    boolean listenerReports = holder.cb_select.isChecked() != info.isSelect();
                    holder.cb_select.setChecked(info.isSelect());
                    if (!listenerReports) {
                        delegate.showSelectPhotoCount(info, findPosition(info));
                    }
                    Log.i("adapter", info.getImageSuffix().getSuffix() + ", " + info.getImgSizeStr());
                }else{
                    // With selection off, a tap is treated the same as a long press.
                    delegate.onItemLongClick(info);
                }
            }
        });
        holder.ll_root.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                delegate.onItemLongClick(info);
                // Consumed, so releasing the long press doesn't also deliver the click above.
                return true;
            }
        });

        // Items of any other type load nothing, so a recycled view keeps whatever it last showed.
        if(info.getImageType() == ImageType.IMAGE){
            if(info.getImgPath().toLowerCase().endsWith(".webp")){
                imageFetcher.loadImage(new File(info.getImgPath()), holder.my_image_view);
            }else{
                Uri imageUri = Uri.parse("file://" + info.getImgPath());
                ImageRequest imageRequest = ImageRequestBuilder
                        .newBuilderWithSource(imageUri)
                        .setResizeOptions(new ResizeOptions(imgWidth, imgHeight))       // 改变大小
                        .setAutoRotateEnabled(true)                                     // 方向自适应
                        .build();
                DraweeController controller = Fresco.newDraweeControllerBuilder()
                        .setImageRequest(imageRequest)
                        .setAutoPlayAnimations(true)
                        .setOldController(holder.my_image_view.getController())
                        .build();
                holder.my_image_view.setController(controller);
            }
        }else if(info.getImageType() == ImageType.IMAGECACHE){
            imageFetcher.loadImage(info, holder.my_image_view);
        }

    }

    @Override
    public int getItemCount() {
        return mImageInfos == null?0:mImageInfos.size();
    }

    /**
     * Looks up the cell's views once at creation, so binding does not have to search again.
     */
    class ImageRecoverViewHolder extends RecyclerView.ViewHolder{
        final SimpleDraweeView my_image_view;
        final TextView imgChicunTextView;
        final TextView imgDaxiaoTextView;
        final LinearLayout ll_root;
        final CheckBox cb_select;
        final ImageView iv_shuiying;

        public ImageRecoverViewHolder(View itemView) {
            super(itemView);
            my_image_view = itemView.findViewById(R.id.my_image_view);
            imgChicunTextView = itemView.findViewById(R.id.imgChicunTextView);
            imgDaxiaoTextView = itemView.findViewById(R.id.imgDaxiaoTextView);
            ll_root = itemView.findViewById(R.id.ll_root);
            cb_select = itemView.findViewById(R.id.cb_select);
            iv_shuiying = itemView.findViewById(R.id.iv_shuiying);
        }
    }

    /**
     * Linear scan by equals: the first equal item wins, and the method returns -1 when none is
     * found.
     */
    private int findPosition(ImageInfo imageInfo){
        for (int i = 0; i < mImageInfos.size(); i++) {
            if(mImageInfos.get(i).equals(imageInfo)){
                return i;
            }
        }
        return -1;
    }


    /**
     * Cells already on screen are not rebound here, so their checkbox visibility only changes when
     * they are next bound.
     */
    public void setShowSelect(boolean showSelect) {
        this.showSelect = showSelect;
    }

    public boolean isShowSelect() {
        return showSelect;
    }
}
