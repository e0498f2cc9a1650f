// Stand-in for the update-check library (XUpdate), which is not served: what a prompter may do.
package com.xuexiang.xupdate.proxy;

import android.content.Context;

import com.xuexiang.xupdate.entity.UpdateEntity;

public interface IUpdateProxy {
    Context getContext();

    void startDownload(UpdateEntity updateEntity, IUpdateHttpService.DownloadCallback callback);
}
