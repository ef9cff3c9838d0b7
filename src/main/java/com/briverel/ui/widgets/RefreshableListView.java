/*
 * Adds a pull-to-refresh header to a ListView. Dragging down while the list is at its top grows
 * the header, and releasing past a density-scaled threshold calls the listener. The touch
 * overrides resize the header through setHeaderHeight, which also flips the arrow and text when
 * the threshold is crossed. On release they queue Handler messages that shrink the header step by
 * step. The refreshing flag, set by startRefresh and cleared by finishRefresh, holds the header at
 * threshold height until the caller reports the refresh done.
 */
package com.briverel.ui.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.briverel.R;

public class RefreshableListView extends ListView
{
	/**
	 * Pull distance in dp needed to arm a refresh; initHeader converts it to pixels, e.g. 50 dp at
	 * density 2.0 gives 100.
	 */
	private static final int PULL_THRESHOLD_DP =50;
	/**
	 * Message kinds for the Handler: a refresh shrink stops at refreshThreshold, a reset shrink
	 * stops at zero.
	 */
	private static final int MSG_REFRESH =0;
	private static final int MSG_RESET =1;
	
	private View headerView=null;
	private View headerContainer=null;
	private ImageView arrowView=null;
	private TextView headerText=null;

	private float startY=0;
	private float lastY=0;
	private int childTop=0;
	private int baseHeight=0;
	/**
	 * Set once a synthetic ACTION_DOWN has been injected during an upward drag, so only one is
	 * sent per gesture.
	 */
	private boolean touchDownSent=false;
	
	private boolean armed=false; //判断有无执行刷新操作
	private boolean refreshing=false; //区分在刷新过程中和结束刷新过程
	private OnRefreshListener refreshListener=null;
	
	int refreshThreshold=0;
	
	public RefreshableListView(Context context)
	{
		super(context);
		initHeader();
	}

