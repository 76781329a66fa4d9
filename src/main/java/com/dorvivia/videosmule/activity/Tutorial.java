/*
 * Runs an intro carousel whose pages come from the tutorial string array, recolouring the
 * background and status bar for each page. The done button advances one page at a time until the
 * last page. There it stores firstTutorial=false in the "configure" preferences, starts Main and
 * closes. While firstTutorial is still true, which is the default when the key is absent, the skip
 * button is disabled and back is blocked with a notice, so a first run must reach the last page.
 */
package com.dorvivia.videosmule.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dorvivia.videosmule.R;
import com.dorvivia.videosmule.adapter.AdapterTutorial;
import com.dorvivia.videosmule.utils.CirclePageIndicator;

public class Tutorial extends AppCompatActivity{
    private Context context;
    private ViewPager tutorialPager;
    /**
     * Read once in onCreate and used by onBackPressed; the done handler writes only the
     * preference, and the activity finishes right after.
     */
    private boolean firstTutorial = true;
    private Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tutorial);
        context = this;
        res = getResources();

        // Indexed by page position in onPageSelected, so with eleven entries the tutorial array
        // can hold at most eleven pages; entry 0 colours the first page.
        final String[] primaryColor = { "#009688",
                "#2196F3",
                "#F44336",
                "#9C27B0",
                "#4CAF50",
                "#3F51B5",
                "#00BCD4",
                "#E91E63",
                "#8BC34A",
                "#FF5722",
                "#CDDC39"};
        final Window windows = this.getWindow();
        // setStatusBarColor exists only from Lollipop, and it takes effect only once
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            windows.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            windows.setStatusBarColor(Color.parseColor(primaryColor[0]));
        }

        final RelativeLayout relativelayoutTutorial = (RelativeLayout)findViewById(R.id.relativelayoutTutorial);
        relativelayoutTutorial.setBackgroundColor(Color.parseColor(primaryColor[0]));
        tutorialPager = (ViewPager)findViewById(R.id.tutorialPager);
        CirclePageIndicator pageIndicator = (CirclePageIndicator)findViewById(R.id.pageIndicator);
        final Button skip = (Button)findViewById(R.id.skip);
        final Button done = (Button)findViewById(R.id.done);

        SharedPreferences firstTutorialpref = getSharedPreferences("configure", MODE_PRIVATE);
        if(firstTutorialpref.contains("firstTutorial")) {
            firstTutorial = firstTutorialpref.getBoolean("firstTutorial", true); }
        if(firstTutorial){
            // On a first run the skip button is blanked, made unclickable and given no listener.
            skip.setText("");
            skip.setClickable(false);
        } else {
            skip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
        // The first page's label and colours are set here, because onPageSelected runs only when
        // the page changes.
        done.setText(res.getString(R.string.tutorial_next));
        final String[] pages = res.getStringArray(R.array.tutorial);
        AdapterTutorial adapter = new AdapterTutorial(this, pages, res);
        tutorialPager.setAdapter(adapter);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int current = tutorialPager.getCurrentItem();
                // Example: with five pages, a tap on index 3 moves to 4, and a tap on index 4 does
                // nothing here.
                if(current+1 < pages.length) {
                    tutorialPager.setCurrentItem(current + 1);
                }
            }
        });

        float scale = getResources().getDisplayMetrics().density;
        pageIndicator.setFillColor(Color.parseColor("#41FFFFFF"));
        pageIndicator.setPageColor(Color.parseColor("#14FFFFFF"));
        // The radius is 4 dp converted to pixels; on a density of 3.0 it is 12 px.
        pageIndicator.setRadius(4 * scale);
        pageIndicator.setStrokeColor(Color.parseColor("#E0E0E0"));
        pageIndicator.setStrokeWidth(1);
        pageIndicator.setViewPager(tutorialPager);

        // Page changes are observed through the indicator, which was bound to the pager just
        // above.
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                relativelayoutTutorial.setBackgroundColor(Color.parseColor(primaryColor[position]));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    windows.setStatusBarColor(Color.parseColor(primaryColor[position]));
                }
                // On the last page the done button is relabelled and its listener is replaced with
                // the finish handler.
                if(position == (pages.length-1)){
                    done.setText(res.getString(R.string.tutorial_done));
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            SharedPreferences firstTutorialpref =  getSharedPreferences("configure", MODE_PRIVATE);
                            @SuppressLint("CommitPrefEdits") SharedPreferences.Editor firstTutorial_sharepref = firstTutorialpref.edit();
                            firstTutorial_sharepref.putBoolean("firstTutorial", false);
                            // apply writes the preference asynchronously, so the activity can
                            // close without waiting for the disk.
                            firstTutorial_sharepref.apply();
                            Intent i = new Intent(context, Main.class);
                            startActivity(i);
                            // The custom slide animation must be set right after startActivity to
                            // apply to this transition.
                            overridePendingTransition( R.anim.slid_in,  R.anim.slid_out);
                            finish();
                        }
                    });
                } else {
                    // Swiping back from the last page restores the advance behaviour and the
                    // "next" label.
                    done.setText(res.getString(R.string.tutorial_next));
                    done.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int current = tutorialPager.getCurrentItem();
                            if(current+1 < pages.length) {
                                tutorialPager.setCurrentItem(current + 1);
                            }
                        }
                    });
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    @Override
    public void onBackPressed(){
        // On a first run, back only shows a notice, so the tutorial cannot be left before the last
        // page.
        if(firstTutorial){
            Toast.makeText(this, res.getString(R.string.tutorial_notif), Toast.LENGTH_LONG).show();
        } else {
            finish();
        }
    }
}
