/*
 * Lists phone contacts from a Cursor and tracks which ones are selected in a shared list of phone
 * numbers. newView inflates the constructor's layout and attaches a ViewHolder, and bindView fills
 * the name, phone, photo and checkbox from the cursor's current row. Phones pass through
 * CommonUtils.digitsOnly before every store and lookup, so stored entries and lookups use one
 * form. toggleSelection and selectAll move the adapter's own cursor and put it back afterwards.
 * toggleSelection also patches the checkbox of the changed row only when that row is on screen.
 */
package com.briverel.ui.adapter;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ResourceCursorAdapter;
import android.widget.TextView;

import com.briverel.R;
import com.briverel.utils.CommonUtils;
import com.briverel.utils.ContactsWrapper;

import java.util.List;

public class InviteContacterAdapter extends ResourceCursorAdapter {
	
	
	public class ViewHolder
	{
		public ImageView headImage = null; //头像
		public TextView nameText = null;//昵称
		public TextView phoneText = null;//手机号码
		public CheckBox checkBox = null;
		public String photoId = null;//照片id

		private ViewHolder() {}
	}
	Context context = null;
	Cursor cursor = null;
	boolean selectable = false;
	boolean showPhoto;
    ListView listView = null;
    /**
     * Owned by the caller and changed in place by toggleSelection, selectAll and clearSelection;
     * bindView reads it for every checkbox.
     */
    List<String> selectedPhones;
    
	public InviteContacterAdapter(Context context,ListView listView,int layout, Cursor c , List<String> selectedPhones)
	{
		super(context, layout, c);
		this.context = context;
		this.listView = listView;
		this.showPhoto = true;
		this.selectedPhones = selectedPhones;
	}

	public void toggleSelection(int position) {

		// Toggle the selection status of the phone at the given position and refresh its view
		cursor = getCursor();
		// This is the cursor the adapter binds from, so its position is restored after reading the
		// requested row.
		int oldPosition = cursor.getPosition();
		cursor.moveToPosition(position);
		String phone = CommonUtils.digitsOnly(cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)));
		cursor.moveToPosition(oldPosition);
		
		Boolean selected_new = false;
		if (selectedPhones.contains(phone))
		{
			selectedPhones.remove(phone);
		}
		else
		{
			selectedPhones.add(phone);
			selected_new = true;
		}
		
		// Only a row that is currently a child of listView is patched directly. Off-screen rows
		// return early and get their state from bindView when they are bound again.
		int firstVisPosition = listView.getFirstVisiblePosition() - listView.getHeaderViewsCount();  
		int wantedChild = position - firstVisPosition;
		// Say, first visible position is 8, you want position 10, wantedChild will now be 2
		// So that means your view is child #2 in the ViewGroup:
		if (wantedChild < 0 || wantedChild >= listView.getChildCount()) {
			return;
		}
		View wantedView = listView.getChildAt(wantedChild);
		
		ViewHolder holder = (ViewHolder)wantedView.getTag();
		holder.checkBox.setChecked(selected_new);
	}

	public void selectAll() {

		// Add every phone in the cursor to the selection, then restore the cursor position
		cursor = getCursor();
		int oldPosition = cursor.getPosition();
		
		// moveToFirst and then moveToPrevious park the cursor before row 0, so the loop's first
		// moveToNext lands on row 0 and every row is visited.
		cursor.moveToFirst();
		cursor.moveToPrevious();
		
		while (getCursor().moveToNext())
		{
			String phone = CommonUtils.digitsOnly(cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER)));

			// Phones that are already selected are skipped, so this loop adds no duplicates.
			if (!selectedPhones.contains(phone))
			{
				selectedPhones.add(phone);
			}
		}
		// No view is refreshed here, so checkboxes show the new selection the next time rows are
		// bound.
		getCursor().moveToPosition(oldPosition);

	}
	
	public void clearSelection() {
		selectedPhones.clear();
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		ViewHolder holder = (ViewHolder)view.getTag();
		
		String linkName = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.DISPLAY_NAME));
		String phone = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
		// The contact id serves as the photo key passed to ContactsWrapper.
		String photoId = cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.CONTACT_ID));
		
		phone = CommonUtils.digitsOnly(phone);
		
		holder.nameText.setText(linkName);
		holder.nameText.setText(linkName);
		holder.phoneText.setText(phone);
		holder.photoId = photoId;
		// The default image is used when photos are turned off or the contact id is null or empty.
		// Otherwise the contact's bitmap is loaded and its corners are rounded with a value of 3.
		if (!showPhoto)
		{
			holder.headImage.setImageResource(R.drawable.user_img);
		}
		else if (photoId == null || photoId.length()<=0)
		{
			holder.headImage.setImageResource(R.drawable.user_img);
		}
		else
		{
			holder.headImage.setImageBitmap(CommonUtils.roundCorners(ContactsWrapper.getInstance()
					.getUserImageBitmap(context, photoId), 3));
		}
        
		// Compared in the same digits-only form that toggleSelection and selectAll store.
		holder.checkBox.setChecked(selectedPhones.contains(phone));

	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent)
	{
		// super.newView inflates the layout id given to the constructor, and the holder is made
		// here once per new row, so bindView can rely on the tag being set.
		View view = super.newView(context, cursor, parent);
		ViewHolder holder = new ViewHolder();
		holder.headImage = (ImageView)view.findViewById(R.id.contacter_item_imageview_head);
		holder.nameText = (TextView)view.findViewById(R.id.contacter_item_textview_name);
		holder.phoneText = (TextView)view.findViewById(R.id.contacter_item_textview_phone);
		holder.checkBox = (CheckBox)view.findViewById(R.id.contacter_item_imageview_check);
		view.setTag(holder);
		return view;
	}
	
	/**
	 * Affects only rows bound after the call; rows already on screen keep their image until they
	 * are rebound.
	 */
	public void setShowPhoto(boolean showPhoto) {
		this.showPhoto = showPhoto;
	}
}
