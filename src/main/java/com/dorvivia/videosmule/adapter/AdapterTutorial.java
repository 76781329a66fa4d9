/*
 * Feeds a ViewPager with one tutorial page per string in the given array, each page showing that
 * text with an image. The first page uses the app icon and a 17sp text size. Later pages look up
 * their drawable at runtime by a name built from the position.
 */
package com.dorvivia.videosmule.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvivia.videosmule.R;

public class AdapterTutorial extends PagerAdapter{

	private final Context context;
	private final String[] pages;
	private final Resources res;
	
	public AdapterTutorial(Context context, String[] pages, Resources res) {
		this.context = context;
		this.pages = pages;
		this.res = res;
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated view itself as the page key, so comparing by
		// identity is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {

		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View itemView = inflater.inflate(R.layout.adapter_tutorial, container,false);
		
		TextView text_tutorial = (TextView) itemView.findViewById(R.id.text_tutorial);
		ImageView imageTutorial = (ImageView) itemView.findViewById(R.id.imageTutorial);
		text_tutorial.setText(pages[position]);
		int image;
		if(position==0){
			image=R.drawable.ic_icon_light;
			text_tutorial.setTextSize(17);
		}
		else{
			// Pages after the first use drawables named tutorial_<position>
			image = res.getIdentifier("tutorial_"+position , "drawable", context.getPackageName());
		}
		imageTutorial.setImageResource(image);

		container.addView(itemView);

		return itemView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The cast requires the root of adapter_tutorial to be a RelativeLayout; any other root
		// type throws ClassCastException here.
		container.removeView((RelativeLayout) object);
	}

}
