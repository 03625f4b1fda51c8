/*
 * A ProgressDialog made indeterminate on construction, showing motion rather than a progress
 * value.
 */
package com.obvilix.robot.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 更新进度对话框
 */
public class NCProgressDialog extends ProgressDialog {

    public NCProgressDialog(Context context) {
        super(context);
        setIndeterminate(true);
    }
}
