/*
 * Lays out the two child images, R.id.milo and R.id.miloAlert, by hand. Their positions are fixed
 * fractions of the view's measured size, and it switches between a portrait and a landscape
 * arrangement.
 */
package me.lanrovex.miloalert;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class Splash extends RelativeLayout {

	public Splash(Context context) {
		super(context);
		construct();
	}
	
	public Splash(Context context, AttributeSet attrs) {
		super(context, attrs);
		construct();
	}
	
	public Splash(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		construct();
	}
	
	private void construct() {
		pixelDensity = getResources().getDisplayMetrics().density;
	}
	
	private float pixelDensity;
	
	private ImageView milo;
	private ImageView miloAlert;

	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are looked up once, on the first layout pass.
		if (milo == null) {
			milo = (ImageView) findViewById(R.id.milo);
			miloAlert = (ImageView) findViewById(R.id.miloAlert);
		}
		
		
		int width = getMeasuredWidth();
		int height = getMeasuredHeight();
		
		
		if (width <= height) {
			// portrait
			
			l = width - height;
			// For 1080x1920, l = -840, so milo spans -840 to 1920 horizontally and extends past
			// both edges.
			milo.layout(l, 0, height, height);
			
			// For 1080x1920: l = 60, b = 1820 and the image height is 524, with its width taken
			// from the drawable's aspect ratio.
			l = Math.round(0.055555556f * width);
			b = height - Math.round(0.051948052f * height);
			
			height = Math.round(0.27272728f * height);
			
			float ratio = (float) miloAlert.getDrawable().getIntrinsicWidth() / miloAlert.getDrawable().getIntrinsicHeight();
			int miloAlertWidth = Math.round(ratio * height);
			
			miloAlert.layout(l, b - height, l + miloAlertWidth, b);
		}
		
		else {
			// landscape
			
			float ratio = (float) milo.getDrawable().getIntrinsicWidth() / milo.getDrawable().getIntrinsicHeight();
			
			int miloHeight = height;
			
			int miloWidth = Math.round(ratio * miloHeight);
			
			// For 1920x1080 with a square drawable: miloWidth = 1080 and l = round(497.73 -
			// 293.39) = 204.
			l = Math.round(0.25923297f * width - miloWidth * 0.27166194f);
			
			milo.layout(l, 0, l + miloWidth, height);
			

			// For 1920x1080: r = 1812, t = 51 and the image height is 514.
			r = width - Math.round(0.05625f * width);
			t = Math.round(0.04761905f * height);
			
			height = Math.round(0.47619048f * height);

			ratio = (float) miloAlert.getDrawable().getIntrinsicWidth() / miloAlert.getDrawable().getIntrinsicHeight();
			int miloAlertWidth = Math.round(ratio * height);
			
			miloAlert.layout(r - miloAlertWidth, t, r, t + height);
		}
	}
}
