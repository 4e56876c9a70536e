/*
 * Stand-in for the ChipCloud library (com.adroitandroid:chipcloud), which no registry here serves.
 * Written from SequenceExpressionActivity's calls: a FlowLayout of text chips, one selected at a
 * time, set up through ChipCloud.Configure.
 */
package com.adroitandroid.chipcloud;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

public class ChipCloud extends FlowLayout {

    /** SINGLE: selecting a chip deselects the one selected before. */
    public enum Mode {
        /**
         * The library's Mode also offers MULTI, REQUIRED and NONE. This stub declares only SINGLE.
         */
        SINGLE
    }

    int selectedColor, selectedFontColor, deselectedColor, deselectedFontColor;
    int selectTransitionMS, deselectTransitionMS;
    boolean allCaps;
    int textSize;
    ChipListener chipListener;
    int selectedIndex = -1;

    public ChipCloud(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Selects chip index as a tap would, and tells the listener. */
    public void setSelectedChip(int index) {
        if (selectedIndex != index) {
            toggle(index);
        }
    }

    private void addChip(String label) {
        TextView chip = new TextView(getContext());
        int padding = textSize / 2;
        chip.setPadding(padding * 2, padding, padding * 2, padding);
        chip.setText(label);
        chip.setAllCaps(allCaps);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        chip.setBackgroundColor(deselectedColor);
        chip.setTextColor(deselectedFontColor);
        chip.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle(indexOfChild(v));
            }
        });
        addView(chip);
    }

    private void toggle(int index) {
        int previous = selectedIndex;
        if (previous >= 0) {
            paint(previous, false);
        }
        selectedIndex = previous == index ? -1 : index;
        if (selectedIndex >= 0) {
            paint(index, true);
            if (chipListener != null) {
                chipListener.chipSelected(index);
            }
        } else if (chipListener != null) {
            chipListener.chipDeselected(index);
        }
    }

    private void paint(int index, boolean selected) {
        TextView chip = (TextView) getChildAt(index);
        ObjectAnimator.ofObject(chip, "backgroundColor", new ArgbEvaluator(), selected ? deselectedColor : selectedColor,
                selected ? selectedColor : deselectedColor)
                .setDuration(selected ? selectTransitionMS : deselectTransitionMS).start();
        chip.setTextColor(selected ? selectedFontColor : deselectedFontColor);
    }

    public static class Configure {
        private ChipCloud chipCloud;
        private String[] labels = new String[0];

        public Configure chipCloud(ChipCloud chipCloud) {
            this.chipCloud = chipCloud;
            return this;
        }

        public Configure selectedColor(int color) {
            chipCloud.selectedColor = color;
            return this;
        }

        public Configure selectedFontColor(int color) {
            chipCloud.selectedFontColor = color;
            return this;
        }

        public Configure deselectedColor(int color) {
            chipCloud.deselectedColor = color;
            return this;
        }

        public Configure deselectedFontColor(int color) {
            chipCloud.deselectedFontColor = color;
            return this;
        }

        public Configure selectTransitionMS(int ms) {
            chipCloud.selectTransitionMS = ms;
            return this;
        }

        public Configure deselectTransitionMS(int ms) {
            chipCloud.deselectTransitionMS = ms;
            return this;
        }

        public Configure labels(String[] labels) {
            this.labels = labels;
            return this;
        }

        /** SINGLE is the only mode. */
        public Configure mode(Mode mode) {
            return this;
        }

        public Configure allCaps(boolean allCaps) {
            chipCloud.allCaps = allCaps;
            return this;
        }

        /** STAGGERED is the only gravity. */
        public Configure gravity(FlowLayout.Gravity gravity) {
            return this;
        }

        public Configure textSize(int px) {
            chipCloud.textSize = px;
            return this;
        }

        public Configure verticalSpacing(int px) {
            chipCloud.verticalSpacing = px;
            return this;
        }

        public Configure minHorizontalSpacing(int px) {
            chipCloud.minHorizontalSpacing = px;
            return this;
        }

        public Configure chipListener(ChipListener chipListener) {
            chipCloud.chipListener = chipListener;
            return this;
        }

        /** Adds one chip a label, all deselected. */
        public void build() {
            chipCloud.removeAllViews();
            for (String label : labels) {
                chipCloud.addChip(label);
            }
        }
    }
}
