package com.melribex.brickguide.ui.album;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.lzy.imagepicker.ImagePicker;
import com.lzy.imagepicker.bean.ImageItem;
import com.melribex.brickguide.R;
import com.melribex.brickguide.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the images picked for upload. While fewer than the maximum are picked, a trailing add
 * cell follows them; a click on it reports position -1, a click on an image its index.
 */
public class ImagePickerAdapter extends RecyclerView.Adapter<ImagePickerAdapter.ViewHolder> {

    /**
     * Told when a cell is clicked: the image's index, or -1 for the add cell.
     */
    public interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);
    }

    /**
     * Side of a cell's image in dp, used to scale picked photos down before showing them.
     */
    private static final int CELL_SIZE_DP = 80;

    private final Context mContext;
    private final int mMaxImages;
    private ArrayList<ImageItem> mImages = new ArrayList<>();
    private OnRecyclerViewItemClickListener mListener;

    /**
     * Shows a copy of images; at most maxImages can be picked.
     */
    public ImagePickerAdapter(Context context, List<ImageItem> images, int maxImages) {
        mContext = context;
        mMaxImages = maxImages;
        setImages(images);
    }

    /**
     * Replaces the shown images with a copy of images.
     */
    public void setImages(List<ImageItem> images) {
        mImages = new ArrayList<>(images);
        notifyDataSetChanged();
    }

    /**
     * Returns the shown images, without the add cell.
     */
    public ArrayList<ImageItem> getImages() {
        return mImages;
    }

    /**
     * Sets the listener told about cell clicks.
     */
    public void setOnItemClickListener(OnRecyclerViewItemClickListener listener) {
        mListener = listener;
    }

    /**
     * Counts the images, plus the add cell while more may be picked.
     */
    @Override
    public int getItemCount() {
        return mImages.size() < mMaxImages ? mImages.size() + 1 : mImages.size();
    }

    /**
     * Inflates one cell.
     */
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_image_picker, parent, false);
        return new ViewHolder(view);
    }

    /**
     * Shows the picked image at position, or the add icon in the add cell.
     */
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (position < mImages.size()) {
            int size = UiUtils.dp2px(mContext, CELL_SIZE_DP);
            ImagePicker.getInstance().getImageLoader().displayImage((Activity) mContext,
                    mImages.get(position).path, holder.mImage, size, size);
        } else {
            holder.mImage.setImageResource(R.drawable.selector_image_add);
        }
    }

    /**
     * One cell: an image view that reports clicks.
     */
    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final ImageView mImage;

        ViewHolder(View itemView) {
            super(itemView);
            mImage = (ImageView) itemView.findViewById(R.id.iv_img);
            itemView.setOnClickListener(this);
        }

        /**
         * Reports the click with the image's index, or -1 for the add cell.
         */
        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            mListener.onItemClick(v, position < mImages.size() ? position : -1);
        }
    }
}
