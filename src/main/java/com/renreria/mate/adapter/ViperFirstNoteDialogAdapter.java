/*
 * Supplies the five pages of a ViewPager that walks through creating a first note, building each
 * page's view on demand in instantiateItem. Steps one to three share one layout and differ only in
 * image and title; steps four and five inflate their own layouts, and step five also sets a note
 * container's orientation from device preferences. The listener given to delegateClickHandling is
 * attached to the buttons and page roots as each page is built. It must therefore be set before
 * the pager creates pages.
 */
package com.renreria.mate.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;

import com.renreria.mate.R;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.uicommon.view.extensions.ViewExtensionsKt;
import com.renreria.mate.view.NoteContainer;

public class ViperFirstNoteDialogAdapter extends PagerAdapter {

    /**
     * The step constants are the page positions matched in instantiateItem's switch, and NUM_ITEMS
     * is the page count, covering positions 0 to 4.
     */
    private static final int VIPER_FIRST_NOTE_STEP_ONE = 0;
    private static final int VIPER_FIRST_NOTE_STEP_TWO = 1;
    private static final int VIPER_FIRST_NOTE_STEP_THREE = 2;
    private static final int VIPER_FIRST_NOTE_STEP_FOUR = 3;
    private static final int VIPER_FIRST_NOTE_STEP_FIVE = 4;

    private static final int NUM_ITEMS = 5;

    /**
     * Read each time a page is built, so pages created before delegateClickHandling is called keep
     * a null listener.
     */
    private View.OnClickListener onClickListener;

    public void delegateClickHandling(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        // The step-one layout is inflated for every position; steps four and five replace it below
        // with their own layouts.
        View layout  = inflater.inflate(R.layout.create_first_note_step_one, container, false);

        // This binding is on the step-one layout only, so steps four and five do not carry it on
        // the view they return.
        layout.findViewById(R.id.button_introduction_dialog_action_next).setOnClickListener(onClickListener);

        ImageView imageView = layout.findViewById(R.id.introduction_dialog_image);
        TextView introductionStepTitle = layout.findViewById(R.id.txt_introduction_dialog_title);;

        switch(position) {
            case VIPER_FIRST_NOTE_STEP_ONE:
                imageView.setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.img_first_note_step_1_viper));
                // Gives steps one to three the same tint, medium dark gray, over their different
                // images.
                ViewExtensionsKt.setTint(imageView, R.color.medium_dark_gray);
                introductionStepTitle.setText(container.getResources().getString(R.string.introduction_dialog_viper_step_one_title));
                break;
            case VIPER_FIRST_NOTE_STEP_TWO:
                imageView.setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.img_first_note_step_2_viper));
                ViewExtensionsKt.setTint(imageView, R.color.medium_dark_gray);
                introductionStepTitle.setText(container.getResources().getString(R.string.introduction_dialog_viper_step_two_title));
                break;
            case VIPER_FIRST_NOTE_STEP_THREE:
                imageView.setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.img_first_note_step_3_viper));
                ViewExtensionsKt.setTint(imageView, R.color.medium_dark_gray);
                introductionStepTitle.setText(container.getResources().getString(R.string.introduction_dialog_viper_step_three_title));
                break;
            case VIPER_FIRST_NOTE_STEP_FOUR:
                // Step four uses its own layout; no button listener is set on it, only the root
                // listener further down.
                layout = inflater.inflate(R.layout.create_first_note_step_two, container, false);
                ImageView pressButtonImage = layout.findViewById(R.id.introduction_dialog_press_button_image);
                Drawable img = ContextCompat.getDrawable(container.getContext(),
                        R.drawable.img_first_note_step_4_viper);
                pressButtonImage.setImageDrawable(img);
                TextView introductionStepTwoTitle = layout.findViewById(R.id.txt_introduction_dialog_step_two_title);
                introductionStepTwoTitle.setText(container.getResources().getString(R.string.introduction_dialog_viper_step_four_title));
                break;
            case VIPER_FIRST_NOTE_STEP_FIVE:
                layout = inflater.inflate(R.layout.create_first_note_step_three, container, false);
                // The finish button on the last page shares the same listener as the next buttons,
                // so that listener has to tell them apart by view.
                layout.findViewById(R.id.button_introduction_dialog_action_finish).setOnClickListener(onClickListener);

                TextView introductionStepThreeTitle = layout.findViewById(R.id.txt_introduction_dialog_step_three_title);
                introductionStepThreeTitle.setText(container.getResources().getString(R.string.introduction_dialog_viper_step_five_title));

                NoteContainer noteContainer = layout.findViewById(R.id.create_first_note_note_container);
                // Draws the sample note in the orientation stored in device preferences for the
                // current device.
                noteContainer.setNoteOrientation(Preferences.getDevicePreferences(container.getContext()).getPreferredOrientation());
                break;
        }


        // The layout was inflated with attachToRoot false, so it is added here and later removed
        // in destroyItem.
        container.addView(layout);

        // A tap anywhere on the page root also goes to the shared listener.
        layout.setOnClickListener(onClickListener);

        // The view itself is the key object for the page, which isViewFromObject compares by
        // identity.
        return layout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the view returned by instantiateItem, so it can be removed directly.
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
