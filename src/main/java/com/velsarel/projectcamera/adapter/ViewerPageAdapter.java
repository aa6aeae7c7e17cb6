/*
 * Fills one full-screen page per LocalImage with the photo and a line of text giving its upload
 * state, plus the destination's name when one is set. The photo is scaled with fitCenter, so all
 * of it shows. The list is held by reference, and every page uses the same layout.
 */
package com.velsarel.projectcamera.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestManager;
import com.velsarel.projectcamera.R;
import com.velsarel.projectcamera.db.Photo;
import com.velsarel.projectcamera.model.LocalImage;

import java.io.File;
import java.util.ArrayList;

/**
 * The full-screen pages: one photo each, with a line for its upload state and destination.
 */
public class ViewerPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final RequestManager glide;
    private final ArrayList<LocalImage> images;

    public ViewerPageAdapter(RequestManager glide, ArrayList<LocalImage> images) {
        this.glide = glide;
        this.images = images;
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_viewer_page, parent, false)) {};
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LocalImage image = images.get(position);
        Context context = holder.itemView.getContext();
        glide.load(new File(image.getLocalfilepath())).fitCenter().into((ImageView) holder.itemView.findViewById(R.id.photo));
        String state;
        // Maps each Photo state to its label; any other value, such as the 0 of a photo with no
        // upload row, reads as not uploaded.
        switch (image.getUploadState()) {
            case Photo.STATE_AWAITING_UPLOAD:
                state = context.getString(R.string.state_awaiting_upload);
                break;
            case Photo.STATE_UPLOADING:
                state = context.getString(R.string.state_uploading);
                break;
            case Photo.STATE_UPLOADED:
                state = context.getString(R.string.state_uploaded);
                break;
            case Photo.STATE_ERROR:
                state = context.getString(R.string.state_error);
                break;
            default:
                state = context.getString(R.string.photo_not_uploaded);
        }
        // Destinations count from 1 while the array counts from 0: destination 2, DROPBOX, takes
        // entry 1 and appends it in brackets, so the value must not exceed the array's length.
        if (image.getDestination() > 0) {
            state += " (" + context.getResources().getStringArray(R.array.pref_upload_destination_entries)[image.getDestination() - 1] + ")";
        }
        ((TextView) holder.itemView.findViewById(R.id.state)).setText(state);
    }
}
