/*
 * Finds the view with id under root; a null root gives null.
 */
package com.mivorio.dev587431.app639036;

import android.view.View;

final class ViewFinder {
    private ViewFinder() {
    }

    static View findView(View root, int id) {
        return root == null ? null : root.findViewById(id);
    }
}
