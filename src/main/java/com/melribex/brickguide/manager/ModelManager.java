/*
 * Opens ModelInfoActivity for a model and passes only its file name in the "model_filename" extra,
 * so the target screen must find the model from that value.
 */
package com.melribex.brickguide.manager;

import android.app.Activity;
import android.content.Intent;

import com.melribex.brickguide.entity.ModelInfo;
import com.melribex.brickguide.ui.model.ModelInfoActivity;

public class ModelManager {
    public static void showModelInfo(Activity context, ModelInfo model) {
        Intent intent = new Intent();
        intent.setClass(context, ModelInfoActivity.class);
        intent.putExtra("model_filename", model.filename);
        context.startActivity(intent);
    }
}
