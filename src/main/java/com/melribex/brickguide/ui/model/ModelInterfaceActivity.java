/*
 * Receives ACTION_VIEW intents for a model file, passes the file's absolute path to
 * ModelViewActivity in a "filename" extra, and finishes. Storage read permission is checked first;
 * if it is missing, it is requested, and the result callback either finishes on denial or
 * continues to viewModel. content: URIs are first copied into the internal model folder, while
 * file: URIs are used in place. Other schemes start nothing, and the activity stays open.
 */
package com.melribex.brickguide.ui.model;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.melribex.brickguide.R;
import com.melribex.brickguide.app.RequestCodes;
import com.melribex.brickguide.storage.InternalData;
import com.melribex.brickguide.util.FileUtils;
import com.melribex.brickguide.util.FilenameUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

public class ModelInterfaceActivity extends AppCompatActivity {

    private static final String TAG = "ModelInterfaceActivity";
    private String mModelFilename;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_model_interface);

        if(hasPermission()) {
            viewModel();
        } else {
            requestPermission();
        }
    }

    /**
     * Returns false for a non-VIEW intent and true when the URI or its scheme is missing;
     * otherwise it dispatches by scheme and returns false. Callers in this class ignore the
     * result.
     */
    private boolean viewModel() {
        Intent intent = getIntent();
        if(!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return false;
        }

        Uri uri = intent.getData();
        if (uri == null || uri.getScheme() == null) {
            return true;
        }
        Log.i(TAG, String.format("onCreate: uri: %s", uri.toString()));
        Log.i(TAG, String.format("onCreate: scheme: %s", uri.getScheme()));

        // Schemes are compared ignoring case, so "CONTENT" also matches.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            launchModelViewFromProvider();
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            launchModelViewFromFile();
        }

        return false;
    }

    private void launchModelViewFromProvider() {
        Uri uri = getIntent().getData();
        if(uri == null) {
            return;
        }

        // The copy takes the last segment of the URI path as its file name and is placed in the
        // internal model folder.
        File destinationPath = new File(InternalData.getModelPath(this), FilenameUtils.getName(uri.getPath()));

        // If the copy fails, the activity finishes without opening the viewer.
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            FileUtils.copyInputStreamToFile(in, destinationPath);
        } catch (IOException e) {
            e.printStackTrace();
            finish();
            return;
        }

        Log.i(TAG, String.format("mModelFilename: %s", destinationPath.getAbsolutePath()));
        Intent intent = new Intent(ModelInterfaceActivity.this, ModelViewActivity.class);
        intent.putExtra("filename", destinationPath.getAbsolutePath());
        startActivity(intent);
        finish();
    }

    private static String[] getPermissionList() {
        String[] permissions = new String[] {
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        return permissions;
    }

    public boolean hasPermission() {
        for (String permission : getPermissionList()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public void requestPermission() {
        ActivityCompat.requestPermissions(this, getPermissionList(), RequestCodes.REQUEST_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission finishes the activity. An empty result array, which Android gives
        // when the request is cancelled, passes this loop.
        for (int result : grantResults) {
            if(result != PackageManager.PERMISSION_GRANTED) {
                finish();
                return;
            }
        }
        if(requestCode == RequestCodes.REQUEST_PERMISSIONS) {
            viewModel();
        }
    }

    private void launchModelViewFromFile() {
        Uri uri = getIntent().getData();

        try {
            // The URI string is parsed as java.net.URI so that File can turn it into a path; a
            // syntax error leaves the activity open without starting the viewer.
            mModelFilename = new File(new URI(uri.toString())).getAbsolutePath();
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        Log.i(TAG, String.format("mModelFilename: %s", mModelFilename));
        Intent intent = new Intent(ModelInterfaceActivity.this, ModelViewActivity.class);
        intent.putExtra("filename", mModelFilename);
        startActivity(intent);
        finish();
    }

}
