/*
 * Supplies the three pages of a first-note walkthrough to a ViewPager, inflating one fixed layout
 * per position. A single click listener, set through delegateClickHandling, is attached to each
 * page root and to the next and finish buttons, so that listener has to tell the sources apart by
 * view. The third page orients its note preview from the device preferences, and the second may
 * swap its button image by device type.
 */
package com.renreria.mate.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.renreria.mate.R;
import com.renreria.mate.preferences.DevicePreferences;
import com.renreria.mate.preferences.Preferences;
import com.renreria.mate.preferences.inkdevice.RenreriaDeviceType;
import com.renreria.mate.util.Utils;
import com.renreria.mate.view.NoteContainer;

public class CreateFirstNoteDialogAdapter extends PagerAdapter {
    private static final int NUM_ITEMS = 3;
    private static final int CREATE_FIRST_NOTE_STEP_ONE = 0;
    private static final int CREATE_FIRST_NOTE_STEP_TWO = 1;
    private static final int CREATE_FIRST_NOTE_STEP_THREE = 2;

    /**
     * Read only when a page is instantiated, so it must be delegated before the pager builds its
     * pages. Pages built earlier keep the old value.
     */
    private View.OnClickListener onClickListener;

    public void delegateClickHandling(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        LayoutInflater layoutInflater = LayoutInflater.from(container.getContext());

        View view = null;
        // Positions outside 0 to 2 match no case, leave view null, add nothing and return null.
        switch (position) {
            case CREATE_FIRST_NOTE_STEP_ONE:
                view = layoutInflater.inflate(R.layout.create_first_note_step_one, container, false);
                view.findViewById(R.id.button_introduction_dialog_action_next).setOnClickListener(onClickListener);
                break;

            case CREATE_FIRST_NOTE_STEP_TWO:
                view = layoutInflater.inflate(R.layout.create_first_note_step_two, container, false);
                setImageAsset(view);
                break;

            case CREATE_FIRST_NOTE_STEP_THREE:
                view = layoutInflater.inflate(R.layout.create_first_note_step_three, container, false);
                view.findViewById(R.id.button_introduction_dialog_action_finish).setOnClickListener(onClickListener);
                ((NoteContainer) view.findViewById(R.id.create_first_note_note_container))
                        .setNoteOrientation(Preferences.getDevicePreferences(container.getContext()).getPreferredOrientation());
                break;
        }

        if (view != null) {
            container.addView(view);
            // The page root gets the same listener as its buttons, so a tap anywhere on a page
            // reaches it.
            view.setOnClickListener(onClickListener);
        }

        return view;
    }

    private void setImageAsset(View view) {
        // Only the Bravetec variant changes the image. There the tint is cleared so the drawable
        // shows its own colours. A device type other than the two augmented paper types keeps the
        // layout's image, now untinted.
        if (Utils.isBravetecVariant()) {
            ImageView buttonImage = view.findViewById(R.id.introduction_dialog_press_button_image);
            buttonImage.setImageTintList(null);
            DevicePreferences devicePreferences = Preferences.getDevicePreferences(view.getContext());
            if (devicePreferences.getRenreriaDeviceType() == RenreriaDeviceType.MB_AUGMENTED_PAPER) {
                buttonImage.setImageResource(R.drawable.ic_pair_bravetec);
            } else if (devicePreferences.getRenreriaDeviceType() == RenreriaDeviceType.MB_AUGMENTED_PAPER_PLUS) {
                buttonImage.setImageResource(R.drawable.ic_turn_on_aug_plus);
            }
        }
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The object is the inflated page view itself, as returned by instantiateItem, which is
        // also why isViewFromObject compares by identity.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return NUM_ITEMS;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }
}
