/*
 * Builds a full-width popup list menu from parallel arrays of icon resource ids and labels. It
 * reports the clicked label to a listener and also shows that label in the menu's title view.
 * show() only builds the window; showAtBottom() must follow to display it, and dismiss() closes
 * it. The tag and ContentValues fields let callers attach their own data to the menu.
 */
package com.briverel.ui.widgets;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.briverel.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PopupMenu
{
	public static final String ITEM_TEXT = "text";
	public static final String ITEM_ICON = "icon";
	
	private Context context;
	
	private int style;
	
	private PopupWindow popupWindow;
	
	private Object tag;
	
	private ContentValues values;
	
	OnMenuItemClickListener itemClickListener;
	
	TextView titleView;
	/**
	 * Callback invoked when a menu item has been clicked
	 */
	public interface OnMenuItemClickListener
	{
		/**
		 * Callback method to be invoked when a menu item has been clicked.
		 * 
		 * @param popup
		 *            The popup menu the item belongs to.
		 * @param title
		 *            The text of the menu item clicked.
		 */
		public void onMenuItemClick(PopupMenu popup, String title);
	};
	
	public PopupMenu(Context context, int style)
	{
		this.context = context;
		this.style = style;
	}
	
	/**
	 * Inflates the menu view, fills its list and creates the focusable window, but does not
	 * display it. It also sets titleView, which getTitle() relies on.
	 */
	public void show(int[] icons ,String[] values,OnMenuItemClickListener itemClickListener)
	{
		View popupWindowView = LayoutInflater.from(context).inflate(
				R.layout.popup_menu, null);
		ListView popuWindowList = (ListView) popupWindowView.findViewById(
				R.id.popup_menu_listview);
		this.titleView= (TextView) popupWindowView
				.findViewById(R.id.popup_menu_textview_title);
		setupList(popuWindowList,icons,values,itemClickListener);
		popupWindow = new PopupWindow(popupWindowView,
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setAnimationStyle(R.style.popup_menu_anim);
		popupWindow.setFocusable(true);
		popupWindow.setOutsideTouchable(false);
		// Empty drawable to trigger window manager hide
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		
	}
	
	/**
	 * Builds one row map per label, so values sets the row count and icons, when given, needs at
	 * least as many entries. An icon id below 0 leaves that row without an icon: icons {id, -1}
	 * with two labels gives an icon on the first row only. With icons null, the adapter binds text
	 * alone.
	 */
	private void setupList(ListView listView,int[] icons, String[] values,
			OnMenuItemClickListener itemClickListener)
	{
		List<Map<String, Object>> listItem = new ArrayList<Map<String, Object>>();
		for(int i=0;i<values.length;i++)
		{
			Map<String, Object> map = new HashMap<String, Object>();
			if(icons!=null&&icons[i]>-1)

				map.put(ITEM_ICON, icons[i]);
			else 
				map.put(ITEM_ICON, null);
			map.put(ITEM_TEXT, values[i]);
			listItem.add(map);
		}

		SimpleAdapter adapter = null;
		if(icons==null){
			adapter = new SimpleAdapter(context, listItem,
					R.layout.popup_menu_item, new String[]
					{ ITEM_TEXT, },
					new int[]
					{ R.id.popup_menu_item_textView, });
		}else{
			adapter = new SimpleAdapter(context, listItem,
					R.layout.popup_menu_item, new String[]
					{ITEM_ICON, ITEM_TEXT},
					new int[]
					{ R.id.popup_menu_item_icon, R.id.popup_menu_item_textView});
		}
		this.itemClickListener = itemClickListener;
		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);
		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		listView.setDividerHeight(1);
		// On a click, the label is read back from the row's text view, handed to the listener and
		// then copied into the title; with no listener set, the click changes nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent,
					View item, int position, long id)
			{
				if (PopupMenu.this.itemClickListener != null)
				{
					String title = ((TextView) item.findViewById(R.id.popup_menu_item_textView))
							.getText().toString();
					PopupMenu.this.itemClickListener.onMenuItemClick(PopupMenu.this, title);
					PopupMenu.this.titleView.setText(title);
				}
			}
		});


}
	
	public void setTitle(String title)
	{
		if(titleView!=null)
			titleView.setText(title);
	}
	/**
	 * Needs show() to have run, since titleView is only set there.
	 */
	public String getTitle(){
		return titleView.getText().toString();
	}
	
	public void dismiss()
	{
		if(popupWindow!=null)
			popupWindow.dismiss();
	}
	
	/**
	 * Shows the window at the bottom of parent's window with no offset; show() must have run first
	 * to create popupWindow.
	 */
	public void showAtBottom(View parent,int x,int y,int height)
	{

		popupWindow.showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		popupWindow.update();
	

	}


	public Object getTag()
	{
		return tag;
	}
	
	public void setTag(Object tag)
	{
		this.tag = tag;
	}
	
	/**
	 * Created lazily, so this never returns null; after setValues(null), the next call creates a
	 * fresh empty set.
	 */
	public ContentValues getValues()
	{
		if (values == null)
		{
			values = new ContentValues();
		}
		return values;
	}
	
	public void setValues(ContentValues values)
	{
		this.values = values;
	}
}
