/*
 * Callback that receives the list of local images once fetching finishes.
 */
package com.velsarel.projectcamera.util;

import com.velsarel.projectcamera.model.LocalImage;

import java.util.List;

public interface FetchLocalImagesListener {
    void onFetchComplete(List<LocalImage> images);
}
