/*
 * Reuses AccountAdapter unchanged: the same eight rows and row layout.
 */
package com.zenraren.aperider.features.personal.adapter;

import android.content.Context;

public class SetAdapter extends AccountAdapter {
    public SetAdapter(Context context) {
        super(context);
    }
}
