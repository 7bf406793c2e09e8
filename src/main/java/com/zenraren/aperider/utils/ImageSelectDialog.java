/*
 * Builds a two-item list dialog and reports the tapped item's position to the callback. The order
 * of the items array fixes what each index means.
 */
package com.zenraren.aperider.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.zenraren.aperider.R;

/**
 * 选择图片来源的对话框，创建时即显示：0 相机拍摄，1 照片列表。
 */
public class ImageSelectDialog {

    public interface ImageSelectCallBack {
        void imageSelectIndex(int index);
    }

    public ImageSelectDialog(Context context, final ImageSelectCallBack callBack, int mode) {
        String[] items = new String[]{
                context.getString(R.string.image_select_camera),
                context.getString(R.string.image_select_album)
        };
        new AlertDialog.Builder(context)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Closes the dialog before reporting, so the callback runs with it already
                        // dismissed. Cancel has no listener and only closes the dialog.
                        dialog.dismiss();
                        callBack.imageSelectIndex(which);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
