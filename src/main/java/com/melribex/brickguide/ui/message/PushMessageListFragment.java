/*
 * Lists stored push messages, newest first, through an ItemListFragment fed by a background
 * loader. Tapping a row marks the message read in the database, refreshes the row and opens
 * MessageDialogFragment for it.
 */
package com.melribex.brickguide.ui.message;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;
import androidx.loader.content.Loader;

import com.melribex.brickguide.R;
import com.melribex.brickguide.db.PushMessageDB;
import com.melribex.brickguide.entity.PushMessage;
import com.melribex.brickguide.ui.adapter.PushMessageAdapter;
import com.melribex.brickguide.ui.base.AsyncLoader;
import com.melribex.brickguide.ui.base.ItemListFragment;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;

import java.util.List;

public class PushMessageListFragment
        extends
        ItemListFragment<PushMessage> {

    private static final String TAG = "PushMessageListFragment";

    @Override
    protected int getErrorMessage(Exception exception) {
        return 0;
    }

    /**
     * Returns null when the fragment is not attached, since the adapter is built with the
     * activity.
     */
    @Override
    protected SingleTypeAdapter<PushMessage> createAdapter(
            List<PushMessage> items) {
        SingleTypeAdapter<PushMessage> adapter = null;
        FragmentActivity activity = getActivity();
        if (null != activity) {
            adapter = new PushMessageAdapter(activity);
            adapter.setItems(items);
        }
        return adapter;
    }

    @Override
    public Loader<List<PushMessage>> onCreateLoader(int id,
                                                    Bundle args) {
        FragmentActivity activity = getActivity();
        // Likewise, no loader is created without an activity.
        return (null != activity) ? new ItemLoader(activity) : null;
    }

    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setEmptyText(R.string.hint_no_message);
    }

    @Override
    public void onListItemClick(ListView l,
                                View v,
                                int position,
                                long id) {
        Log.i(TAG, "onListItemClick: MessageDialogFragment");
        SingleTypeAdapter<PushMessage> adapter = getListAdapter();

        PushMessage item = adapter.getItem(position);
        Log.i(TAG, String.format("position: %d, item: %s, json: %s", position, item.getMessage(), item.getRawJson()));
        // The read flag is written only once per message; the adapter is then notified so the row
        // is redrawn with the new state.
        if (!item.isRead()) {
            item.setRead(true);
            PushMessageDB.update(getContext(), item);

            adapter.notifyDataSetChanged();
        }

        // A new dialog is made for each tap, and setMessage must come before show because
        // onCreateDialog reads the message.
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.setMessage(item);
        dialog.show(getFragmentManager(), "MessageDialogFragment");
    }

    public static class ItemLoader
            extends
            AsyncLoader<List<PushMessage>> {

        public ItemLoader(Context context) {
            super(context);
        }

        @Override
        public List<PushMessage> loadInBackground() {
            // Sorting by the TimeStamp column in descending order puts the newest message first.
            return PushMessageDB.queryAll(getContext(), null, null, "TimeStamp DESC", null);
        }
    }
}
