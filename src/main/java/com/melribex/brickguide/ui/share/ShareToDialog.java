/*
 * Shows a cancelable dialog with a four-column grid of share targets and reports the chosen one
 * back through the fragment's arguments. onCreateDialog builds the grid and fills the items field.
 * Grid taps are forwarded to onClick with the tapped position as the button index. onClick then
 * stores the chosen target's id under the "selected" key before signalling RESULT_OK. Callers open
 * the dialog with show and, after an OK result, read the choice with getSelected.
 */
package com.melribex.brickguide.ui.share;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.melribex.brickguide.R;
import com.melribex.brickguide.ui.base.BaseActivity;
import com.melribex.brickguide.ui.base.SingleChoiceDialogFragment;
import com.melribex.brickguide.ui.base.adapter.SingleTypeAdapter;

import java.io.Serializable;

public class ShareToDialog extends SingleChoiceDialogFragment {

	/**
	 * One share target: an id handed back to the caller, plus drawable and string resource ids for
	 * its icon and label. It implements Serializable, so it can be stored in a Bundle.
	 */
	public static class ShareToItem implements Serializable {

		private static final long serialVersionUID = 2925538961440776133L;

		int id;

		int imageId;

		int textId;

		public ShareToItem() {
		}

		public ShareToItem(int id, int imageId, int textId) {
			this.id = id;
			this.imageId = imageId;
			this.textId = textId;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public int getImageId() {
			return imageId;
		}

		public void setImageId(int imageId) {
			this.imageId = imageId;
		}

		public int getTextId() {
			return textId;
		}

		public void setTextId(int textId) {
			this.textId = textId;
		}

	}

	private static class ShareAdapter extends SingleTypeAdapter {

		@Override
		protected void update(int position, Object item) {
			bindItem(position, (ShareToItem) item);
		}

		public ShareAdapter(final Context context, final ShareToItem[] items) {
			super(context, R.layout.item_share_to);
			setItems(items);
		}

		@Override
		protected int[] getChildViewIds() {
			// Icon first, label second; bindItem addresses these views by position 0 and 1.
			return new int[] { R.id.iv_share_to, R.id.tv_share_to };
		}

		protected void bindItem(final int position, final ShareToItem item) {
			imageView(0).setImageResource(item.imageId);
			setText(1, item.textId);
		}

	}

	private ShareToItem[] items;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();
		if (activity == null) {
			return null;
		}
		final Bundle args = getArguments();
		final AlertDialog alertDialog = this.createDialog();
		alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
				activity.getString(R.string.btn_cancel), this);

		View view = activity.getLayoutInflater().inflate(
				R.layout.dialog_share_to, null);
		GridView gridView = (GridView) view.findViewById(R.id.grid);
		gridView.setNumColumns(4);
		// Taps on grid cells are routed into onClick with the cell position as which, so grid
		// choices and the cancel button share one result path.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				onClick(alertDialog, position);
			}
		});
		// Ids run 1 to 4 in grid order, so tapping position 0 yields id 1 and position 3 yields id
		// 4. onClick indexes this array, so it must be built before any tap.
		items = new ShareToItem[] {
				new ShareToItem(1, R.drawable.ic_share_wx_session,
						R.string.share_wx_session),
				new ShareToItem(2, R.drawable.ic_share_wx_timeline,
						R.string.share_wx_timeline),
				new ShareToItem(3, R.drawable.ic_share_qq, R.string.share_qq),
				new ShareToItem(4, R.drawable.ic_share_qq_zone,
						R.string.share_qq_zone) };
		gridView.setAdapter(new ShareAdapter(activity, items));
		alertDialog.setView(view);
		return alertDialog;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		super.onClick(dialog, which);
		// The cancel button arrives as BUTTON_NEGATIVE, a negative constant, so it never collides
		// with grid positions, which start at 0.
		switch (which) {
		case Dialog.BUTTON_NEGATIVE:
			break;

		default:
			getArguments().putSerializable("selected", (Integer) items[which].getId());
			onResult(Activity.RESULT_OK);
			break;
		}
	}

	public static void show(BaseActivity activity, int index, String keyId) {
		show(activity, index, keyId, null, null, 0,
				new ShareToDialog());
	}
	
	/**
	 * Only valid after an OK result: if "selected" was never stored, the cast yields null and
	 * unboxing it to int throws NullPointerException.
	 */
	public static int getSelected(Bundle bundle) {
		return (Integer) bundle.getSerializable("selected");
	}
}
