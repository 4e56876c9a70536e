/*
 * Stand-in for the ChipCloud library (com.adroitandroid:chipcloud), which no registry here serves.
 * Written from SequenceExpressionActivity's calls: told when a chip is selected or deselected.
 */
package com.adroitandroid.chipcloud;

public interface ChipListener {
    void chipSelected(int index);

    void chipDeselected(int index);
}
