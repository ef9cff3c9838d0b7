/*
 * Baidu MapView subclass that only exposes the layout-inflation constructor and adds no behaviour.
 */
package com.briverel.map;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.mapapi.map.MapView;

public class CTMapView extends MapView
{
	public CTMapView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
}
