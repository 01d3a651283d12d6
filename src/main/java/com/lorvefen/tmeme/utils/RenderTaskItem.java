/*
 * Holds one render request queued by TiSDKMeMeManager: source path, filter name and distortion,
 * plus isRendering, which starts false and marks the item being worked on.
 */
package com.lorvefen.tmeme.utils;

import cn.tillusory.sdk.bean.TiDistortionEnum;

class RenderTaskItem{
    RenderTaskItem(String path,String filterStr,TiDistortionEnum distort)
    {
        srcPath = path;
        filterName = filterStr;
        distortion = distort;
        isRendering = false;
    }
    String srcPath;
    String filterName;
    TiDistortionEnum distortion;
    boolean isRendering;
};
