/*
 * A three-slide AppIntro walkthrough of the backup feature, shown with the action bar hidden. The
 * first slide is a stock AppIntroFragment with an icon and a dark background colour. The other two
 * are SampleSlide fragments that show a title and text taken from string resources. Both Skip and
 * Done close the screen.
 */
package com.lormerel.closet.backupfragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.paolorotolo.appintro.AppIntro;
import com.github.paolorotolo.appintro.AppIntroFragment;
import com.lormerel.closet.R;

public class BackupTutorialActivity extends AppIntro {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getSupportActionBar()!=null){
            getSupportActionBar().hide();
        }

        // Slides appear in the order they are added.
        addSlide(AppIntroFragment.newInstance(getString(R.string.backup_tutorial_one_title), getString(R.string.backup_tutorial_one_text), R.mipmap.drive_tile_256, Color.parseColor("#222222")));
        addSlide(SampleSlide.newInstance(getString(R.string.backup_tutorial_two_title), getString(R.string.backup_tutorial_two_text)));
        addSlide(SampleSlide.newInstance(getString(R.string.backup_tutorial_three_title), getString(R.string.backup_tutorial_three_text)));
    }

    /**
     * Skip here and Done below each let AppIntro run its own handling first, then finish to end
     * the tutorial.
     */
    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);
        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);
        finish();
    }

    /**
     * Static, so the framework can recreate it without an outer instance; title and text travel in
     * the arguments bundle, which survives recreation, and are read back in onCreate.
     */
    public static class SampleSlide extends Fragment {

        private static final String ARG_TITLE = "title";
        private static final String ARG_TEXT = "text";

        private String title;
        private String text;

        /**
         * Fragments need a public no-argument constructor so the framework can re-instantiate
         * them.
         */
        public SampleSlide() {
        }

        public static SampleSlide newInstance(String title, String text) {

            SampleSlide sampleSlide = new SampleSlide();
            Bundle args = new Bundle();
            args.putString(ARG_TITLE, title);
            args.putString(ARG_TEXT, text);
            sampleSlide.setArguments(args);
            return sampleSlide;
        }

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // With no arguments, both fields stay null and the text views show empty text.
            if (getArguments() != null) {
                title = getArguments().getString(ARG_TITLE);
                text = getArguments().getString(ARG_TEXT);
            }
        }
        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            View v = inflater.inflate(R.layout.backup_tutorial_intro, container, false);

            TextView titleTextView = (TextView) v.findViewById(R.id.backup_tutorial_title);
            TextView textTextView = (TextView) v.findViewById(R.id.backup_tutorial_text);
            // The guards let the slide work with a layout that lacks either id.
            if (titleTextView != null) titleTextView.setText(title);
            if (textTextView != null) textTextView.setText(text);
            return v;
        }

    }
}