	public RefreshableListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initHeader();
	}

	public RefreshableListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initHeader();
	}
	
	public void setRefreshListener(OnRefreshListener listener){
		refreshListener=listener;
	}
	
	/**
	 * The client calls this when its refresh work ends; it retracts the header from threshold
	 * height to zero so the next pull can arm again.
	 */
	public void finishRefresh(){
		arrowView.setVisibility(View.VISIBLE);
		scrollHandler.sendMessage(scrollHandler.obtainMessage(MSG_RESET,refreshThreshold,0));
		refreshing=false;
		this.invalidateViews();
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev){
		switch(ev.getAction()){
		case MotionEvent.ACTION_DOWN:
			// A new touch halts any retract in progress, and baseHeight takes the header's current
			// height so the drag continues from where the header is.
			scrollHandler.removeMessages(MSG_REFRESH);
			scrollHandler.removeMessages(MSG_RESET);
			startY=lastY=ev.getY();
			if(headerView.getLayoutParams()!=null)
				baseHeight=headerView.getLayoutParams().height;
			break;
		default:
			break;
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getAction())
		{
		case MotionEvent.ACTION_UP:
			// An armed pull starts the refresh and shrinks back to threshold height, an unarmed
			// pull with the list at its top collapses to zero, and during a refresh the header
			// returns to threshold height.
			if(!refreshing){	
				if(armed){
					startRefresh();
					scrollHandler.sendMessage(scrollHandler.obtainMessage(MSG_REFRESH,(int)(ev.getY()-startY)/2+baseHeight,0));
				}
				else if(this.getChildAt(0).getTop()==0)
					scrollHandler.sendMessage(scrollHandler.obtainMessage(MSG_RESET,(int)(ev.getY()-startY)/2+baseHeight,0));
			}else{
				scrollHandler.sendMessage(scrollHandler.obtainMessage(MSG_REFRESH,(int)(ev.getY()-startY)/2+baseHeight,0));
			}
			touchDownSent=false;
			break;
		case MotionEvent.ACTION_MOVE:
			childTop=this.getChildAt(0).getTop();
			break;
		}
		
		return super.onTouchEvent(ev);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev){
		boolean ret=false;
		if(ev.getAction()==MotionEvent.ACTION_MOVE && this.getFirstVisiblePosition()==0){
			float detY=ev.getY()-lastY;
			// The cast happens before the halving, so a 241.5 px pull from base 0 truncates to 241
			// and gives 120.
			int offset=(int)(ev.getY()-startY)/2+baseHeight;
			if(offset<0)
				offset=0;
			if(Math.abs(startY-ev.getY())>ViewConfiguration.get(getContext()).getScaledTouchSlop()){
				if(detY>0){
					if(this.getChildAt(0)!=null && this.getChildAt(0).getTop()==0){
						setHeaderHeight(offset);
						// Turning the move into a cancel keeps the list from scrolling or pressing
						// rows while the header grows.
						ev.setAction(MotionEvent.ACTION_CANCEL);
						touchDownSent=false;
					}
				}
				else if(detY<0){
					if(this.getChildAt(0)!=null && this.getChildAt(0).getTop()==0){
						setHeaderHeight(offset);
						// When the second child reaches the top, the header has shrunk away, so a
						// single injected down lets the list resume normal scrolling.
						if(this.getChildAt(1)!=null && this.getChildAt(1).getTop()<=1 && !touchDownSent){
							ev.setAction(MotionEvent.ACTION_DOWN);
							touchDownSent=true;
						}
					}
				}
			}
			lastY=ev.getY();
		}
		try{
			ret=super.dispatchTouchEvent(ev);
		}catch(Exception e){}
		return ret;
	}
	
	@Override
	public boolean performItemClick(View view, int position, long id){
		// Position 0 is the header and swallows clicks; other positions are passed on shifted down
		// by one.
		return (position==0?true:
				super.performItemClick(view, position-1, id));
	}
	
	private void initHeader(){
		LayoutInflater inflater=(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		headerView=inflater.inflate(R.layout.messagelist_head, null);
		headerContainer=headerView.findViewById(R.id.refreshable_list_header);
		arrowView=(ImageView)headerView.findViewById(R.id.refreshable_list_arrow);
		headerText=(TextView)headerView.findViewById(R.id.refreshable_list_text);
		addHeaderView(headerView);
		refreshThreshold=(int)(getContext().getResources().getDisplayMetrics().density*PULL_THRESHOLD_DP);
		setHeaderHeight(0);
	}
	
	private void setHeaderHeight(int height){
		// A height of 0 or 1 hides the header content entirely.
		if(height<=1)
			headerContainer.setVisibility(View.GONE);
		else
			headerContainer.setVisibility(View.VISIBLE);
		
		LayoutParams params=(LayoutParams) headerView.getLayoutParams();
		if(params==null)
			params=new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
		params.height=height;
		headerView.setLayoutParams(params);
		
		LinearLayout.LayoutParams lp=(LinearLayout.LayoutParams)
				headerContainer.getLayoutParams();
		if(lp==null)
			lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
		// Centres the content in the visible strip: with a threshold of 100, height 0 gives -50
		// and height 100 gives 0.
		lp.topMargin=-refreshThreshold/2+height/2;
		headerContainer.setLayoutParams(lp);
		
		// Arming changes only on a strict crossing, so a height equal to the threshold keeps the
		// current state; while refreshing, the text and arrow stay fixed.
		if(!refreshing){
			if(height>refreshThreshold && !armed){
				arrowView.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.rotate));
				headerText.setText("放开刷新推荐线路...");
				flipArrow();
				armed=true;
			}
			else if(height<refreshThreshold && armed){
				arrowView.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.rotate));
				headerText.setText("下拉刷新推荐线路...");
				flipArrow();
				armed=false;
			}
		}
	}
	
	/**
	 * Draws the arrow's current drawable rotated 180 degrees into a new bitmap, so each call
	 * reverses the arrow's direction.
	 */
	private void flipArrow(){
		Bitmap bmp;
		Drawable drawable=arrowView.getDrawable();
		bmp=Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas=new Canvas(bmp);
		canvas.save();
		canvas.rotate(180f, canvas.getWidth()/2f, canvas.getHeight()/2f);
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		drawable.draw(canvas);
		canvas.restore();
		arrowView.setImageBitmap(bmp);
	}
	
	private void startRefresh(){
		arrowView.setVisibility(View.INVISIBLE);
		headerText.setText("正在刷新推荐线路...");
		refreshing=true;
		if(refreshListener!=null)
			refreshListener.onRefresh(this);
	}
	
	public interface OnRefreshListener{
		public void onRefresh(RefreshableListView l);
	}
	
	// 逐步缩回头部高度，直到低于目标高度
	final Handler scrollHandler=new Handler(){
		@Override
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			int threshold=0;
			switch(msg.what){
			case MSG_REFRESH:
				threshold=refreshThreshold;
				break;
			case MSG_RESET:
				threshold=0;
				break;
			}
			// Each message sets the height and then queues the next smaller one, stepping by a
			// tenth of the distance left and at least 1. A refresh from 120 with threshold 100
			// goes to 118, then steps by 1 down to 100; the queued 99 fails this check and ends
			// the chain.
			if(msg.arg1>=threshold){
				setHeaderHeight(msg.arg1);
				int atten=((int)(msg.arg1-threshold)/10);
				if(atten==0)
					scrollHandler.sendMessage(scrollHandler.obtainMessage(msg.what,msg.arg1-1,0));
				else
					scrollHandler.sendMessage(scrollHandler.obtainMessage(msg.what,msg.arg1-atten,0));
			}
		}
	};
}
