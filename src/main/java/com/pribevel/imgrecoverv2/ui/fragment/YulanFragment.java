package com.pribevel.imgrecoverv2.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.pribevel.imgrecoverv2.R;
import com.pribevel.imgrecoverv2.entity.ImageInfo;
import com.pribevel.imgrecoverv2.util.ImageCache;
import com.pribevel.imgrecoverv2.util.ImageType;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link YulanFragment.OnYulanFragmentListener} interface
 * to handle interaction events.
 */
public class YulanFragment extends Fragment {
    private static final String ARG_IMAGE_INFO = "param1";
    private static final String ARG_POSITION = "param2";

    private ImageInfo imageInfo;
    private int position;
    private CheckBox cb_select;
    private AtomicBoolean isSelect = new AtomicBoolean(false);
    private SimpleDraweeView my_image_view;
    private TextView imgChicunTextView;
    private TextView imgDaxiaoTextView;
    private Bitmap showBitmap;
    private RelativeLayout rl_root;
    private LinearLayout ll_shuiyin_root;
    private OnYulanFragmentListener mListener;
    private View rootView;

    public YulanFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param imageInfo the image to preview.
     * @param position the position of the image in the list.
     * @return A new instance of fragment YulanFragment.
     */
    public static YulanFragment newInstance(ImageInfo imageInfo, int position) {
        // Image and position travel in the arguments, so they survive fragment re-creation.
        YulanFragment fragment = new YulanFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_IMAGE_INFO, imageInfo);
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            imageInfo = getArguments().getParcelable(ARG_IMAGE_INFO);
            position = getArguments().getInt(ARG_POSITION);
            // When arguments are present, imageInfo is assumed non-null.
            isSelect.set(imageInfo.isSelect());

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(rootView == null) {
            // rootView is kept across onCreateView calls, so the layout and the bitmap are
            // built once per fragment instance.
            rootView = inflater.inflate(R.layout.fragment_yulan, container, false);
            initView(rootView);

            showImage();
        }
        return rootView;
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnYulanFragmentListener) {
            mListener = (OnYulanFragmentListener) context;
        } else {
            // A host that does not implement OnYulanFragmentListener fails on attach.
            throw new RuntimeException(context.toString()
                    + " must implement OnYulanFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(showBitmap != null){
            // The bitmap is released in onDestroy rather than when the view is destroyed, because
            // the view itself is reused.
            showBitmap.recycle();
            showBitmap = null;
        }
        if(my_image_view != null) {
            my_image_view.setImageBitmap(null);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnYulanFragmentListener {
        /**
         * position is the value passed to newInstance.
         */
        void onYulanSelect(boolean isSelect, int position);
    }

    private void showImage(){
        // Decoded at the smallest power-of-two fraction that still fills the screen's width or
        // height, e.g. 4000x3000 on a 1080x1920 screen at 1/2, as 2000x1500.
        DisplayMetrics screen = getResources().getDisplayMetrics();
        int inSampleSize = 1;
        while (imageInfo.getImgWidth() / (inSampleSize * 2) >= screen.widthPixels
                || imageInfo.getImgHeight() / (inSampleSize * 2) >= screen.heightPixels) {
            inSampleSize *= 2;
        }
        if(imageInfo.getImageType() == ImageType.IMAGE) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = inSampleSize;
            // It is null if decoding fails.
            showBitmap = BitmapFactory.decodeFile(imageInfo.getImgPath(), options);
        }else if(imageInfo.getImageType() == ImageType.IMAGECACHE){
            // This ImageCache is the util one, not the util.image one used by the adapter.
            showBitmap = ImageCache.getBitmapByImageCache(imageInfo.getImgPath(), imageInfo.getHeadIndex(), imageInfo.getTailIndex(), Bitmap.Config.ARGB_8888, inSampleSize);
        }
        // For other image types showBitmap stays null, and the view is left empty.
        my_image_view.setImageBitmap(showBitmap);
    }

    private void initView(View rootView) {
        rl_root = rootView.findViewById(R.id.rl_root);
        my_image_view = rootView.findViewById(R.id.iv_img);
        cb_select = rootView.findViewById(R.id.cb_select);
        ll_shuiyin_root = rootView.findViewById(R.id.ll_shuiyin_root);
        imgChicunTextView = rootView.findViewById(R.id.imgChicunTextView);
        imgDaxiaoTextView = rootView.findViewById(R.id.imgDaxiaoTextView);

        // For isPrice images, the watermark layer and the checkbox are hidden.
        if (imageInfo.isPrice()) {
            ll_shuiyin_root.setVisibility(View.GONE);
            cb_select.setVisibility(View.GONE);
        } else {
            cb_select.setVisibility(View.VISIBLE);
            ll_shuiyin_root.setVisibility(View.VISIBLE);
        }

        imgChicunTextView.setText(imageInfo.getImgWidth() + "x" + imageInfo.getImgHeight());
        imgDaxiaoTextView.setText(imageInfo.getImageSuffix().getSuffix() + ", " + imageInfo.getImgSizeStr());

        cb_select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The state toggles its own flag rather than reading the checkbox. The two stay in
                // step only through updateChecked and the initial value.
                isSelect.set(!isSelect.get());
                onYulanClick(isSelect.get(), position);
            }
        });

        // setChecked does not trigger the OnClickListener, so setting the initial state sends no
        // callback.
        cb_select.setChecked(imageInfo.isSelect());
    }

    private void onYulanClick(boolean isSelect, int position) {
        if (mListener != null) {
            mListener.onYulanSelect(isSelect, position);
        }
    }

    /**
     * Only call this after onCreateView has run, since cb_select is null before then.
     */
    public void updateChecked(boolean isChecked) {
        isSelect.set(isChecked);
        cb_select.setChecked(isChecked);
    }
}
