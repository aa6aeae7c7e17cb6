/*
 * Shows the gallery's entries in a RecyclerView grid, drawing each by its LocalImage type: type 0
 * as date text, and any other type as a photo that Glide loads from its file. The list is held by
 * reference, so the caller's changes show after a notify call. Clicks on photos reach the
 * ClickListener with the position at click time. setSelectedImages swaps the ids whose photos wear
 * the selection overlay, then redraws every row.
 */
package com.velsarel.projectcamera.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.model.LocalImage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The gallery grid: a date header (view type 0) above each day's photos (view type 1). Selected
 * photos, by LocalImage id, show an overlay.
 */
public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RequestManager glide;
    private final ArrayList<LocalImage> images;
    private final ClickListener clickListener;
    /**
     * Ids of selected photos, compared with LocalImage.getId(); it starts empty, so no overlay
     * shows until setSelectedImages is called.
     */
    private List<Integer> selectedImages = new ArrayList<>();

    public interface ClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    public GalleryAdapter(RequestManager glide, ArrayList<LocalImage> images, ClickListener clickListener) {
        this.glide = glide;
        this.images = images;
        this.clickListener = clickListener;
    }

    @Override
    public int getItemViewType(int position) {
        return images.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    /**
     * Returns null instead of throwing for a position outside the list, such as the -1 that
     * getAdapterPosition gives while a row has no current position.
     */
    public LocalImage getItem(int position) {
        return position >= 0 && position < images.size() ? images.get(position) : null;
    }

    public void setSelectedImages(List<Integer> selectedImages) {
        this.selectedImages = selectedImages;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Headers get no click listeners, so only photo rows reach the ClickListener.
        if (viewType == 0) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_gallery_header, parent, false)) {};
        }
        final RecyclerView.ViewHolder holder = new RecyclerView.ViewHolder(inflater.inflate(R.layout.item_gallery_photo, parent, false)) {};
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read when the click happens, not when the holder is made, since
                // the holder is reused for other rows.
                clickListener.onClick(view, holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                clickListener.onLongClick(view, holder.getAdapterPosition());
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LocalImage image = images.get(position);
        // The header layout's root must be a TextView, as its itemView is cast to one.
        if (image.getType() == 0) {
            ((TextView) holder.itemView).setText(image.getTidyTimestamp());
            return;
        }
        glide.load(new File(image.getLocalfilepath())).centerCrop().into((ImageView) holder.itemView.findViewById(R.id.photo));
        // Set both ways on each bind, because a recycled holder may still show the overlay of the
        // photo it drew before.
        holder.itemView.findViewById(R.id.selected).setVisibility(selectedImages.contains(image.getId()) ? View.VISIBLE : View.GONE);
    }
}
